package com.ibm.net.ssl.www2.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import com.ibm.net.ssl.www2.protocol.https.HostListException;
import com.ibm.net.ssl.www2.protocol.https.HostMatcher;
import com.ibm.net.ssl.www2.protocol.https.HttpRequest;

public class HttpKeepAliveConnection extends HttpConnectionBase {

    private static String lastNonProxyHosts;

    private final class ConnectAction
        implements PrivilegedExceptionAction
    {

        public Object run()
            throws IOException
        {
            connect(host, port);
            return null;
        }

        private final String host;
        private final int port;

        ConnectAction(String s, int i)
        {
            super();
            host = s;
            port = i;
        }
    }


    private final class SuperConnectAction
        implements PrivilegedExceptionAction
    {

        public Object run()
            throws IOException
        {
            HttpKeepAliveConnection.connectOn(HttpKeepAliveConnection.this, host, port);
            return null;
        }

        private final String host;
        private final int port;

        SuperConnectAction(String s, int i)
        {
            super();
            host = s;
            port = i;
        }
    }


    protected HttpKeepAliveConnection()
    {
        fromCache = false;
        requestBody = null;
        retrying = false;
        keepAlive = false;
        remainingRequests = -1;
        keepAliveTimeout = 0;
        disconnected = false;
    }

    private HttpKeepAliveConnection(URL url1)
        throws IOException
    {
        this(url1, null, -1, false);
    }

    protected HttpKeepAliveConnection(URL url1, boolean flag)
        throws IOException
    {
        this(url1, null, -1, flag);
    }

    public HttpKeepAliveConnection(URL url1, String s, int i)
        throws IOException
    {
        this(url1, s, i, false);
    }

    private HttpKeepAliveConnection(URL url1, String s, int i, boolean flag)
        throws IOException
    {
        fromCache = false;
        requestBody = null;
        retrying = false;
        keepAlive = false;
        remainingRequests = -1;
        keepAliveTimeout = 0;
        disconnected = false;
        directConnect = flag;
        if(!flag)
        {
            proxyName = s;
            cachedProxyPort = i >= 0 ? i : getDefaultPort();
        }
        try
        {
            hostAddress = InetAddress.getByName(url1.getHost()).getHostAddress();
        }
        catch(UnknownHostException unknownhostexception)
        {
            hostAddress = url1.getHost();
        }
        url = url1;
        port = url1.getPort();
        if(port == -1)
            port = getDefaultPort();
        establish();
    }

    public static HttpKeepAliveConnection open(URL url1)
        throws IOException
    {
        return open(url1, true);
    }

    public static HttpKeepAliveConnection open(URL url1, boolean flag)
        throws IOException
    {
        return openConnection(url1, null, -1, flag);
    }

    public static HttpKeepAliveConnection openConnection(URL url1, String s, int i, boolean flag)
        throws IOException
    {
        HttpKeepAliveConnection httpkeepaliveconnection = null;
        if(flag)
        {
            httpkeepaliveconnection = (HttpKeepAliveConnection)connectionCache.get(url1, null);
            if(httpkeepaliveconnection != null)
            {
                synchronized(httpkeepaliveconnection)
                {
                    httpkeepaliveconnection.fromCache = true;
                    httpkeepaliveconnection.released = false;
                }
            }
        }
        if(httpkeepaliveconnection == null)
        {
            httpkeepaliveconnection = new HttpKeepAliveConnection(url1, s, i);
        } else
        {
            SecurityManager securitymanager = System.getSecurityManager();
            if(securitymanager != null)
                securitymanager.checkConnect(url1.getHost(), url1.getPort());
            httpkeepaliveconnection.url = url1;
        }
        return httpkeepaliveconnection;
    }

    public void release()
    {
        if(disconnected)
            return;
        remainingRequests--;
        if(remainingRequests <= 0 || !canKeepAlive() || out.checkError())
            closeSocket();
        else
            addToCache();
    }

    protected synchronized void addToCache()
    {
        if(released)
        {
            return;
        } else
        {
            released = true;
            connectionCache.put(url, null, this);
            return;
        }
    }

    public void evict()
    {
        HttpKeepAliveConnection httpkeepaliveconnection = (HttpKeepAliveConnection)connectionCache.get(url, null);
        if(httpkeepaliveconnection != null)
            httpkeepaliveconnection.closeSocket();
    }

    public void connect(String s, int i)
        throws IOException
    {
        socket = createSocket(s, i);
        try
        {
            out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, encoding);
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            throw new InternalError(encoding + decodeString(""));
        }
        socket.setTcpNoDelay(true);
    }

    public boolean isProxied()
    {
        return false;
    }

    public boolean isFromCache()
    {
        return fromCache;
    }

    public void ensureConnected()
        throws IOException, UnknownHostException
    {
    }

    private synchronized void connectDirect(String s, int i)
        throws IOException
    {
        try
        {
            AccessController.doPrivileged(new ConnectAction(s, i));
        }
        catch(PrivilegedActionException privilegedactionexception)
        {
            throw (IOException)privilegedactionexception.getException();
        }
    }

    private void connectSuper(String s, int i)
        throws IOException, UnknownHostException
    {
        super.connect(s, i);
    }

    private synchronized void connectCached(String s, int i)
        throws IOException
    {
        try
        {
            AccessController.doPrivileged(new SuperConnectAction(s, i));
        }
        catch(PrivilegedActionException privilegedactionexception)
        {
            throw (IOException)privilegedactionexception.getException();
        }
    }

    private boolean isLoopbackHost(String s)
    {
        int i = 1;
        int j = 0;
        if(s == null || s.length() == 0)  {
        	return false;
        }

        if(s.equalsIgnoreCase(decodeString("")))
            return true;
        char ac[];
        int k;
        if(!Character.isDigit(s.charAt(0)))
            return false;
        ac = s.toCharArray();
        k = 0;

        while(k < ac.length)
        {
            char c = ac[k];
            if(c < '0' || c > '9')
                return false;
            int l = 0;
            for(; c != '.'; c = ac[k])
            {
                if(c < '0' || c > '9')
                    return false;
                l = (l * 10 + c) - 48;
                k++;
                if(k >= ac.length)
                    break;
            }

            if(l > 255)
                return false;
            // the first octet must be 127
            if(i != 0)
            {
                i = 0;
                if(l != 127)
                    return false;
            }
            j++;
            k++;
        }
        if(j == 4 && !s.endsWith(""))
            return true;
        else
            return false;
    }

    protected synchronized void establish()
        throws IOException
    {
        SecurityManager securitymanager = System.getSecurityManager();
        if(securitymanager != null)
            securitymanager.checkConnect(hostAddress, port);
        if(keepAlive)
            return;
        if(url.getHost() == null)
            throw new UnknownHostException(decodeString("") + url);
        String s1 = url.getHost().toLowerCase();
        boolean flag = isLoopbackHost(s1);
        if(!url.getProtocol().equals(decodeString("")) && !url.getProtocol().equals(decodeString("")))
        {
            if(proxyName != null && !flag)
            {
                connectCached(proxyName, cachedProxyPort);
                usingProxy = true;
                return;
            }
            String s2 = getProxyHost();
            if(s2 != null && !directConnect && !flag && !isNonProxyHost(s1) && !isNonProxyHost(hostAddress))
            {
                try
                {
                    int j = getProxyPort();
                    connectCached(s2, j);
                    proxyName = s2;
                    cachedProxyPort = j;
                    usingProxy = true;
                    return;
                }
                catch(IOException ioexception) { }
            }
            super.connect(hostAddress, port);
            usingProxy = false;
            return;
        }
        if(proxyName != null && !flag)
        {
            connectDirect(proxyName, cachedProxyPort);
            usingProxy = true;
            return;
        }
        String s = getProxyHost();
        if(s != null && !directConnect && !flag && !isNonProxyHost(s1) && !isNonProxyHost(hostAddress))
        {
            try
            {
                int i = getProxyPort();
                connectDirect(s, i);
                proxyName = s;
                cachedProxyPort = i;
                usingProxy = true;
                return;
            }
            catch(IOException ioexception) { }
        }
        connect(hostAddress, port);
        usingProxy = false;
    }

    public String getRequestFile()
        throws IOException
    {
        String s = url.getFile();
        if(s == null || s.length() == 0)
            s = "";
        if(usingProxy)
            s = url.toExternalForm();
        if(s.indexOf('\n') != -1)
            throw new MalformedURLException(decodeString(""));
        else
            return s;
    }

    public void attachRequest(HttpRequest httprequest)
    {
        request = httprequest;
        request.sendHeaders(out);
        out.flush();
    }

    public void attachRequestWithBody(HttpRequest httprequest, RequestBody requestbody)
        throws IOException
    {
        request = httprequest;
        request.sendHeaders(out);
        requestBody = requestbody;
        if(requestBody != null)
            requestBody.writeTo(out);
        out.flush();
    }

    public boolean sendAndReceive(HttpRequest httprequest, CacheEntry cacheentry)
        throws IOException
    {
        try
        {
            inputStream = socket.getInputStream();
            inputStream = new BufferedInputStream(inputStream);
            return readResponse(httprequest, cacheentry);
        }
        catch(IOException ioexception)
        {
            closeSocket();
            // retry once on a fresh connection, except over SSL
            if(retrying || request == null || (socket instanceof SSLSocket))
                throw ioexception;
            retrying = true;
            establish();
            attachRequestWithBody(request, requestBody);
            return sendAndReceive(httprequest, cacheentry);
        }
    }

    public int setReadTimeout(int i)
        throws SocketException
    {
        int j = socket.getSoTimeout();
        socket.setSoTimeout(i);
        return j;
    }

    private boolean readResponse(HttpRequest httprequest, CacheEntry cacheentry)
        throws IOException
    {
        remainingRequests = -1;
        keepAliveTimeout = 0;
        byte abyte0[] = new byte[8];
        boolean flag;
        try
        {
            int i = 0;
            inputStream.mark(10);
            int k;
            for(; i < 8; i += k)
            {
                k = inputStream.read(abyte0, i, 8 - i);
                if(k < 0)
                    break;
            }

            String s1 = null;
            // true when the response starts with "HTTP/1."
            flag = abyte0[0] == 72 && abyte0[1] == 84 && abyte0[2] == 84 && abyte0[3] == 80 && abyte0[4] == 47 && abyte0[5] == 49 && abyte0[6] == 46;
            inputStream.reset();
            if(flag)
            {
                httprequest.readHeaders(inputStream);
                if(usingProxy)
                    s1 = httprequest.getHeader(decodeString(""));
                if(s1 == null)
                    s1 = httprequest.getHeader(decodeString(""));
                if(s1 != null && s1.toLowerCase().equals(decodeString("")))
                {
                    HeaderParser headerparser = new HeaderParser(httprequest.getHeader(decodeString("")));
                    if(headerparser != null)
                    {
                        remainingRequests = headerparser.getInt(decodeString(""), usingProxy ? 50 : 5);
                        keepAliveTimeout = headerparser.getInt(decodeString(""), usingProxy ? 60 : 5);
                    }
                } else
                if(abyte0[7] != 48)
                {
                    if(s1 != null)
                        remainingRequests = 1;
                    else
                        remainingRequests = 5;
                }
            } else
            {
                if(i != 8)
                {
                    if(!retrying && request != null && !(socket instanceof SSLSocket))
                    {
                        retrying = true;
                        closeSocket();
                        establish();
                        attachRequestWithBody(request, requestBody);
                        return sendAndReceive(httprequest, cacheentry);
                    }
                    throw new SocketException(decodeString(""));
                }
                httprequest.addHeader(decodeString(""), decodeString(""));
            }
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        int i1 = -1;
        try
        {
            String s2 = httprequest.getStatusLine(0);
            int j1;
            for(j1 = s2.indexOf(' '); s2.charAt(j1) == ' '; j1++);
            i1 = Integer.parseInt(s2.substring(j1, j1 + 3));
        }
        catch(Exception exception) { }
        if(i1 == CONTINUE_CODE)
        {
            httprequest.reset();
            return readResponse(httprequest, cacheentry);
        }
        int j = -1;
        String s = null;
        try
        {
            s = httprequest.getHeader(decodeString(""));
        }
        catch(Exception exception1) { }
        if(s != null && s.equalsIgnoreCase(decodeString("")))
        {
            inputStream = new ChunkedInputStream(inputStream, this, httprequest);
            if(remainingRequests < 0)
                remainingRequests = 1;
            keepAlive = true;
            retrying = false;
        } else
        {
            try
            {
                j = Integer.parseInt(httprequest.getHeader(decodeString("")));
            }
            catch(Exception exception2) { }
            if(remainingRequests > 1 && (j >= 0 || i1 == 304 || i1 == 204))
                keepAlive = true;
            else
            if(keepAlive)
                keepAlive = false;
        }
        if(j > 0)
        {
            cacheentry.setField(url.getFile(), httprequest.getHeader(decodeString("")));
            cacheentry.setRange(0, j);
            if(canKeepAlive())
            {
                inputStream = new KeepAliveStream(inputStream, cacheentry, this);
                retrying = false;
            } else
            {
                inputStream = new CachingInputStream(inputStream, cacheentry);
            }
        } else
        {
            CacheManager.cache.discard(cacheentry);
        }
        return flag;
    }

    public synchronized InputStream getCachedInputStream()
    {
        return inputStream;
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    public String toString()
    {
        return getClass().getName() + "" + url + "";
    }

    public final boolean canKeepAlive()
    {
        return isKeepAliveEnabled() && keepAlive;
    }

    protected void finalize()
        throws Throwable
    {
    }

    public void closeSocket()
    {
        try
        {
            keepAlive = false;
            socket.close();
        }
        catch(Exception exception) { }
    }

    public String getProxyName()
    {
        if(!usingProxy)
            return null;
        else
            return proxyName;
    }

    public int getProxyPortValue()
    {
        return cachedProxyPort;
    }

    public static synchronized void reset()
    {
    }

    int getKeepAliveTimeout()
    {
        return keepAliveTimeout;
    }

    protected int getDefaultPort()
    {
        return DEFAULT_PORT;
    }

    private String getProxyHost()
    {
        String s = (String)AccessController.doPrivileged(new ProxyHostAction());
        if(s == null)
            s = (String)AccessController.doPrivileged(new FallbackProxyHostAction());
        if(s != null && s.length() == 0)
            s = null;
        return s;
    }

    private int getProxyPort()
    {
        final int i[] = new int[1];
        AccessController.doPrivileged(new ProxyPortAction(i));
        return i[0];
    }

    public boolean isKeepAliveEnabled()
    {
        return keepAliveEnabled;
    }

    private boolean isNonProxyHost(String s)
    {
        synchronized(getClass())
        {
            String s1 = (String)AccessController.doPrivileged(new NonProxyHostsAction());
            if(s1 == null)
            {
                nonProxyHostMatcher = null;
            } else
            if(!s1.equals(lastNonProxyHosts))
            {
                HostMatcher hostmatcher = new HostMatcher();
                StringTokenizer stringtokenizer = new StringTokenizer(s1, "", false);
                try
                {
                    while(stringtokenizer.hasMoreTokens())
                        hostmatcher.add(stringtokenizer.nextToken().toLowerCase(), Boolean.TRUE);
                }
                catch(HostListException hostlistexception)
                {
                    System.err.println(decodeString("") + hostlistexception);
                }
                nonProxyHostMatcher = hostmatcher;
            }
            lastNonProxyHosts = s1;
        }
        if(nonProxyHostMatcher == null)
            return false;
        if(nonProxyHostMatcher.lookup(s) != null)
            return true;
        return false;
    }

    static void connectOn(HttpKeepAliveConnection httpkeepaliveconnection, String s, int i)
        throws IOException, UnknownHostException
    {
        httpkeepaliveconnection.connectSuper(s, i);
    }

    // XORs each character with a rotating five-value key
    private  static String decodeString(String s)
    {

        char[] message = s.toCharArray();

        int max = message.length;
        int i = 0;
        do {
            switch (i % 5) {
			case 0:
				message[i] ^= '!';
				break;
			case 1:
				message[i] ^= 'g';
				break;
			case 2:
				message[i] ^= 'y';
				break;
			case 3:
				message[i] ^= 'm';
				break;
			case 4:
				message[i] ^= 'x';
				break;
			}
            i++;
        } while (i < max);
        return new String(message);
    }

    volatile boolean keepAlive;
    int remainingRequests;
    int keepAliveTimeout;
    protected URL url;
    protected String hostAddress;
    protected int port;
    public boolean disconnected;
    public boolean usingProxy;
    protected static KeepAliveCache connectionCache = new KeepAliveCache();
    private boolean released;
    private static final int CONTINUE_CODE = 100;
    static final int DEFAULT_PORT = 80;
    public static String proxyHost;
    public static int proxyPort;
    private String proxyName;
    private int cachedProxyPort = -1;
    protected boolean directConnect;
    private static HostMatcher nonProxyHostMatcher;
    private static boolean keepAliveEnabled;
    protected boolean fromCache;
    HttpRequest request;
    RequestBody requestBody;
    boolean retrying;

    static 
    {
        proxyHost = null;
        proxyPort = DEFAULT_PORT;
        nonProxyHostMatcher = null;

        final class KeepAliveAction
            implements PrivilegedAction
        {

            public Object run()
            {
                return System.getProperty(decodeString(""));
            }

            private String decodeString(String s) {
                char[] message = s.toCharArray();
                int max = message.length;
                int i = 0;
                do {
                    int mask;
                    switch (i % 5) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 78;
                        break;
                    case 2:
                        mask = 46;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    default:
                        mask = 6;
                    }
                    message[i] = (char) (message[i] ^ mask);
                    i++;
                } while (i < max);
                return new String(message);
            }
        }

        Object obj = AccessController.doPrivileged(new KeepAliveAction());
        if(obj != null)
            keepAliveEnabled = Boolean.valueOf((String)obj).booleanValue();
        else
            keepAliveEnabled = true;
    }
    
	static class ProxyHostAction implements PrivilegedAction {
		public Object run() {
			return System.getProperty(decodeString(""));
		}

		private static String decodeString(String s) {
			char[] message = s.toCharArray();
			int max = message.length;
			int i = 0;
			do {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 52;
					break;
				case 2:
					mask = 28;
					break;
				case 3:
					mask = 97;
					break;
				default:
					mask = 71;
				}
				message[i] = (char) (message[i] ^ mask);
				i++;
			} while (i < max);

			return new String(message);
		}

	}

	static class FallbackProxyHostAction implements PrivilegedAction {
		public Object run() {
			return System.getProperty(decodeString(""));
		}
		private static String decodeString(String s) {
			char[] message = s.toCharArray();
			int max = message.length;
			int i = 0;
			do {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 122;
					break;
				case 1:
					mask = 102;
					break;
				case 2:
					mask = 29;
					break;
				case 3:
					mask = 37;
					break;
				default:
					mask = 10;
				}
				message[i] = (char) (message[i] ^ mask);
				i++;
			} while (i < max);

			return new String(message);
		}

	}

	static class ProxyPortAction implements PrivilegedAction {
		final int[] i;

		ProxyPortAction(int[] i) {
			this.i = i;
		}

		public Object run() {
			if (System.getProperty(decodeString("")) != null) {
				i[0] = Integer.getInteger(decodeString(""), DEFAULT_PORT)
						.intValue();
			} else {
				i[0] = Integer.getInteger(
						decodeString(""), DEFAULT_PORT).intValue();
			}
			return null;
		}

		private static String decodeString(String s) {
			char[] message = s.toCharArray();
			int max = message.length;
			int i = 0;
			do {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 98;
					break;
				case 1:
					mask = 28;
					break;
				case 2:
					mask = 68;
					break;
				case 3:
					mask = 104;
					break;
				default:
					mask = 121;
				}
				message[i] = (char) (message[i] ^ mask);
				i++;
			} while (i < max);

			return new String(message);
		}

	}
	
	static class NonProxyHostsAction implements PrivilegedAction {
		NonProxyHostsAction() {
		}

		public Object run() {
			return System.getProperty(decodeString(""));
		}

		private static String decodeString(String s) {
			char[] message = s.toCharArray();
			int max = message.length;
			int i = 0;
			do {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 72;
					break;
				case 2:
					mask = 2;
					break;
				case 3:
					mask = 1;
					break;
				default:
					mask = 72;
				}
				message[i] = (char) (message[i] ^ mask);
				i++;
			} while (i < max);

			return new String(message);
		}

	}

}
