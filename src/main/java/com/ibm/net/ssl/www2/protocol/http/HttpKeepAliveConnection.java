/*
 * Opens HTTP connections that can be reused. It chooses between a proxy and a direct socket,
 * writes a request, reads and classifies the response headers, and wraps the socket stream so the
 * connection can go back into a shared keep-alive cache. openConnection either takes a cached
 * instance or builds a new one, whose constructor resolves the host and calls establish. Callers
 * then attach a request, call sendAndReceive, and finally call release, which either closes the
 * socket or puts the connection back in the cache. readResponse sets remainingRequests,
 * keepAliveTimeout and keepAlive, and release and canKeepAlive read them back. Proxy and
 * keep-alive settings come from system properties read inside privileged actions, with the
 * non-proxy host list held in a static matcher shared by all instances.
 */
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

    /**
     * Holds the non-proxy host property value seen on the last call to isNonProxyHost, so the
     * static matcher is rebuilt only when that property text changes.
     */
    private static String lastNonProxyHosts;

    /**
     * Runs this class's own connect inside doPrivileged, so the socket is created with this code's
     * permissions. An IOException from run comes back wrapped in a PrivilegedActionException,
     * which connectDirect unwraps.
     */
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

        ConnectAction(String host, int port)
        {
            super();
            this.host = host;
            this.port = port;
        }
    }


    /**
     * Same pattern as ConnectAction, but it goes through the static connectOn bridge to reach the
     * superclass connect. An inner class cannot invoke super.connect on the outer instance
     * directly.
     */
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

        SuperConnectAction(String host, int port)
        {
            super();
            this.host = host;
            this.port = port;
        }
    }


    /**
     * Sets only the state flags. url, hostAddress, port and the socket stay unset, so establish
     * must not run until a subclass has filled them in.
     */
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

    private HttpKeepAliveConnection(URL url)
        throws IOException
    {
        this(url, null, -1, false);
    }

    protected HttpKeepAliveConnection(URL url, boolean directConnect)
        throws IOException
    {
        this(url, null, -1, directConnect);
    }

    public HttpKeepAliveConnection(URL url, String proxy, int proxyPort)
        throws IOException
    {
        this(url, proxy, proxyPort, false);
    }

    /**
     * With directConnect true, the given proxy is ignored and proxyName stays null. establish also
     * skips the system proxy in that case, so the connection always goes straight to the host.
     */
    private HttpKeepAliveConnection(URL url, String proxy, int proxyPort, boolean directConnect)
        throws IOException
    {
        fromCache = false;
        requestBody = null;
        retrying = false;
        keepAlive = false;
        remainingRequests = -1;
        keepAliveTimeout = 0;
        disconnected = false;
        this.directConnect = directConnect;
        if(!directConnect)
        {
            proxyName = proxy;
            // A negative port means none was given. For example, open passes -1, which falls back
            // to getDefaultPort (80 here unless a subclass overrides it).
            cachedProxyPort = proxyPort >= 0 ? proxyPort : getDefaultPort();
        }
        try
        {
            // The literal address is used both for the security check and for the direct connect.
            // If DNS lookup fails, the raw host name is kept so that construction can continue.
            hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
        }
        catch(UnknownHostException unknownhostexception)
        {
            hostAddress = url.getHost();
        }
        this.url = url;
        // URL.getPort returns -1 when the URL carries no explicit port, so the default port is
        // used instead.
        port = url.getPort();
        if(port == -1)
            port = getDefaultPort();
        // Connects immediately, so a new instance is already connected when the constructor
        // returns.
        establish();
    }

    public static HttpKeepAliveConnection open(URL url)
        throws IOException
    {
        return open(url, true);
    }

    public static HttpKeepAliveConnection open(URL url, boolean useCache)
        throws IOException
    {
        return openConnection(url, null, -1, useCache);
    }

    /**
     * Looks up a cached connection by URL. Under the cached instance's lock, it marks the instance
     * fromCache and clears released so that addToCache can store it again after this use. A cached
     * instance skips establish, so the checkConnect is repeated here, and url is replaced so
     * getRequestFile reflects the new URL.
     */
    public static HttpKeepAliveConnection openConnection(URL url, String proxy, int proxyPort, boolean useCache)
        throws IOException
    {
        HttpKeepAliveConnection connection = null;
        if(useCache)
        {
            connection = (HttpKeepAliveConnection)connectionCache.get(url, null);
            if(connection != null)
            {
                synchronized(connection)
                {
                    connection.fromCache = true;
                    connection.released = false;
                }
            }
        }
        if(connection == null)
        {
            connection = new HttpKeepAliveConnection(url, proxy, proxyPort);
        } else
        {
            SecurityManager securitymanager = System.getSecurityManager();
            if(securitymanager != null)
                securitymanager.checkConnect(url.getHost(), url.getPort());
            connection.url = url;
        }
        return connection;
    }

    /**
     * Counts down the requests the server allowed. For example, with 5 allowed, the first release
     * leaves 4 and the connection is cached. The socket is closed at 0 or below, when keep-alive
     * is off, or when the PrintStream has hit an error. An unset count of -1 drops to -2 and so
     * closes.
     */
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

    /**
     * The released flag stops the same instance from being put into the cache twice between one
     * openConnection and the next. The method is synchronized on the same lock that openConnection
     * takes when it clears the flag.
     */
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

    /**
     * Closes the socket of whichever connection the cache currently holds for this URL. That may
     * be another instance, in which case this connection's socket is left open.
     */
    public void evict()
    {
        HttpKeepAliveConnection connection = (HttpKeepAliveConnection)connectionCache.get(url, null);
        if(connection != null)
            connection.closeSocket();
    }

    /**
     * Output is wrapped in a PrintStream without autoflush in the configured encoding, so writers
     * must flush, as attachRequest does. Disabling Nagle's algorithm lets the small header writes
     * go out as soon as they are flushed.
     */
    public void connect(String host, int port)
        throws IOException
    {
        socket = createSocket(host, port);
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

    /**
     * Always returns false whatever the connection state. The real proxy state is in usingProxy
     * and getProxyName.
     */
    public boolean isProxied()
    {
        return false;
    }

    public boolean isFromCache()
    {
        return fromCache;
    }

    /**
     * Does nothing, because the constructor has already connected through establish.
     */
    public void ensureConnected()
        throws IOException, UnknownHostException
    {
    }

    /**
     * Synchronized so two threads cannot open sockets on the same instance at once. The cast holds
     * because ConnectAction.run declares only IOException.
     */
    private synchronized void connectDirect(String host, int port)
        throws IOException
    {
        try
        {
            AccessController.doPrivileged(new ConnectAction(host, port));
        }
        catch(PrivilegedActionException privilegedactionexception)
        {
            throw (IOException)privilegedactionexception.getException();
        }
    }

    /**
     * Lets connectOn reach HttpConnectionBase.connect rather than this class's override of
     * connect.
     */
    private void connectSuper(String host, int port)
        throws IOException, UnknownHostException
    {
        super.connect(host, port);
    }

    /**
     * Connects through the superclass, with privileges. establish uses it for protocols that match
     * neither decoded name.
     */
    private synchronized void connectCached(String host, int port)
        throws IOException
    {
        try
        {
            AccessController.doPrivileged(new SuperConnectAction(host, port));
        }
        catch(PrivilegedActionException privilegedactionexception)
        {
            throw (IOException)privilegedactionexception.getException();
        }
    }

    /**
     * Accepts a host equal, ignoring case, to the decoded name. Otherwise it parses dotted
     * decimal: the host must start with a digit, each segment must be digits only and at most 255,
     * and the first segment must be 127. Segments are counted for the final test against four.
     */
    private boolean isLoopbackHost(String host)
    {
        int first = 1;
        int octets = 0;
        if(host == null || host.length() == 0)  {
        	return false;
        }

        if(host.equalsIgnoreCase(decodeString("")))
            return true;
        char chars[];
        int index;
        if(!Character.isDigit(host.charAt(0)))
            return false;
        chars = host.toCharArray();
        index = 0;

        while(index < chars.length)
        {
            char c = chars[index];
            if(c < '0' || c > '9')
                return false;
            int value = 0;
            // Builds the segment value until a dot or the end of the string. For example, "127"
            // gives 1, then 12, then 127. At the end of the string it breaks without a dot, and
            // the outer index++ then ends the outer loop.
            for(; c != '.'; c = chars[index])
            {
                if(c < '0' || c > '9')
                    return false;
                value = (value * 10 + c) - 48;
                index++;
                if(index >= chars.length)
                    break;
            }

            if(value > 255)
                return false;
            // the first octet must be 127
            if(first != 0)
            {
                first = 0;
                if(value != 127)
                    return false;
            }
            octets++;
            index++;
        }
        if(octets == 4 && !host.endsWith(""))
            return true;
        else
            return false;
    }

    /**
     * The security check runs even for a live kept-alive connection, which then returns without
     * reconnecting. After that, the order is: an explicit proxyName unless the host is loopback;
     * then the system proxy, unless directConnect, loopback, or a non-proxy match on the host name
     * or address; otherwise a direct connection.
     */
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
        // Lowercased because the non-proxy matcher entries are lowercased as they are added in
        // isNonProxyHost.
        String host = url.getHost().toLowerCase();
        boolean loopback = isLoopbackHost(host);
        if(!url.getProtocol().equals(decodeString("")) && !url.getProtocol().equals(decodeString("")))
        {
            if(proxyName != null && !loopback)
            {
                connectCached(proxyName, cachedProxyPort);
                usingProxy = true;
                return;
            }
            // A proxy connect failure is swallowed and the code falls through to a direct
            // connection. proxyName is recorded only after a successful proxy connect, so a
            // failing proxy is not reused later.
            String proxy = getProxyHost();
            if(proxy != null && !directConnect && !loopback && !isNonProxyHost(host) && !isNonProxyHost(hostAddress))
            {
                try
                {
                    int proxyPort = getProxyPort();
                    connectCached(proxy, proxyPort);
                    proxyName = proxy;
                    cachedProxyPort = proxyPort;
                    usingProxy = true;
                    return;
                }
                catch(IOException ioexception) { }
            }
            // The direct fallback in this branch calls the superclass connect without
            // doPrivileged, unlike the proxy path above it.
            super.connect(hostAddress, port);
            usingProxy = false;
            return;
        }
        // For protocols matching a decoded name, this class's own connect is used, with its
        // createSocket and PrintStream setup.
        if(proxyName != null && !loopback)
        {
            connectDirect(proxyName, cachedProxyPort);
            usingProxy = true;
            return;
        }
        String proxy = getProxyHost();
        if(proxy != null && !directConnect && !loopback && !isNonProxyHost(host) && !isNonProxyHost(hostAddress))
        {
            try
            {
                int proxyPort = getProxyPort();
                connectDirect(proxy, proxyPort);
                proxyName = proxy;
                cachedProxyPort = proxyPort;
                usingProxy = true;
                return;
            }
            catch(IOException ioexception) { }
        }
        connect(hostAddress, port);
        usingProxy = false;
    }

    /**
     * Through a proxy the full external URL is sent, because the proxy needs the target host.
     * Otherwise only the file part is sent. A newline is rejected because it would end the request
     * line early.
     */
    public String getRequestFile()
        throws IOException
    {
        String file = url.getFile();
        if(file == null || file.length() == 0)
            file = "";
        if(usingProxy)
            file = url.toExternalForm();
        if(file.indexOf('\n') != -1)
            throw new MalformedURLException(decodeString(""));
        else
            return file;
    }

    /**
     * Keeps the request so that a retry in sendAndReceive or readResponse can resend its headers
     * on a new socket.
     */
    public void attachRequest(HttpRequest httprequest)
    {
        request = httprequest;
        request.sendHeaders(out);
        out.flush();
    }

    /**
     * The body is stored as well, so a retry can write both headers and body again after
     * establish.
     */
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

    /**
     * Buffering is required because readResponse relies on mark and reset. closeSocket clears
     * keepAlive, so the establish call below really reconnects instead of returning early. The
     * retrying flag limits this path to a single resend.
     */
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

    /**
     * Returns the previous timeout so the caller can restore it afterwards.
     */
    public int setReadTimeout(int timeout)
        throws SocketException
    {
        int oldTimeout = socket.getSoTimeout();
        socket.setSoTimeout(timeout);
        return oldTimeout;
    }

    /**
     * Clears the counters first so that values from an earlier response on a reused socket do not
     * carry over.
     */
    private boolean readResponse(HttpRequest httprequest, CacheEntry cacheentry)
        throws IOException
    {
        remainingRequests = -1;
        keepAliveTimeout = 0;
        byte head[] = new byte[8];
        boolean isHttp;
        try
        {
            int count = 0;
            // Peeks at up to 8 bytes, then resets so that readHeaders sees the status line from
            // its start. The loop stops early at end of stream, leaving count below 8.
            inputStream.mark(10);
            int n;
            for(; count < 8; count += n)
            {
                n = inputStream.read(head, count, 8 - count);
                if(n < 0)
                    break;
            }

            String connectionHeader = null;
            // true when the response starts with "HTTP/1."
            isHttp = head[0] == 72 && head[1] == 84 && head[2] == 84 && head[3] == 80 && head[4] == 47 && head[5] == 49 && head[6] == 46;
            inputStream.reset();
            if(isHttp)
            {
                httprequest.readHeaders(inputStream);
                // Through a proxy, one decoded header name is tried first, falling back to a
                // second.
                if(usingProxy)
                    connectionHeader = httprequest.getHeader(decodeString(""));
                if(connectionHeader == null)
                    connectionHeader = httprequest.getHeader(decodeString(""));
                // When the header equals the decoded token, the limits are parsed from another
                // header. The defaults are 50 requests and 60 for the timeout through a proxy, and
                // 5 and 5 directly.
                if(connectionHeader != null && connectionHeader.toLowerCase().equals(decodeString("")))
                {
                    HeaderParser headerparser = new HeaderParser(httprequest.getHeader(decodeString("")));
                    if(headerparser != null)
                    {
                        remainingRequests = headerparser.getInt(decodeString(""), usingProxy ? 50 : 5);
                        keepAliveTimeout = headerparser.getInt(decodeString(""), usingProxy ? 60 : 5);
                    }
                } else
                if(head[7] != 48)
                {
                    if(connectionHeader != null)
                        remainingRequests = 1;
                    else
                        remainingRequests = 5;
                }
            } else
            {
                // A non-HTTP reply of fewer than 8 bytes, for example when the peer closed the
                // socket early, gets one fresh-connection retry when allowed. Otherwise it raises
                // SocketException.
                if(count != 8)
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
                // With 8 or more non-HTTP bytes, a synthetic header is added and the raw stream is
                // treated as the body. The method then returns false.
                httprequest.addHeader(decodeString(""), decodeString(""));
            }
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        // Skips from the first space past all following spaces and takes three digits. For
        // example, "HTTP/1.1 200 OK" gives index 9 and the code "200". Any failure leaves -1.
        int statusCode = -1;
        try
        {
            String statusLine = httprequest.getStatusLine(0);
            int index;
            for(index = statusLine.indexOf(' '); statusLine.charAt(index) == ' '; index++);
            statusCode = Integer.parseInt(statusLine.substring(index, index + 3));
        }
        catch(Exception exception) { }
        // On status 100, the request's headers are reset and the next response is read from the
        // same stream.
        if(statusCode == CONTINUE_CODE)
        {
            httprequest.reset();
            return readResponse(httprequest, cacheentry);
        }
        int contentLength = -1;
        String transferEncoding = null;
        try
        {
            transferEncoding = httprequest.getHeader(decodeString(""));
        }
        catch(Exception exception) { }
        // When the transfer header matches the decoded value, the body goes through
        // ChunkedInputStream and the connection is treated as reusable for at least one request.
        // contentLength stays -1 here, so the cache entry is discarded below.
        if(transferEncoding != null && transferEncoding.equalsIgnoreCase(decodeString("")))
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
                contentLength = Integer.parseInt(httprequest.getHeader(decodeString("")));
            }
            catch(Exception exception) { }
            // Stays open only when more than one request remains and the body end is known: a
            // length is given, or the status is 304 or 204, which carry no body. For example, 5
            // remaining with a length of 120 keeps the connection alive.
            if(remainingRequests > 1 && (contentLength >= 0 || statusCode == 304 || statusCode == 204))
                keepAlive = true;
            else
            if(keepAlive)
                keepAlive = false;
        }
        // A positive length is recorded as a cache range 0..length. Reusable connections wrap the
        // stream in KeepAliveStream, which receives this connection. Zero or unknown length
        // discards the entry.
        if(contentLength > 0)
        {
            cacheentry.setField(url.getFile(), httprequest.getHeader(decodeString("")));
            cacheentry.setRange(0, contentLength);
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
        return isHttp;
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

    /**
     * Requires both the process-wide property setting and this response's keep-alive result.
     */
    public final boolean canKeepAlive()
    {
        return isKeepAliveEnabled() && keepAlive;
    }

    protected void finalize()
        throws Throwable
    {
    }

    /**
     * Clears keepAlive first so that a later establish reconnects and release does not cache the
     * connection. Exceptions from close, or from a null socket, are ignored.
     */
    public void closeSocket()
    {
        try
        {
            keepAlive = false;
            socket.close();
        }
        catch(Exception exception) { }
    }

    /**
     * proxyName can remain set from construction even when the connection went direct, so
     * usingProxy gates it.
     */
    public String getProxyName()
    {
        if(!usingProxy)
            return null;
        else
            return proxyName;
    }

    /**
     * Returned whether or not a proxy is in use. It stays -1 when the instance was built with
     * directConnect.
     */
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

    /**
     * Reads the first property, then the fallback property. An empty value counts as no proxy.
     */
    private String getProxyHost()
    {
        String host = (String)AccessController.doPrivileged(new ProxyHostAction());
        if(host == null)
            host = (String)AccessController.doPrivileged(new FallbackProxyHostAction());
        if(host != null && host.length() == 0)
            host = null;
        return host;
    }

    /**
     * Uses a one-element array as an out-parameter, because the action writes the port in run and
     * returns null.
     */
    private int getProxyPort()
    {
        final int port[] = new int[1];
        AccessController.doPrivileged(new ProxyPortAction(port));
        return port[0];
    }

    public boolean isKeepAliveEnabled()
    {
        return keepAliveEnabled;
    }

    /**
     * Synchronized on the class because the matcher and lastNonProxyHosts are static. An absent
     * property clears the matcher. On HostListException, the matcher is still installed with the
     * entries added before the bad token.
     */
    private boolean isNonProxyHost(String host)
    {
        synchronized(getClass())
        {
            String hosts = (String)AccessController.doPrivileged(new NonProxyHostsAction());
            if(hosts == null)
            {
                nonProxyHostMatcher = null;
            } else
            if(!hosts.equals(lastNonProxyHosts))
            {
                HostMatcher hostmatcher = new HostMatcher();
                StringTokenizer stringtokenizer = new StringTokenizer(hosts, "", false);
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
            lastNonProxyHosts = hosts;
        }
        // Read after the lock is released, so another thread may have swapped the matcher in
        // between.
        if(nonProxyHostMatcher == null)
            return false;
        if(nonProxyHostMatcher.lookup(host) != null)
            return true;
        return false;
    }

    /**
     * Static bridge that lets SuperConnectAction reach the private connectSuper.
     */
    static void connectOn(HttpKeepAliveConnection connection, String host, int port)
        throws IOException, UnknownHostException
    {
        connection.connectSuper(host, port);
    }

    // XORs each character with a rotating five-value key
    private  static String decodeString(String s)
    {

        // The key position follows i % 5. Applying the method twice with the same key restores the
        // input.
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

    /**
     * Volatile because closeSocket, release and canKeepAlive may run on different threads.
     */
    volatile boolean keepAlive;
    /**
     * -1 means unknown. readResponse sets it from the response, and release decrements it.
     */
    int remainingRequests;
    /**
     * Set by readResponse from the parsed header, or left at 0, and exposed through
     * getKeepAliveTimeout.
     */
    int keepAliveTimeout;
    protected URL url;
    protected String hostAddress;
    protected int port;
    public boolean disconnected;
    public boolean usingProxy;
    /**
     * One cache shared by every instance, keyed by URL.
     */
    protected static KeepAliveCache connectionCache = new KeepAliveCache();
    /**
     * True while this instance sits in the cache. openConnection clears it when the instance is
     * taken out.
     */
    private boolean released;
    private static final int CONTINUE_CODE = 100;
    static final int DEFAULT_PORT = 80;
    public static String proxyHost;
    public static int proxyPort;
    private String proxyName;
    /**
     * -1 until the constructor or establish records a proxy port.
     */
    private int cachedProxyPort = -1;
    protected boolean directConnect;
    private static HostMatcher nonProxyHostMatcher;
    private static boolean keepAliveEnabled;
    protected boolean fromCache;
    /**
     * Kept for resending on a retry, along with requestBody. retrying limits each response to one
     * resend.
     */
    HttpRequest request;
    RequestBody requestBody;
    boolean retrying;

    /**
     * Reads the keep-alive property once at class load. When it is absent, keep-alive is enabled.
     * Otherwise Boolean.valueOf yields true only for "true" in any case, so any other value
     * disables it.
     */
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

            /**
             * Same XOR scheme as the outer decodeString, but each nested action uses its own
             * five-value key.
             */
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

        Object value = AccessController.doPrivileged(new KeepAliveAction());
        if(value != null)
            keepAliveEnabled = Boolean.valueOf((String)value).booleanValue();
        else
            keepAliveEnabled = true;
    }
    
	/**
	 * Reads the primary proxy host property through its own decoder.
	 */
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

	/**
	 * Read by getProxyHost only when the primary property is null.
	 */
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

	/**
	 * Chooses between two integer properties depending on whether a third property is set.
	 * Integer.getInteger returns 80 when the chosen property is missing or not a number.
	 */
	static class ProxyPortAction implements PrivilegedAction {
		final int[] port;

		ProxyPortAction(int[] port) {
			this.port = port;
		}

		public Object run() {
			if (System.getProperty(decodeString("")) != null) {
				port[0] = Integer.getInteger(decodeString(""), DEFAULT_PORT)
						.intValue();
			} else {
				port[0] = Integer.getInteger(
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
	
	/**
	 * Supplies the raw non-proxy host list that isNonProxyHost parses into the static matcher.
	 */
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
