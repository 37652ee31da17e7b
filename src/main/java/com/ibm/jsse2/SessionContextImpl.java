package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/*
 * This class represents an implementation of an SSL session context.
 *
 */
final class SessionContextImpl implements SSLSessionContext {
    /*
     * This hash table contains session objects associated to
     * their ids. It is used for retrieval from the cache by id.
     */
    private Hashtable sessionsById = new Hashtable();

    /*
     * This hash table contains session objects associated to
     * a key based on the host name / ip and the port. These
     * objects are the same as above so no need for much mem.
     * One session is stored per host / port key.
     */
    private Hashtable sessionsByHost = new Hashtable();

    /* The maximum number of sessions to cache */
    private int cacheSize;

    /* The timeout before a session is invalidated (in millis) */
    private long timeoutMillis;

    /* The debug logger */
    private static final DebugLog debug = DebugLog.of(decodeString(""));




    /**
     * Methods for the public SSLSessionContext interface.
     */

     /**
      * Returns a session object associated with a given
      * session id. (SSLSession)
      *
      * This is a public method.
      *
      * @param sessionId the id of the session (byte array)
      * @return the session object (SSLSession)
      */
     public SSLSession getSession (byte[] sessionId) {
        SSLSession s;

        if ((s = (SSLSession)sessionsById.get (new SessionId (sessionId))) != null) {
            if ((s = (validSession(s))) != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns an enumeration of the session ids
     * in this session context. (byte[])
     *
     * This is a public method.
     *
     * @return an enumeration of the session ids.
     */
    public Enumeration getIds() {

        Vector valid = new Vector(sessionsById.size());
        SessionId key;

        for (Enumeration e = sessionsById.keys(); e.hasMoreElements(); ) {
            key = (SessionId) e.nextElement();
            if (!isExpired((SSLSession) sessionsById.get(key)))
                valid.addElement(key.copyBytes());
        }
        return valid.elements();
    }

    /**
     * Sets the timeout limit for sessions in this session context.
     *
     * This is a public method.
     *
     * @param seconds the time in seconds
     */
    public void setSessionTimeout(int seconds)
    throws IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        timeoutMillis = seconds * 1000L;
    }

    /**
     * Returns the time limit for sessions in this session context.
     *
     * This is a public method.
     *
     * @return the time limit in seconds
     */
    public int getSessionTimeout() {
        return (int) (timeoutMillis / 1000);
    }

    /**
     * Sets the size of the session cache. Any sessions currently in
     * the cache that are in exess of the new size will be deleted
     * using the same criteria as if the cache overflowed.
     *
     * This is a public method.
     *
     * @param size the cache size
     */
    public void setSessionCacheSize(int size)
    throws IllegalArgumentException {
        if (size < 0) {
            throw new IllegalArgumentException();
        }

        cacheSize = size;
        if ((cacheSize != 0) && (sessionsById.size() > cacheSize)) {
            trimSessions(cacheSize);
        }
    }

    /**
     * Returns the size of the cache in session number.
     *
     * This is a public method.
     *
     * @return the size of the cache in session count
     */
    public int getSessionCacheSize() {
        return cacheSize;
    }

    /*
     * Methods for the internal interface.
     */

    /**
     * Constructor: initializes data.
     */
    SessionContextImpl () {
        cacheSize = readCacheSizeProperty ();

        //
        // Default lifetime for sessions is 24 hours
        //
        timeoutMillis = 86400L * 1000L;
    }

    /**
     * Returns a session object associated with a given
     * session id. (SessionImpl)
     *
     * This is NOT a public method.
     *
     * @param sessionId the id of the session (byte array)
     * @return the session object (SessionImpl)
     */
    SessionImpl getSessionById (byte[] sessionId) {

        return (SessionImpl) getSession(sessionId);
    }

    /**
     * Returns a session object associated with a given
     * host / port. (SessionImpl)
     *
     * This is NOT a public method.
     *
     * @param host the name or ip of the host (String)
     * @param port the port on the host (int)
     * @return the session object (SessionImpl)
     */
    SessionImpl getSessionByHost (String host, int port) {
        return (SessionImpl) validSession((SSLSession)sessionsByHost.get (hostKey (host, port)));
    }

    /**
     * Create a key for the sessionByHost cache out of
     * the hostname and port.
     */
    private String hostKey (String host, int port) {
        return new StringBuffer().append(host).append("").append(String.valueOf(port)).toString().toLowerCase();
    }

    /**
     * Puts a session into the cache.
     */
    void putSession (SessionImpl session) {

        if (cacheSize != 0) {
            // make room so that there are no more than cacheSize entries
            if (sessionsById.size() >= cacheSize) {
                trimSessions (cacheSize - 1);
            }
        }

        sessionsById.put (session.getSessionId(), session);
        sessionsByHost.put(hostKey(session.getPeerHost(),
                session.getPeerPortNumber()), session);
        session.setContext(this);
    }

    private void trimSessions (int desiredCacheSize)
    {
        int current = sessionsById.size ();

        if (desiredCacheSize < 0) {
            return;
        }

        while (current > desiredCacheSize) {
            SessionImpl oldSession = null;
            int n = sessionsById.size();

            if (debug != null &&
                    DebugLog.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + cacheSize);
            }

            // Use the first expired session we see, or else the
            // least recently accessed one. This is a very quick trim.
            for (Enumeration e = sessionsById.elements();
                    e.hasMoreElements(); ) {
                SessionImpl session = null;

                try {
                    session = (SessionImpl) e.nextElement();
                } catch
                        (NoSuchElementException exception) {
                    break; // we're done enumerating
                }

                if (isExpired(session)) {
                    oldSession = session;
                    break; // we've got one we can delete
                } else if ((oldSession == null) ||
                        (session.getLastAccessedTime() <
                        oldSession.getLastAccessedTime())) {
                    oldSession = session;
                }
            }

            if ((oldSession != null) && (n > desiredCacheSize)) {
                if (debug != null &&
                        DebugLog.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + oldSession);
                }
                oldSession.invalidate();
                n--;
            }
            current = n;
        }
    }

    void removeSession (SessionId sessionId) {
        SessionImpl s = (SessionImpl) sessionsById.get(sessionId);

        sessionsById.remove (sessionId);
        sessionsByHost.remove (hostKey(s.getPeerHost(), s.getPeerPortNumber()), s);
    }

    private int readCacheSizeProperty () {

        int retval = 0;

        try {
            String propValue =
                    (String) AccessController.doPrivileged (new PrivilegedAction() {
                public Object run() {
                    return System.getProperty (decodeString(""));
                } // run

                private String decodeString( final String encryptedData ){
                    char [] work = encryptedData.toCharArray();
                    for( int i = 0, magic = 0; magic < work.length; magic ++, i = 0 ){
                        char newC = work[magic];
                        switch( magic%5 ){
                            case 0  :
                                i ^= 0x3e ;
                                break;
                            case 1  :
                                i ^= 0x0a ;
                                break;
                            case 2  :
                                i ^= 0x3f ;
                                break;
                            case 3  :
                                i ^= 0x09 ;
                                break;
                            default :
                                i ^= 0x4f ;
                        }
                        newC ^= i;
                        work[magic] = newC;
                    }
                    return new String( work );
                }
            }); // PrivilegedAction

            retval = (propValue != null ? Integer.valueOf (propValue).intValue () : 0);
        } catch (Exception e) {
        }

        return (retval > 0 ? retval : 0);
    }

    SSLSession validSession (SSLSession this_session) {
        if (isExpired(this_session)) {
            this_session.invalidate();
            return null;
        }
        return this_session;
    }

    boolean isExpired (SSLSession s) {
        if (timeoutMillis != 0) {
            if (s != null && s.getCreationTime() + timeoutMillis <=
                    System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }
   private static String decodeString( final String encryptedData ){
        char [] work = encryptedData.toCharArray();
        for( int i = 0, magic = 0; magic < work.length; magic ++, i = 0 ){
            char newC = work[magic];
            switch( magic%5 ){
                case 0  :
                    i ^= 0x7f ;
                    break;
                case 1  :
                    i ^= 0x21 ;
                    break;
                case 2  :
                    i ^= 0x52 ;
                    break;
                case 3  :
                    i ^= 0x4b ;
                    break;
                default :
                    i ^= 0x14 ;
            }
            newC ^= i;
            work[magic] = newC;
        }
        return new String( work );
    }
}
// vim: sw=4 et
