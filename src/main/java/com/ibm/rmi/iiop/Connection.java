package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection implements CDRConnection, PartnerVersion, ORBConnection {

    private static final String thisClassName = "com.ibm.rmi.iiop.Connection";

    private static final int OPENING = 1;
    private static final int ESTABLISHED = 2;
    private static final int CLOSE_SENT = 3;
    private static final int CLOSE_RECVD = 4;
    private static final int ABORT = 5;
    private static final int FAILING = 6;
    private static final int CLOSED = 7;

    /**
     * These sentinels are compared by identity and can never be mistaken for a fragment stream, a
     * system exception or a user exception id in a fragment list.
     */
    private static final Object END_FRAG = (new Object());
    private static final Object CANCEL_REQUEST = (new Object());

    /**
     * Reasons for deleting a connection.
     */
    public static final int CONN_ABORT = 1;
    public static final int CONN_REBIND = 2;

    private static long globalTimeCounter = 0;

    private FVDCodeBaseDelegate cbd = null;
    protected ORB orb;

    protected long timeStamp = 0;
    protected boolean isServer = false;
    /**
     * Maps an Integer request id to a LinkedList of fragment streams, exceptions, user exception
     * ids, CANCEL_REQUEST and END_FRAG. Each list is locked and notified on its own.
     */
    protected Hashtable fragments;
    /**
     * Maps an Integer request id to the OutCallDesc of an outgoing call still awaiting completion.
     */
    private Hashtable out_calls = new Hashtable();
    protected int requestCount = 0;
    protected ServerGIOP server;

    private byte GIOPMajor = (byte) 1;
    private byte GIOPMinor = (byte) 0;
    private boolean firstMessage = true;

    private boolean newConnection = true;
    // Flags used to control whether client always sends
    // service contexts on initial requests
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    /**
     * the negotiated CS
     */
    private int tcsChar = 0;
    private int tcsWChar = 0;
    private Object lockCharCodeSet = new Object();

    /*
   * The IOR for the CodeBase object
   */
    private IOR codeBaseServerIOR = null;
    private IOR oldCodeBaseServerIOR = null;
    private Object lockCodeBaseServerIOR = new Object();

    /*
   * Cached description of this connection used in tracing; built once on first use.
   */
    private String connectionString = null;

    /**
     * The state of the connection: 1 = OPENING, 2 = ESTABLISHED, 3 = CLOSE_SENT, 4 = CLOSE_RECVD,
     * 5 = ABORT, 6 = FAILING, 7 = CLOSED
     */
    private int state;

    private ServiceContext[] requestContexts = null;
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] connectionContexts = null;

    protected InputStream inputStream;
    protected OutputStream outputStream;

    protected boolean versionIdSent = false;

    /*
   * Buffer for incoming data. Messages that fit are decoded in place;
   * reads are normally limited to the first half of the buffer.
   */
    byte buf[];
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;

    /**
     * The 2048 default applies only to the no-argument constructor. The ORB constructor replaces
     * it together with halfBufferSize.
     */
    private int bufferSize = 1024 * 2;
    private int halfBufferSize = bufferSize / 2;
    private int fragTimeout = 0;

    // Pointer to the transport based connection
    private TransportConnection transportConnection = null;

    private PMIPlugin pmiServer;

    /**
     * Plugin for Location Service Daemon
     */
    private LSDPlugin lsdPlugin;

    /**
     * Disposition to send in response to received NEEDS_ADDRESSING_MODE
     */
    private short addressingDisposition = 0;
    private Object lockAddrDisp = new Object();

    /**
     * A hashtable that maps an IOR to a CodeBase.
     */
    private static Hashtable cbs = new Hashtable();

    /**
     * Major, minor, and extended (to minor) version number of the GIOP partner. These will only be set once
     * during a connection lifetime, so -1 indicates that no value has yet been set.
     */
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    /**
     * The GIOP stream format version used over the connection. 0 indicates the version ID has not been determined yet.
     */
    private byte streamFormatVersion = (byte) 0;

    /**
     * Guards the lazy creation of the reply service contexts.
     */
    private final Object replyContextsLock = new Object();

    /**
     * Cached class object used as the lock for the time stamp counter.
     */
    static Class connectionClass;

    /*
   * Default constructor
   */
    public Connection() {
        updateTimeStamp();
    }

    /*
   * get stream ORB
   */
    public ORB getORB() {
        return orb;
    }

    public IOR locate(int requestID, IOR ior, byte GIOPMajor, byte GIOPMinor, short addrDisp) {
        return locate(requestID, ior, GIOPMajor, GIOPMinor, addrDisp, 0);
    }

    /**
     * Send a locate request out over the connection
     *
     * @param reqID the request ID - should be unique on this connection
     * @param ior the IOR of the object that you are trying to locate
     * @param GIOPMajor locate request message GIOP major version #
     * @param GIOPMinor locate request message GIOP minor version #
     * @param addrDisp the addressing disposition to specify on the request
     * @param retryCount the number of times the request has been retried. It is used to prevent an
     * infinite loop of needing to resubmit the request after re-addressing.
     * @return the forwarded IOR, or null if the object is here
     */
    private IOR locate(int reqID, IOR ior, byte GIOPMajor, byte GIOPMinor, short addrDisp,
            int retryCount) {

        LocateRequestMessage msg = new LocateRequestMessage(reqID, ior, GIOPMajor, GIOPMinor, addrDisp);
        IIOPOutputStream strm = (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        msg.write(strm);
        strm.setMessage(msg);

        IIOPInputStream inputStream = (IIOPInputStream) send(strm, false);
        LocateReplyMessage reply = (LocateReplyMessage) inputStream.getMessage();
        switch (reply.getLocateReplyStatus()) {
        case 0: // UNKNOWN_OBJECT
            throw new OBJECT_NOT_EXIST("LocateRequest "
                    + reqID
                    + " received LocateReply.UNKNOWN_OBJECT",
                    1229126657,
                    CompletionStatus.COMPLETED_NO);

        case 1: // OBJECT_HERE
            // message body is empty
            return null;

        case 2: // OBJECT_FORWARD
            com.ibm.rmi.IOR ior1 = new com.ibm.rmi.IOR(orb);
            ior1.read(inputStream);
            return ior1;

        case 4: // LOC_SYSTEM_EXCEPTION
            throw reply.getSystemException();

        case 5: // LOC_NEEDS_ADDRESSING_MODE
            short nextAddrDisp = reply.getAddressingDisposition();
            // Re-addressing is retried once with the disposition the partner asked for; a second
            // LOC_NEEDS_ADDRESSING_MODE reply ends the locate with INTERNAL.
            if (retryCount > 0) {
                throw new INTERNAL("LocateRequest "
                        + reqID
                        + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
                        1229125049,
                        CompletionStatus.COMPLETED_NO);
            }
            retryCount++;
            return locate(reqID, ior, GIOPMajor, GIOPMinor, nextAddrDisp, retryCount);

        // Any status not handled above, including 3, ends here.
        default:
            throw new INTERNAL("LocateRequest "
                    + reqID
                    + " received unknown LocateReply status: "
                    + reply.getLocateReplyStatus(),
                    1229124997,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    public void updateTimeStamp() {
        Class c;
        // The shared counter is locked on the Connection class object so that all connections draw
        // strictly increasing stamps. A lower stamp marks a connection used less recently.
        if (connectionClass == null) {
            c = classForName(thisClassName);
            connectionClass = c;
        } else {
            c = connectionClass;
        }

        synchronized (c) {
            timeStamp = globalTimeCounter++;
        }
    }

    /*
   * Is connection more stale than another Connection? A null connection counts as more recent.
   */
    public boolean isMoreStaleThan(ORBConnection otherConn) {
        if (otherConn == null) {
            return true;
        }
        // otherConn must be a Connection. Equal stamps count as not more stale.
        if (timeStamp < ((Connection) otherConn).timeStamp) {
            return true;
        }
        return false;
    }

    public int localPort() {
        return transportConnection.getLocalPort();
    }

    public String localHost() {
        return transportConnection.getLocalHostName();
    }

    /*
   * Set the state of the connection
   */
    private synchronized void setState(int s) {
        state = s;
        notifyAll();
    }

    /*
   * Block until the state of the connection changes from the specified state
   */
    private synchronized void waitForStateChange(int s) {
        // Interrupts are ignored and the state is tested again. Only a setState call, through
        // notifyAll, ends the wait.
        while (state == s) {
            try {
                wait();
            } catch (InterruptedException e) {
            } // Ignore, poll the value of state again
        }
    }

    /*
   * Get a reference to the PMI plugin
   */
    public void pmiInit() {
        if (orb != null) {
            pmiServer = orb.getPMIServer();
        }
    }

    /*
   * Initialize the Location Service Daemon plugin
   */
    public void lsdInit() {
        if (orb != null) {
            lsdPlugin = orb.getLSDPlugin();
        }
    }

    /*
   * New connection.
   */
    public Connection(ORB orb, ServerGIOP server, boolean isServer) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L, this, "<init>:543");

        this.orb = (com.ibm.CORBA.iiop.ORB) orb;

        this.server = server;
        fragments = new Hashtable();
        // Reads normally fill only the first half of buf; the rest leaves room for a message that
        // starts late in the buffer.
        bufferSize = orb.getBufferSize(); // grab the buffersize
        halfBufferSize = bufferSize / 2;
        buf = new byte[bufferSize];

        fragTimeout = orb.getFragmentTimeout();
        addressingDisposition = orb.getAddressingDisposition();

        if (isServer) {
            this.isServer = true;
        }

        // The connection starts in OPENING, and every sender or receiver blocks in
        // checkEstablished until setStreams is called.
        state = OPENING;
        pmiInit();
        lsdInit();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "<init>:576");
    }

    /**
     * Sets the major, minor, and extended GIOP version numbers of the partner. Only the first call takes
     * effect; a later call with different values is traced as a conflict.
     *
     * @param major the major GIOP version number of the ORB.
     * @param minor the minor GIOP version number.
     * @param extended the extended GIOP version number.
     */
    public void setPartnerVersion(short major, short minor, short extended) {
        // updated if not already set
        if (partnerMajor == -1) {
            // The unsynchronized test skips the lock once the version is known. The second test
            // inside the lock makes sure only the first caller sets all three values together.
            synchronized (this) {
                if (partnerMajor == -1) {
                    partnerMajor = major;
                    partnerMinor = minor;
                    partnerExtended = extended;

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this,
                                "setPartnerVersion:591",
                                "partnerVersion set to 0x"
                                + Integer.toHexString(major)
                                + ":"
                                + minor
                                + ":"
                                + Integer.toHexString(extended));
                    return;
                }
            }
        }
        // we had better all agree
        if (partnerMajor != major || partnerMinor != minor || partnerExtended != extended) {
            // A conflict is traced even when trace logging is off, and the values already set are
            // kept.
            ORBRas.orbTrcLogger.trace(4112L, this,
                    "setPartnerVersion:605",
                    "PartnerVersion conflict: received 0x"
                    + Integer.toHexString(major)
                    + ":"
                    + minor
                    + ":"
                    + Integer.toHexString(extended)
                    + ". Already set to 0x"
                    + Integer.toHexString(partnerMajor)
                    + ":"
                    + partnerMinor
                    + ":"
                    + Integer.toHexString(partnerExtended));
        }
    }

    /**
     * Yields the major GIOP version number of the partner of this ORB. If the partner's version has not yet been
     * defined, the synchronization lock is obtained in order to see a value set by another thread.
     *
     * @return the major GIOP version number of the partner.
     */
    public short getPartnerMajor() {
        // -1 means no version is set yet. Reading under the lock then sees values another thread
        // stored inside setPartnerVersion.
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMajor;
            }
        } else {
            return partnerMajor;
        }
    }

    /**
     * Yields the minor GIOP version number of the partner of this ORB. If the partner's version has not yet been
     * defined, the synchronization lock is obtained in order to see a value set by another thread.
     *
     * @return the minor GIOP version number of the partner.
     */
    public short getPartnerMinor() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMinor;
            }
        } else {
            return partnerMinor;
        }
    }

    /**
     * Yields the extended GIOP version number of the partner of this ORB. If the partner's version has not yet been
     * defined, the synchronization lock is obtained in order to see a value set by another thread.
     *
     * @return the extended GIOP version number of the partner.
     */
    public short getPartnerExtended() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerExtended;
            }
        } else {
            return partnerExtended;
        }
    }

    /**
     * Yields the GIOP streaming format version number which is to be used over this connection.
     *
     * @return the streaming version used over this connection.
     */
    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**
     * Sets the stream format version value. Setting the version more than once will cause the earlier value
     * to be used.
     *
     * @param version the stream format version in use.
     */
    public void setStreamFormatVersion(byte version) {
        // 0 means no version has been determined, so the first non-zero value wins. Passing 0
        // leaves it undetermined, and a later differing value is only traced.
        if (streamFormatVersion == (byte) 0) {
            streamFormatVersion = version;

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this,
                        "setStreamFormatVersion:670",
                        "streamFormatVersion=" + version);
        } else {
            if (streamFormatVersion != version) {
                ORBRas.orbTrcLogger.trace(4112L, this,
                        "setStreamFormatVersion:676",
                        "StreamFormatVersion conflict: " + "received=" + version + ", already set=" + streamFormatVersion);
            }
        }
    }

    /**
     * Return the ServiceContexts associated with this connection. Until the first request has completed,
     * the full connection contexts (partner version, stream format version, negotiated code sets and
     * codebase) are returned; afterwards a reduced or cached list is returned.
     */
    synchronized public final ServiceContext[] getServiceContexts(IOR ior, byte major, byte minor) {
        // A bootstrap IOR gets only the partner version context and never causes the connection
        // contexts to be built.
        if (ior.isBootstrap()) {
            return new ServiceContext[] { orb.getPartnerServiceCtx() };
        } else {
            // if we do not have the connection contexts, go get the codesets!
            if (connectionContexts == null) {
                ArrayList l = new ArrayList();
                // Add the partner ORB version information.
                l.add(orb.getPartnerServiceCtx());

                // add the ServiceContext for StreamFormatVersion on GIOP 1.2
                if (major == 1 && minor == 2) {
                    l.add(orb.getStreamFormatVersionCtx());
                }

                // Add the codeSets contexts
                CodeSetComponentInfo supportedProfile = (CodeSetComponentInfo) ior.getCodeSetComponentInfo();
                if (supportedProfile != null) {
                    CodeSetComponentInfo.CodeSetContext o = (CodeSetComponentInfo.CodeSetContext) orb
                            .getCodeSetComponentInfo().negotiate(supportedProfile);
                    if (o != null) {
                        setCodeSets(o.char_data, o.wchar_data);
                    }
                    com.ibm.CORBA.iiop.CDROutputStream out = orb.newOutputStream();
                    out.putEndian();
                    o.write(out);
                    l.add(com.ibm.CORBA.iiop.ORB.createServiceContext(1, out.toByteArray()));
                    out.releaseBuffer();
                }

                if (orb.getCbSupported()) {
                    IIOPOutputStream cbOut = (IIOPOutputStream) orb.newOutputStream(this);
                    cbOut.putEndian();
                    cbOut.write_Object(orb.getCodeBaseServant(this));
                    l.add(com.ibm.CORBA.iiop.ORB.createServiceContext(6, cbOut.toByteArray()));
                    cbOut.releaseBuffer();
                }

                // The connection contexts are built once per connection. Whether the stream format
                // context is included depends on the GIOP version passed on the first call, not on
                // later ones. Negotiating code sets here also records them through setCodeSets.
                connectionContexts = (ServiceContext[]) l.toArray(new ServiceContext[l.size()]);
            }
            // Connection Contexts will be returned if we haven't
            // completed the first successful request over this connection.
            if (!isPostInitialRequestContexts()) {
                // Until setPostInitialRequestContexts is called, every request carries the full
                // connection contexts.
                return connectionContexts;
            } else {
                if (requestContexts == null) {
                    if (orb.alwaysSendConnectionContexts()) {
                        // With alwaysSendConnectionContexts every request keeps sending the full
                        // set, code sets and codebase included.
                        requestContexts = connectionContexts;
                    } else {
                        // A partner that caches request contexts gets an empty array; any other
                        // partner gets only the partner version and, for GIOP 1.2, the stream
                        // format context. The result is cached in requestContexts, so later calls
                        // get the same array.
                        if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
                            ArrayList l = new ArrayList();
                            // Add the partner ORB version information.
                            l.add(orb.getPartnerServiceCtx());

                            // add the ServiceContext for StreamFormatVersion on GIOP 1.2
                            if (major == 1 && minor == 2) {
                                l.add(orb.getStreamFormatVersionCtx());
                            }

                            requestContexts = (ServiceContext[]) l.toArray(new ServiceContext[l.size()]);

                        } else {
                            // The partner caches the request contexts, so none need to be sent.
                            requestContexts = new ServiceContext[0];
                        }
                    }
                }
            }
            // Now return our list of request contexts
            return requestContexts;
        }
    }

    /**
     * Obtains the list of service contexts to send on a reply. Returns null once the initial reply contexts
     * have been sent, unless the ORB always sends connection contexts.
     *
     * @return the list of service contexts to send
     */
    public final ServiceContext[] getServiceContextReplyList() {
        // Null means no service contexts are sent. That happens only after doWork has sent a reply
        // carrying the initial contexts to a partner that caches them, unless the ORB always sends
        // connection contexts.
        if (orb.alwaysSendConnectionContexts() || !isPostInitialReplyContexts()) {
            synchronized (this.replyContextsLock) {
                // there is only a codebase for now.
                if (replyContexts == null) {
                    if (orb.getCbSupported()) {
                        replyContexts = new ServiceContext[1];
                        IIOPOutputStream cbOut = (IIOPOutputStream) orb.newOutputStream(this);
                        cbOut.putEndian();
                        cbOut.write_Object(orb.getCodeBaseServant(this));
                        replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(6, cbOut.toByteArray());
                        cbOut.releaseBuffer();
                    } else {
                        replyContexts = new ServiceContext[0];
                    }
                }
            }
            return replyContexts;
        } else {
            return null;
        }
    }

    public void setAddressingDisposition(short dispo) {
        synchronized (lockAddrDisp) {
            addressingDisposition = dispo;
        }
    }

    /**
     * Get the addressing disposition
     */
    public short getAddressingDisposition() {
        synchronized (lockAddrDisp) {
            return addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts() {
        return this.postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts() {
        return this.postInitialReplyContexts;
    }

    public void setPostInitialRequestContexts() {
        this.postInitialRequestContexts = true;
    }

    public void setPostInitialReplyContexts() {
        this.postInitialReplyContexts = true;
    }

    public void setCodeBaseRef(IOR codeBaseRef) {
        synchronized (lockCodeBaseServerIOR) {
            codeBaseServerIOR = codeBaseRef;
        }
    }

    public IOR getCodeBaseRef() {
        synchronized (lockCodeBaseServerIOR) {
            return codeBaseServerIOR;
        }
    }

    public void setCodeSets(int tcsChar, int tcsWChar) {
        synchronized (lockCharCodeSet) {
            this.tcsChar = tcsChar;
            this.tcsWChar = tcsWChar;
        }
    }

    public int getCharCodeSet() {
        synchronized (lockCharCodeSet) {
            return tcsChar;
        }
    }

    public int getWCharCodeSet() {
        synchronized (lockCharCodeSet) {
            return tcsWChar;
        }
    }

    /** Create and save an FVDCodeBaseDelegate */
    public CodeBase getFVDCodeBase() {
        synchronized (lockCodeBaseServerIOR) {
            // The delegate is rebuilt whenever the codebase IOR reference has changed since it was
            // last built; references are compared by identity.
            if (cbd == null || oldCodeBaseServerIOR != codeBaseServerIOR) {
                cbd = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                oldCodeBaseServerIOR = codeBaseServerIOR;
            }
        }
        return cbd;
    }

    /**
     * Returns the connection input stream.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    public void setVersionIdSent() {
        versionIdSent = true;
    }

    /*
   * Reads the next GIOP message from the connection and wraps it in an input stream.
   */
    public IIOPInputStream createInputStream() throws Exception {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:1015");

        byte local[] = null;

        // Determine how much data is available
        bytesAlreadyRead = endDataOffset - startMsgOffset;

        // Need at least 12 bytes of data to process a GIOP msg header
        if (bytesAlreadyRead < 12) {
            // A fresh array is allocated rather than compacting buf in place. Streams already
            // returned by createStreamObject decode earlier messages straight out of the old buf,
            // possibly on worker threads, so moving bytes inside it would corrupt them. Example:
            // with bufferSize 2048 the threshold is 0.8 * 1024 = 819.2; if endDataOffset is 900
            // and 5 header bytes are pending, those 5 bytes go to offset 0 of a new 2048-byte
            // array.
            if (endDataOffset > (.8 * halfBufferSize)) {
                // Allocate a fresh buffer, moving the partial message to its start
                byte oldBuf[] = buf;
                buf = new byte[bufferSize];
                System.arraycopy(oldBuf, startMsgOffset, buf, 0, bytesAlreadyRead);
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
            }
            // Read at least 12 bytes and at most up to half buffer size
            readMoreData(buf, endDataOffset, 12 - bytesAlreadyRead, (halfBufferSize - endDataOffset));
        }

        Message msg;
        try {
            msg = Message.createMessage(buf, startMsgOffset);
            // Only the minor version is checked against the ORB maximum.
            if (msg.getGIOPMinor() > orb.getMaxGIOPMinor()) {
                throw new GIOPVersionException(msg.getGIOPMajor() + "." + msg.getGIOPMinor());
            }
        } catch (GIOPVersionException e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this,
                        "createInputStream:1056",
                        e.toString());

            IIOPOutputStream out = new IIOPOutputStream(orb, this);
            // The partner is told the highest minor version this ORB supports before the exception
            // is rethrown to the reader.
            Message replymsg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
            out.setMessage(replymsg);
            replymsg.write(out);
            send(out, true);
            throw e;
        }

        int msgSize = msg.getSize();
        // A size smaller than the 12-byte header cannot belong to a valid message.
        if (msgSize < 12) {
            throw new MARSHAL("Bad GIOP message size: " + msgSize,
                    0,
                    CompletionStatus.COMPLETED_NO);
        }
        // The GIOP version of the first received message is kept and later used for
        // CloseConnection.
        if (firstMessage) {
            GIOPMajor = msg.getGIOPMajor();
            GIOPMinor = msg.getGIOPMinor();
            firstMessage = false;
        }

        /*
     * If the current message does not fit in the buffer, use a new byte[] to hold all the
     * bytes for this message, grown as the data arrives
     */
        if (msgSize > (buf.length - startMsgOffset)) {
            // The message is assembled in a separate array because it cannot fit between
            // startMsgOffset and the end of buf. The first allocation is capped at msgSize and
            // readLargeMessage grows it. Example: bufferSize 2048, msgSize 10000 and 600 bytes
            // already read give 2048, then 4096, 8192 and finally min(16384, 10000) = 10000.
            local = new byte[Math.min(msgSize, Math.max(bufferSize, bytesAlreadyRead))];
            System.arraycopy(buf, startMsgOffset, local, 0, bytesAlreadyRead);
        }

        // Read the rest of the message
        if (msgSize > bytesAlreadyRead) {
            if (local == null) {
                int maxBytes;
                // Once the message reaches past the 0.8 * halfBufferSize mark, exactly the
                // remainder of this message is read. No bytes of the next message land here, and
                // the message still fits because buf.length - startMsgOffset >= msgSize. Otherwise
                // the read may run up to halfBufferSize and pull in following messages, which
                // later calls then find already buffered.
                if ((startMsgOffset + msgSize) > (.8 * halfBufferSize)) {
                    maxBytes = msgSize - bytesAlreadyRead;
                } else {
                    maxBytes = halfBufferSize - endDataOffset;
                }
                readMoreData(buf, endDataOffset, msgSize - bytesAlreadyRead, maxBytes);
            } else {
                local = readLargeMessage(local, bytesAlreadyRead, msgSize);
            }
        }

        /*
     * Create the stream object for the message; when it was decoded in place, advance the buffer offset
     */
        IIOPInputStream in;
        if (local == null) {
            in = createStreamObject(buf, startMsgOffset, msg);
            // The next message starts right after this one. Any bytes of it that were already read
            // stay between startMsgOffset and endDataOffset.
            startMsgOffset += msgSize;
        } else {
            in = createStreamObject(local, 0, msg);
            // Every buffered byte was copied into local and readLargeMessage never reads past
            // msgSize. Rewinding endDataOffset therefore discards nothing and lets the next read
            // reuse buf from startMsgOffset.
            endDataOffset = startMsgOffset;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:1124");
        return in;
    }

    /**
     * Factory method for creating input streams
     */
    private IIOPInputStream createStreamObject(byte[] buf, int offset, Message msg)
            throws Exception {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:1139");

        IIOPInputStream strm;

        switch (msg.getType()) {
        case 0: // Request
            ((RequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);
            ServerRequestImpl sr = new ServerRequestImpl(this, buf, (RequestMessage) msg, offset);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1154");
            return sr;

        case 1: // Reply
            ClientResponseImpl cr = new ClientResponseImpl(this, buf, (ReplyMessage) msg, offset);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1165");
            return cr;

        case 3: // LocateRequest
            ((LocateRequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);
        case 2: // CancelRequest
        case 4: // LocateReply
        case 5: // CloseConnection
        case 6: // MessageError
        case 7: // Fragment
            strm = new IIOPInputStream(this, buf, msg, offset);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1183");
            return strm;

        default:
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1192");
            throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(msg.getType()),
                    1229125000,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Reads the remainder of a message of msgSize bytes, of which length bytes are already in data,
     * growing the array as the bytes arrive. The returned array is exactly msgSize bytes long.
     *
     * @exception IOException if internal InputStream breaks
     */
    private byte[] readLargeMessage(byte[] data, int length, int msgSize) throws IOException {
        while (length < msgSize) {
            if (length == data.length) {
                // The doubling is done in long so that a large array cannot overflow int. It never
                // exceeds msgSize, so the final array is exactly msgSize bytes.
                byte[] larger = new byte[(int) Math.min((long) data.length * 2, (long) msgSize)];
                System.arraycopy(data, 0, larger, 0, length);
                data = larger;
            }
            int chunk = data.length - length;
            // minBytes equals maxBytes, so this blocks until the whole chunk has arrived and
            // length can be advanced by chunk.
            readMoreData(data, length, chunk, chunk);
            length += chunk;
        }
        return data;
    }

    /**
     * Reads at least minBytes and at most maxBytes into buf at offset.
     *
     * @exception IOException if internal InputStream breaks
     */
    private void readMoreData(byte[] buf, int offset, int minBytes, int maxBytes)
            throws IOException {
        int bytesRead = 0;
        int totalBytesRead = 0;
        int loopCount = 0;
        // Reading stops once at least minBytes have arrived, but a single read may return up to
        // maxBytes. A minBytes of zero or less still performs one read, provided maxBytes is
        // positive.
        while (totalBytesRead < maxBytes) {
            loopCount = 0;
            while (true) {
                try {
                    bytesRead = inputStream.read(buf, offset + totalBytesRead, maxBytes - totalBytesRead);
                    break;
                } catch (SocketException e) {
                    // A SocketException is retried up to five times on each pass of the outer
                    // loop. The counter is reset for every new read, and the sixth consecutive
                    // failure is rethrown.
                    if (loopCount++ < 5) {
                        // Retry the read
                    } else {
                        throw e;
                    }
                }
            }
            // A negative count means the stream has ended; this becomes an IOException, which
            // doReaderWorkOnce turns into purge_calls(1).
            if (bytesRead < 0)
                throw new IOException("bytesRead < 0");

            totalBytesRead += bytesRead;

            if (totalBytesRead >= minBytes)
                break;
        }

        // Any data we have read into our own buffer
        // moves our indexes forward.
        if (buf == this.buf) {
            // The offsets track only the connection's own buffer. For an array supplied by
            // readLargeMessage the caller counts the bytes itself.
            this.endDataOffset += totalBytesRead;
            this.bytesAlreadyRead += totalBytesRead;
        }
    }

    /**
     * Dispatches an incoming message according to its type
     */
    void processInput(IIOPInputStream in) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "processInput:1257");
        // Get details from input stream
        Message msg = (Message) in.getMessage();
        int type = msg.getType();
        Integer reqID = new Integer(msg.getRequestId());

        // The fragment list must be in the table before the worker thread for the first message is
        // started below. getNextFragment throws MARSHAL when it finds no list for the request id.
        // A new list replaces any earlier one for the same id.
        if (type != 7 && (msg.isFragmentToFollow())) {
            // Then at least 1 fragment is following, set
            // fragments hashtable to show this.
            LinkedList fragmentList = new LinkedList();
            fragments.put(reqID, fragmentList);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this,
                    "processInput:1278",
                    "messageType=" + msg.getTypeName());

        switch (type) {
        case 0: // Request
        case 3: // LocateRequest
            WorkUnitImpl runMe = new WorkUnitImpl(server.getRequestHandler(), this, in);
            orb.getThreadPool().startWorkerThread(runMe);
            break;

        case 5: // CloseConnection
            // orderly shutdown by the partner
            purge_calls(2);
            break;

        case 1: // Reply
        case 4: // LocateReply
            OutCallDesc call = (OutCallDesc) out_calls.get(reqID);
            // Only the first Reply or LocateReply for a request completes the waiting call. Later
            // messages with the same id, and those with no registered call, are treated as
            // belonging to a fragmented reply.
            if (call != null && !call.alreadyReceived()) {
                call.setReceived();

                // This notifies the waiting thread
                synchronized (this) {
                    call.complete(in);
                }
            } else // its a fragment
            {
                LinkedList fragmentList = (LinkedList) fragments.get(reqID);
                if (fragmentList != null) {
                    synchronized (fragmentList) {
                        // pass exceptions on to the fragment reader
                        if (type == 1) {
                            ReplyMessage rm = (ReplyMessage) msg;
                            if (rm.getReplyStatus() == 2) { // SYSTEM_EXCEPTION
                                // Exceptions go to the head of the list, so the fragment reader
                                // sees them before any fragments still queued and stops reading.
                                fragmentList.addFirst(rm.getSystemException());
                            } else if (rm.getReplyStatus() == 1) { // USER_EXCEPTION
                                fragmentList.addFirst(rm.getExceptionId());
                            }

                        } else if (type == 4) {
                            LocateReplyMessage rm = (LocateReplyMessage) msg;
                            if (rm.getLocateReplyStatus() == 4) { // LOC_SYSTEM_EXCEPTION
                                fragmentList.addFirst(rm.getSystemException());
                            }
                        }
                        fragmentList.notify();
                    }
                }
            }
            break;
        case 2: // CancelRequest
            LinkedList fragmentList = (LinkedList) fragments.get(reqID);
            if (fragmentList != null) {
                synchronized (fragmentList) {
                    fragmentList.addFirst(CANCEL_REQUEST);
                    fragmentList.notify();
                }
            }
            break;
        case 7: // Fragment
            fragmentList = (LinkedList) fragments.get(reqID);

            if (fragmentList == null) {
                fragmentList = new LinkedList();
                fragments.put(reqID, fragmentList);
            }

            synchronized (fragmentList) {
                fragmentList.add(in);
                // Check for last fragment
                if (!msg.isFragmentToFollow()) {
                    // END_FRAG marks the last fragment. getNextFragment drops the table entry once
                    // only this marker remains.
                    fragmentList.add(END_FRAG);
                }
                fragmentList.notify();
            }
            break;
        default:
            // MessageError and any type not listed above abort the connection and fail all pending
            // calls.
            purge_calls(1);
            break;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "processInput:1391");
    }

    /**
     * Fails all pending invocations and fragment readers, then closes the connection.
     */
    synchronized private void purge_calls(int reason) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,
                    "purge_calls:1409",
                    "reason=" + reason + " connection state is " + state);

        // Only the first purge fails calls and fragment readers. Once the state is ABORT,
        // CLOSE_RECVD or CLOSED, a later purge just ensures the state is CLOSED. CLOSE_SENT, set
        // by cleanUp, still runs the full purge.
        if ((state != ABORT) && (state != CLOSE_RECVD) && (state != CLOSED)) {
            SystemException exceptionToSend;
            CompletionStatus completionStatus;
            int minorCode;

            // A partner close means the requests were not processed, hence COMPLETED_NO. Any other
            // failure may have happened mid-request, hence COMPLETED_MAYBE. The exception text
            // records the state after this change.
            if (reason == 2) {
                // a close was received
                setState(CLOSE_RECVD);

                minorCode = 1229124357;
                completionStatus = CompletionStatus.COMPLETED_NO;
            } else {
                // unexpected communication failure
                setState(ABORT);

                minorCode = 1229124358;
                completionStatus = CompletionStatus.COMPLETED_MAYBE;
            }

            exceptionToSend = new COMM_FAILURE("purge_calls:1452 reason=" + reason + " state=" + state,
                    minorCode,
                    completionStatus);

            // Notify waiting threads of the exception
            Enumeration e = out_calls.elements();

            while (e.hasMoreElements()) {
                OutCallDesc call = (OutCallDesc) e.nextElement();

                call.exception(exceptionToSend);
            }

            // Now clean up any waiting fragments
            e = fragments.elements();

            while (e.hasMoreElements()) {
                LinkedList list = (LinkedList) e.nextElement();
                synchronized (list) {
                    // Each fragment reader is woken with the exception at the head of its list.
                    // The lists stay in the fragments table, but out_calls is emptied.
                    list.addFirst(exceptionToSend);
                    list.notify();
                }
            }

            // invocation table no longer needed
            out_calls.clear();

            // Clean up the transport connection.
            if (transportConnection != null) {
                transportConnection.removeConnection();
                transportConnection = null;
            }
            setState(CLOSED);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1496");
        } else {
            if (state != CLOSED) {
                setState(CLOSED);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1431");
        }
    }

    /**
     * Called by user thread to set streams.
     */
    public void setStreams(InputStream i, OutputStream o, TransportConnection tc) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this,
                    "setStreams:1518",
                    "setting streams into " + this
                    + " TransportConnection's connection parameters are:" + tc.getConnectionParameterString());
        // The streams and transport are stored before the state becomes ESTABLISHED. Threads
        // released from checkEstablished therefore see them.
        inputStream = i;
        outputStream = o;
        transportConnection = tc;
        // Signal that we are established
        setState(ESTABLISHED);
    }

    /**
     * Set connection state to ABORT.
     */
    public void abortConnection() {
        setState(ABORT);
    }

    public void delete() {
        delete(CONN_ABORT);
    }

    /**
     * Removes the transport connection, breaking off communication between client and server
     */
    void delete(int why) {
        if (transportConnection != null) {
            transportConnection.removeConnection();
            transportConnection = null;
        }
    }

    /**
     * Invoke request on this connection (non-oneway calls)
     */
    public IIOPInputStream invoke(IIOPOutputStream out) throws SystemException {
        return (send(out, false));
    }

    /**
     * Sends a message on this connection and waits for the response unless it is oneway.
     *
     * @param out the output stream with the request to send
     * @param oneWay <code>true</code> if the request is oneWay
     * @exception org.omg.CORBA.SystemException if a problem sending this request
     * @return the input stream with the response (null if this is a oneway message)
     */
    public IIOPInputStream send(IIOPOutputStream out, boolean oneWay)
            throws org.omg.CORBA.SystemException {
        OutCallDesc call = null;
        IIOPInputStream in = null;
        newConnection = false;
        Message msg = (Message) out.getMessage();
        int reqID = msg.getRequestId();
        int msgType = msg.getType();
        SystemException e = null;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(8196L, this,
                    "send:1604",
                    "reqID=" + reqID + " type=" + msg.getTypeName());

        try {
            // register request ID
            if (msgType == 7) {
                // a fragment continues an already registered call
                call = (OutCallDesc) out_calls.get(new Integer(reqID));
            } else {
                // The call is registered before any bytes are written. A reply that the reader
                // thread processes before this thread starts waiting is then still matched in
                // processInput. The finally block removes the entry on every path, oneway calls
                // included.
                call = new OutCallDesc();
                out_calls.put(new Integer(reqID), call);
            }

            // Is connection in a state which can do I/O
            checkEstablished();

            // Only one writer at a time on the connection
            synchronized (this) {
                // Writes are serialized on the connection monitor so that the bytes of concurrent
                // messages are never interleaved on outputStream. purge_calls and setState take
                // the same monitor reentrantly.
                transportConnection.preWrite(!oneWay);

                try {
                    out.writeTo(outputStream);

                    out.lastFragSent();

                    outputStream.flush();
                } catch (IOException ioe) {
                    ORBRas.orbTrcLogger.exception(4104L, this,
                            "send:1628",
                            ioe);

                    // FAILING is not one of the states that purge_calls skips. Setting it first
                    // therefore still lets purge_calls fail every outstanding call, including this
                    // one, before the COMM_FAILURE is thrown.
                    setState(FAILING);

                    purge_calls(1);

                    throw new COMM_FAILURE(ioe.toString(),
                            1229124368,
                            CompletionStatus.COMPLETED_NO);
                }
            }

            if (oneWay) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(8196L, this,
                            "send:1642",
                            "reqID=" + reqID + ":one-way");
                return null;
            }

            transportConnection.preReply();
            // timeout in milliseconds, 0 means wait forever
            long t = 0;
            if (msg instanceof LocateRequestMessage) {
                t = orb.getLocateRequestTimeout();
            } else {
                t = orb.getRequestTimeout();
            }

            if (0 == t) {
                while ((in = (IIOPInputStream) call.getStream()) == null && (e = call.getException()) == null) {
                    try {
                        call.waitForResponse();
                    } catch (InterruptedException iex) {
                        // An interrupt ends the wait with NO_RESPONSE only when the ORB allows
                        // user interrupts; otherwise it is traced and the wait resumes.
                        if (orb.getAllowUserInterrupt()) {
                            throw new NO_RESPONSE("Request " + reqID + " interrupted by user", 1229126403, CompletionStatus.COMPLETED_MAYBE);
                        } else {
                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.trace(8208L, this,
                                        "send:1687",
                                        "Request " + reqID + " wait interrupted");
                        }
                    }
                }
            } else {
                // The deadline is fixed once. Each wake-up, whether a notify, a spurious return or
                // an ignored interrupt, only shortens the remaining wait. Example: t = 5000 and a
                // wake-up after 1200 ms leave sleepTime = 3800.
                long startTime = System.currentTimeMillis();
                long endTime = startTime + t;
                long sleepTime = t;
                while ((in = (IIOPInputStream) call.getStream()) == null && (e = call.getException()) == null) {
                    if (sleepTime <= 0) {
                        throw new NO_RESPONSE("Request " + reqID + " timed out", 1229126401, CompletionStatus.COMPLETED_MAYBE);
                    } else {
                        try {
                            call.waitForResponse(sleepTime);
                        } catch (InterruptedException iex) {
                            if (orb.getAllowUserInterrupt()) {
                                throw new NO_RESPONSE("Request " + reqID + " interrupted by user", 1229126403, CompletionStatus.COMPLETED_MAYBE);
                            } else {
                                if (ORBRas.isTrcLogging)
                                    ORBRas.orbTrcLogger.trace(8208L, this,
                                            "send:1726",
                                            "Request " + reqID + " timer interrupted");
                            }
                        }

                        sleepTime = endTime - System.currentTimeMillis();
                    }
                }
            }

            if (e != null) {
                ORBRas.orbTrcLogger.exception(4104L, this,
                        "send:1740",
                        e);

                throw e;
            }
        } finally {
            // Once the request completes or fails it is no longer outstanding
            out_calls.remove(new Integer(reqID));
        }

        // Got a reply
        msg = (Message) in.getMessage();

        // Read the message header when more fragments follow
        if (msg.isFragmentToFollow()) {
            msg.read(in);
            if (in.isFirstFragment()) {
                in.logCommTrace();
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(8196L, this,
                    "send:1763",
                    "reqID=" + reqID + " type=" + msg.getTypeName());
        return in;
    }

    public void sendFragment(IIOPOutputStream out,
                             int requestID,
                             int whichSegment,
                             boolean continuation)
            throws Exception {

        newConnection = false;

        checkEstablished();
        synchronized (this) {
            try {
                // Segment 2 unregisters the call before its bytes are written. Segments 0 and 3
                // either register a new call or reuse the one held by the stream, and fail at once
                // if an exception was already recorded for it.
                if (whichSegment == 2) {
                    out_calls.remove(new Integer(requestID));
                }
                else if (whichSegment == 0 ||
                        whichSegment == 3) {
                    OutCallDesc call;
                    SystemException e;

                    if (!continuation) // register a new call
                    {
                        call = new OutCallDesc();
                        out_calls.put(new Integer(requestID), call);
                        out.setCall(call);
                    } else // call already registered on the stream
                    {
                        call = out.getCall();
                    }

                    e = call.getException();
                    if (e != null) {
                        ORBRas.orbTrcLogger.exception(4104L, this,
                                "sendFragment:1805",
                                e);
                        throw e;
                    }
                }

                transportConnection.preWrite(false);
                out.writeTo(outputStream);
                outputStream.flush();
            } catch (Exception ex) {
                // On any failure the request id is unregistered before the exception is rethrown,
                // so no reply is matched to it afterwards.
                ORBRas.orbTrcLogger.exception(4104L, this,
                        "sendFragment:1817",
                        ex);
                // the invocation has finished
                out_calls.remove(new Integer(requestID));

                throw ex;
            }
        }
    }

    /**
     * Send a reply to the client
     *
     * @param out output stream to send
     * @exception Exception if problem
     */
    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream out) throws Exception {

        checkEstablished();

        synchronized (this) {
            try {
                transportConnection.preWrite(false);
                out.writeTo(outputStream);
                outputStream.flush();
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L, this,
                        "sendReply:1849",
                        ex);

                throw ex;
            }
        }
    }

    /**
     * Waits for and returns the next fragment of the given request.
     *
     * @param reqID the request ID of the fragmented message
     * @param contextID unused
     * @return the input stream of the next fragment
     */
    public CDRInputStream getNextFragment(int reqID, int contextID) {
        long remaining = 0; // msec left to wait
        long endTime = 0;
        LinkedList list = null;
        Object o;

        // Calculate the maximum wait time the first time here
        remaining = fragTimeout;
        // The deadline is computed once on entry. fragTimeout therefore bounds the total wait for
        // this fragment across all wake-ups, and 0 means wait forever.
        endTime = System.currentTimeMillis() + fragTimeout;

        while (true) {
            if (fragments != null && (list == null)) {
                list = (LinkedList) fragments.get(new Integer(reqID));
                if (list == null) {
                    throw new MARSHAL("Request "
                            + reqID
                            + ":read beyond end of data. No fragments available.",
                            1229125825,
                            CompletionStatus.COMPLETED_MAYBE);
                }
            }

            synchronized (list) {
                if ((list == null) || list.isEmpty()) {
                    try {
                        if (fragTimeout == 0) {
                            list.wait();
                        } else {
                            if (remaining <= 0) {
                                // Tidy up and throw exception
                                fragments.remove(new Integer(reqID));

                                throw new NO_RESPONSE("Request "
                                        + reqID
                                        + ":fragment timed out",
                                        1229126402,
                                        CompletionStatus.COMPLETED_NO);
                            }
                            list.wait(remaining);
                        }
                    }

                    catch (InterruptedException e) {
                    }

                    // Recalculate the wait time
                    remaining = endTime - System.currentTimeMillis();

                } else {
                    // object could be either an exception marker or a CDRInputStream
                    o = list.removeFirst();

                    // CANCEL_REQUEST, a system exception or a user exception id ends the
                    // fragmented message. Its table entry is removed so that later calls for the
                    // id fail with MARSHAL.
                    if (o == CANCEL_REQUEST) {
                        fragments.remove(new Integer(reqID));

                        throw new CancelRequestException();
                    } else if (o instanceof SystemException) {
                        fragments.remove(new Integer(reqID));

                        throw (SystemException) o;
                    } else if (o instanceof String) // user exception.
                    {
                        fragments.remove(new Integer(reqID));

                        throw new UNKNOWN((String) o,
                                1229127326,
                                CompletionStatus.COMPLETED_MAYBE);
                    } else // input stream
                    {
                        // May be end of fragments
                        if (list.size() == 1 && (list.getFirst() == END_FRAG)) {
                            // Taking the last stream leaves only END_FRAG, so the entry is removed
                            // here rather than on a further call.
                            fragments.remove(new Integer(reqID));
                        }
                        return (CDRInputStream) o;
                    }
                }
            }
        }
    }

    /**
     * Gets the CodeBase for the specific IOR, caching it per IOR.
     *
     * @param orb the orb
     * @param codeBaseServerIORDelegate the IOR of the CodeBase
     * @return a CodeBase stub for the specified IOR
     */
    private static CodeBase getCodeBase(ORB orb, IOR codeBaseServerIORDelegate) {
        if (codeBaseServerIORDelegate == null) {
            throw new MARSHAL("Can't get codebase for null IOR", 1229125802, CompletionStatus.COMPLETED_NO);
        }

        CodeBase base = (CodeBase) cbs.get(codeBaseServerIORDelegate);

        if (base != null) {
            return base;
        } else {
            base = CodeBaseHelper.narrow(orb.string_to_object(codeBaseServerIORDelegate.stringify()));
            cbs.put(codeBaseServerIORDelegate, base);
            return base;
        }
    }

    /**
     * No longer in use; always throws INTERNAL.
     */
    public String getImplementation(String repositoryId) {
        INTERNAL internal = new INTERNAL("com.ibm.rmi.iiop.Connection.getImplementation no longer in use",
                1229125056,
                CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getImplementation:1960", internal);
        throw internal;
    }

    /**
     * No longer in use; always throws INTERNAL.
     */
    public FullValueDescription getFVD(String repositoryId) {
        INTERNAL internal = new INTERNAL("com.ibm.rmi.iiop.Connection.getFVD no longer in use",
                1229125057,
                CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getFVD:1976", internal);
        throw internal;
    }

    /**
     * No longer in use; always throws INTERNAL.
     */
    public String[] getBases(String repositoryId) {
        INTERNAL internal = new INTERNAL("com.ibm.rmi.iiop.Connection.getBases no longer in use",
                1229125058,
                CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getBases:1991", internal);
        throw internal;
    }

    /**
     * Sends a CloseConnection message to the partner
     */
    private void sendCloseConnection() {
        // CloseConnection uses the GIOP version of the first message received, or 1.0 if none
        // arrived. A failed write is only traced.
        Message msg = new Message(GIOPMajor, GIOPMinor);
        msg.setType(5); // CloseConnection
        IIOPOutputStream out = (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        msg.write(out);
        out.setMessage(msg);
        try {
            transportConnection.preWrite(false);
            out.writeTo(outputStream);
            outputStream.flush();
        } catch (IOException ioe) {
            ORBRas.orbTrcLogger.exception(4104L, this,
                    "sendCloseConnection:2019",
                    ioe);
        }
    }

    /**
     * Determination of whether connection is busy executing requests
     */
    public boolean isBusy() {
        // newConnection stays true until the first send, fragment or dispatched message. A fresh
        // connection therefore counts as busy and is not reclaimed before its first use.
        if (requestCount <= 0 && out_calls.size() <= 0 && !newConnection) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Closes an idle connection and releases its contexts; throws if requests are still outstanding.
     */
    public synchronized void cleanUp() throws Exception {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this,
                    "cleanUp:2056",
                    "cleaning up " + this);

        // The connection is torn down only when nothing is outstanding in either direction;
        // otherwise the caller gets "Connection is busy".
        if ((requestCount <= 0) && (out_calls.size() <= 0)) {
            try {
                // Only a server sends CloseConnection, and it sets CLOSE_SENT afterwards.
                // purge_calls(2) still runs in full from CLOSE_SENT, so waiters and fragment
                // readers are woken.
                if (isServer) {
                    sendCloseConnection();
                    setState(CLOSE_SENT);
                } // Only send close notification if this is a server conn
                transportConnection.removeConnection();
                transportConnection = null;
                purge_calls(2);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this,
                        "cleanUp:2081",
                        e);
            }

            // The codebase reference and all cached contexts are cleared even when the close above
            // failed. Anything built later on this object starts again from the full connection
            // contexts.
            codeBaseServerIOR = null;

            // Ensure that the contexts are not stored when the connection
            // is cleaned up.
            requestContexts = null;
            replyContexts = null;
            connectionContexts = null;
        } else {
            throw new Exception("Connection is busy");
        }
    }

    /**
     * Increments the request count used to manage connection use
     */
    public synchronized void requestBegins() {
        if (pmiServer != null)
            pmiServer.newRequest();
        requestCount++;
    }

    /**
     * Decrements the request count used to manage connection use
     */
    public synchronized void requestEnds() {
        if (pmiServer != null)
            pmiServer.requestCompleted();
        requestCount--;
    }

    /**
     * Returns true if this connection is not in the ESTABLISHED state.
     */
    public boolean isClosed() {
        waitForStateChange(OPENING);
        return (this.state != ESTABLISHED);
    }

    /**
     * Worker thread / work unit implementation
     */
    public void doWork(RequestHandler rh, IIOPInputStream input) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,
                    "doWork:2151",
                    getConnectionString());
        IIOPOutputStream output = null;

        // The message header contains the GIOP message type
        Message msg = (Message) input.getMessage();

        // If the message is fragmented, read the message header first
        int msgType = msg.getType();
        if (msgType == 7 || msg.isFragmentToFollow()) {
            try {
                msg.read(input);

                if (input.isFirstFragment()) {
                    input.logCommTrace();
                }
            } catch (CancelRequestException e) {
                // A cancellation found while reading the header returns before requestBegins, so
                // no requestEnds is owed on this path.
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,
                            "doWork:2174",
                            "REQUEST CANCELLED");

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2181");
                return;
            }
        }

        // From here on every path calls requestEnds exactly once, so that requestCount and the PMI
        // counts stay balanced.
        requestBegins();
        newConnection = false;

        if (isClosed()) {
            requestEnds();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2201");
            return;
        }

        switch (msg.getType()) {
        case 0: // Request
            ServerRequestImpl serverRequest = (ServerRequestImpl) input;

            serverRequest.runInterceptors();

            // A request that needs re-addressing is answered with NEEDS_ADDRESSING_MODE and never
            // reaches the request handler.
            if (((RequestMessage) msg).needsReAddressing()) {
                // Create NEEDS_ADDRESSING_MODE response
                output = (IIOPOutputStream) serverRequest.createNeedsAddressingMode(addressingDisposition);
                break;
            }

            // Method invocation
            try {
                IOR iwdReference = null;
                // Consult the Location Service Daemon (LSD);
                // if a direct path is indicated, a reply
                // with DIRECT_IOR is sent instead of invoking the server.
                if (lsdPlugin != null) {
                    if (lsdPlugin instanceof LSDPlugin_02) {
                        iwdReference = ((LSDPlugin_02) lsdPlugin)
                                .getDirectIOR(((RequestMessage) msg).getObjectKeyObject(),
                                        transportConnection.getRemoteHost(),
                                        transportConnection.getRemotePort());
                    } else {
                        iwdReference = lsdPlugin
                                .getDirectIOR(((RequestMessage) msg).getObjectKeyObject().getBytes(),
                                        transportConnection.getRemoteHost(),
                                        transportConnection.getRemotePort());
                    }
                }
                // When the location service supplies a direct reference, the reply carries it with
                // status 3 and the request handler is not invoked.
                if (iwdReference != null) {
                    // Create a ReplyMessage with a DIRECT_OBJECT status
                    ReplyMessage reply = new ReplyMessage(null,
                            msg.getRequestId(),
                            3,
                            msg.getGIOPMajor(),
                            msg.getGIOPMinor());

                    output = new ServerResponseImpl(serverRequest,
                            reply,
                            iwdReference,
                            true);

                } else // normal processing
                {
                    output = (IIOPOutputStream) rh.process(serverRequest);

                    // a oneway sends no reply
                    if (serverRequest.isOneWay()) {
                        // A oneway request sends no reply, so the count is released and the output
                        // stream closed here.
                        requestEnds();
                        try {
                            output.close();
                        } catch (IOException ioe) {
                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.exception(4104L, this,
                                        "doWork:2275",
                                        ioe);
                        }

                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2285");
                        return;
                    }

                }
            } catch (CancelRequestException cre) {
                // The fragments of the request were cancelled.
                SystemException transient_exception = new TRANSIENT("Request Cancelled",
                        1330446339,
                        CompletionStatus.COMPLETED_NO);

                serverRequest.createDummyExceptionResponse(transient_exception);

                requestEnds();
                try {
                    if (output != null)
                        output.close();
                } catch (IOException ioe) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(4104L, this,
                                "doWork:2309",
                                ioe);
                }
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this,
                            "doWork:2320",
                            "REQUEST CANCELLED");
                return;
            } catch (SystemException se) {
                ORBRas.orbTrcLogger.exception(4104L, this,
                        "doWork:2330",
                        se);
                // return the system exception to the client
                try {
                    output = (IIOPOutputStream) serverRequest.createSystemExceptionResponse(se);
                } catch (Exception ex) {
                    ORBRas.orbTrcLogger.exception(4104L, this,
                            "doWork:2340",
                            ex);
                    requestEnds();
                    try {
                        if (output != null)
                            output.close();
                    } catch (IOException ioe) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.exception(4104L, this,
                                    "doWork:2352",
                                    ioe);
                    }
                    return;
                }
            } catch (ThreadDeath td) {
                // ThreadDeath is rethrown so that the worker thread can actually stop; every other
                // Throwable is returned to the client as UNKNOWN.
                throw td;
            } catch (Throwable t) {
                ORBRas.orbTrcLogger.trace(4104L, this,
                        "doWork:2368",
                        "Caught an unknown Throwable, marshal SystemException back to client",
                        t);

                SystemException se = new UNKNOWN(t.toString(),
                        1229127299,
                        CompletionStatus.COMPLETED_MAYBE);

                try {
                    output = (IIOPOutputStream) serverRequest.createSystemExceptionResponse(se);
                } catch (Exception ex) {
                    ORBRas.orbTrcLogger.exception(4104L, this,
                            "doWork:2387",
                            ex);
                    requestEnds();
                    try {
                        if (output != null)
                            output.close();
                    } catch (IOException ioe) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.exception(4104L, this,
                                    "doWork:2399",
                                    ioe);
                    }
                    return;
                }
            }
            break;
        case 2: // CancelRequest
            requestEnds();

            try {
                output.close();
            }
            catch (IOException ioe) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exception(4104L, this,
                            "doWork:2428",
                            ioe);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2438");

            return;

        case 3: // LocateRequest
            output = doLocateRequestWork(rh, input, msg);
            break;

        default:
            requestEnds();

            try {
                output.close();
            } catch (IOException ioe) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exception(4104L, this,
                            "doWork:2457",
                            ioe);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2467");
            return;
        }
        try {
            // Use connection to send reply to client
            sendReply(output);
            requestEnds();
            output.releaseBuffer();

            // The switch to reduced reply contexts happens only after a reply carrying the initial
            // contexts has been sent successfully to a partner that caches them.
            if (output instanceof ServerResponseImpl &&
                    PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended) &&
                    ((ServerResponseImpl) output).replyHasInitialContexts()) {
                setPostInitialReplyContexts();
            }
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this,
                    "doWork:2494",
                    e);
            requestEnds();
            output.releaseBuffer();
            try {
                output.close();
            } catch (IOException ioe) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exception(4104L, this,
                            "doWork:2507",
                            ioe);
            }
            return;
        }
        try {
            output.close();
        }
        catch (IOException ioe) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exception(4104L, this,
                        "doWork:2523",
                        ioe);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2533");

    }

    /**
     * Compose a reply for a locate request. This reply will be sent back across the socket.
     */
    private IIOPOutputStream doLocateRequestWork(RequestHandler requestHandler,
                                                 IIOPInputStream input, Message msg) {
        IIOPOutputStream output = null;
        LocateRequestMessage request = (LocateRequestMessage) msg;

        int requestId = msg.getRequestId();
        IOR iwdReference = null;
        SystemException iwdSystemException = null;

        LocateReplyMessage reply;

        if (request.needsReAddressing()) {
            // Create LOC_NEEDS_ADDRESSING_MODE response
            reply = new LocateReplyMessage(requestId, 5,
                    msg.getGIOPMajor(), msg.getGIOPMinor());
        }

        else {
            try {
                // Consult the Location Service Daemon (LSD)
                if (lsdPlugin != null) {
                    if (lsdPlugin instanceof LSDPlugin_02) {
                        iwdReference = ((LSDPlugin_02) lsdPlugin)
                                .getDirectIOR(request.getObjectKeyObject(),
                                        transportConnection.getRemoteHost(),
                                        transportConnection.getRemotePort());
                    } else {
                        iwdReference = lsdPlugin
                                .getDirectIOR(request.getObjectKeyObject().getBytes(),
                                        transportConnection.getRemoteHost(),
                                        transportConnection.getRemotePort());
                    }
                }
                if (iwdReference == null) {
                    // No direct path was found, ask the request handler
                    iwdReference = requestHandler.locate(request.getObjectKeyObject());
                }
                if (iwdReference == null) {
                    // OBJECT_HERE
                    reply = new LocateReplyMessage(requestId, 1,
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                } else {
                    // OBJECT_FORWARD
                    reply = new LocateReplyMessage(requestId, 2,
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                }
            } catch (Exception sse) {
                ORBRas.orbTrcLogger.exception(4104L, this,
                        "doLocateRequestWork:2604",
                        sse);

                // A system exception is reported as LOC_SYSTEM_EXCEPTION only from GIOP 1.2 on,
                // where that status exists. Older partners, and any other exception, get
                // UNKNOWN_OBJECT.
                if (sse instanceof SystemException && (!msg.preGIOP12())) {
                    iwdSystemException = (SystemException) sse;
                    // LOC_SYSTEM_EXCEPTION
                    reply = new LocateReplyMessage(requestId, 4,
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                } else {
                    // UNKNOWN_OBJECT
                    reply = new LocateReplyMessage(requestId, 0,
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                }
            }
        }

        output = new IIOPOutputStream(input.getConnection().getORB(), input.getConnection(),
                msg.getGIOPMajor(), msg.getGIOPMinor());

        // Write the message header followed by the body
        reply.write(output);
        output.setMessage(reply);
        // The body matches the status. It holds the exception for LOC_SYSTEM_EXCEPTION, this
        // connection's addressing disposition for re-addressing, and the forward IOR for
        // OBJECT_FORWARD. OBJECT_HERE and UNKNOWN_OBJECT have an empty body.
        if (iwdSystemException != null) {
            Utility.writeSystemException(iwdSystemException, output);
        } else if (request.needsReAddressing()) {
            output.write_short(addressingDisposition);
        } else if (iwdReference != null) {
            iwdReference.write(output);
        }

        return output;
    }

    /**
     * Read a single message and dispatch it
     */
    public void doReaderWorkOnce() throws Exception {
        try {
            IIOPInputStream input = null;
            try {
                input = createInputStream();
            } catch (IOException ioe) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this,
                            "doReaderWorkOnce:2678",
                            "IOException [" + ioe + "]" + " for " + this);
                // A failed read purges the connection and returns normally with nothing to
                // dispatch.
                purge_calls(1);
            }

            if (input != null)
                processInput(input);
        } catch (ThreadDeath td) {
            throw td;
        } catch (java.lang.Error error) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4104L, this,
                        "doReaderWorkOnce:2701",
                        error.toString(),
                        error);

            // Failures of the purge itself are swallowed, so that the original error or exception
            // is the one rethrown.
            try {
                purge_calls(1);
            } catch (Throwable e) {
            }

            throw error;
        } catch (Exception ex) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exception(4104L, this,
                        "doReaderWorkOnce:2718",
                        ex);

            try {
                purge_calls(1);
            } catch (Throwable e) {
            }

            throw ex;
        }
    }

    /**
     * Returns the connection stringified
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append('@');
        buf.append(Integer.toHexString(hashCode()));
        buf.append(" timeStamp=" + timeStamp);
        buf.append(" isServer=" + isServer);
        buf.append(" state=" + state);
        buf.append(" transportConnection=" + transportConnection);
        return buf.toString();
    }

    private void checkEstablished() {
        // Callers block while the connection is OPENING, until setStreams or a purge changes the
        // state. Any state other than ESTABLISHED then fails with TRANSIENT and COMPLETED_NO.
        waitForStateChange(OPENING);
        if (this.state != ESTABLISHED) {
            throw new TRANSIENT("Connection state: " + this.state, 1229124359,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Obtains the transport connection that is associated with this connection. Blocks the current
     * thread until the connection is established.
     *
     * @return the transport connection.
     */
    public TransportConnection getTransportConnection() {
        checkEstablished();
        return this.transportConnection;
    }

    /**
     * Obtains the connection parameter string. Blocks the current thread until the connection is established.
     *
     * @return a stringified version of the connection parameters.
     */
    public String getConnectionParameterString() {
        checkEstablished();
        if (transportConnection != null) {
            return transportConnection.getConnectionParameterString();
        }
        return "";
    }

    /**
     * Obtains the underlying data used by this connection. These are related to the underlying transport.
     *
     * @return the object or objects that the transport uses to communicate with this connection.
     */
    public Object getConnectionData() {
        checkEstablished();
        if (transportConnection != null) {
            return transportConnection.getConnectionData();
        }
        return null;
    }

    /**
     * Constructs a string which can be used to represent this connection. It returns the load time,
     * ORB instance number, and details on the connection parameters.
     *
     * @return a string to represent this connection for tracing purposes.
     */
    private String getConnectionString() {
        if (connectionString == null) {
            // Built on the first call and reused afterwards. getConnectionParameterString blocks
            // until the connection is established.
            connectionString = "P="
                    + ORB.orbLoadTime
                    + ":"
                    + "O="
                    + orb.thisInstanceNumber
                    + ":"
                    + getConnectionParameterString();
        }
        return connectionString;
    }

    static Class classForName(String s) {
        try {
            return (Class.forName(s));
        } catch (ClassNotFoundException e) {
            // A missing class is reported as NoClassDefFoundError, so callers need not handle a
            // checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
