/*
 * Drives TLS record processing over caller-supplied ByteBuffers in the style of an SSLEngine. wrap
 * either encrypts application data into one record or hands out handshake and alert records queued
 * in recordLayer, and unwrap parses one record from the source buffers, decrypts it, checks its
 * MAC and dispatches it as change-cipher, alert, handshake or application data. A single integer
 * state (1 to 8) decides which path each call takes, and the Handshaker built by initHandshaker
 * switches the cipher and MAC pairs through updateReadState and updateWriteState. Failures go
 * through handleException and fatalAlert, which keep the first SSLException, send a fatal alert
 * and close both directions. Instance-level synchronization guards state changes, and the separate
 * lock object serializes record output.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * An SSLEngine implementation.
 */
final class SSLEngineImpl extends ProtoSSLEngine implements SSLEngineHandle {


    /**
     * Engine states. Their numeric order matters because the code compares them: unwrapPacket
     * treats any state up to STATE_INITIAL as still handshaking, and sendAlert does nothing from
     * STATE_CLOSED upward. STATE_DATA becomes STATE_DATA_PENDING once application data moves in
     * either direction. A handshake started from either of those states runs in
     * STATE_RENEGOTIATING.
     */
    private static final int STATE_INITIAL = 1;
    private static final int STATE_DATA = 2;
    private static final int STATE_RENEGOTIATING = 3;
    private static final int STATE_DATA_PENDING = 4;
    private static final int STATE_FINISHING = 5;
    private static final int STATE_OUTBOUND_DONE = 6;
    private static final int STATE_INBOUND_DONE = 7;
    private static final int STATE_CLOSED = 8;
    
    /**
     * Largest plaintext that one encryptData call copies into a record, counted across all source
     * buffers together.
     */
    private static final int APPLICATION_BUFFER_SIZE = 16384;
    /**
     * 16384 + 2048 = 18432 bytes, leaving 2048 bytes beyond the largest plaintext chunk. This
     * value sizes recordLayer in init and is what getPacketBufferSize reports to callers.
     */
    private static final int PACKET_BUFFER_SIZE = APPLICATION_BUFFER_SIZE + 2048;


    /**
     * Client-authentication levels handed to ServerHandshaker. setNeedClientAuth and
     * setWantClientAuth each overwrite the single clientAuth field, so the last call wins, and
     * passing false to either one resets it to CLIENT_AUTH_NONE.
     */
    static final byte CLIENT_AUTH_NONE = 0;
    static final byte CLIENT_AUTH_WANT = 1;
    static final byte CLIENT_AUTH_NEED = 2;

    private int state;
    /**
     * sendAlert sets this after writing any alert, fatal ones included, so a later closeInbound or
     * closeOutbound will not queue a second close_notify.
     */
    private boolean closeNotifySent;
    /**
     * Set when a change-cipher record is accepted and cleared by the next handshake record.
     * Application data that arrives while it is set is rejected with SSLProtocolException.
     */
    private boolean changeCipherReceived;
    /**
     * One-way latches that make closeInboundInternal and closeOutboundInternal run their body at
     * most once each. wrap and unwrap consult them to decide whether data can still flow in the
     * done states.
     */
    private boolean inboundDone;
    private boolean outboundDone;
    
    
    /**
     * fatalAlert stores only the first failure, and receiveAlert fills it from a peer's fatal
     * alert before calling fatalAlert. Later fatal paths rethrow this same exception, and isReady
     * wraps it for callers that poll.
     */
    private SSLException failure;  // set once the engine has failed
    
    private byte clientAuth;
    
    /**
     * Copied into every new handshaker by initHandshaker. After a handshake has started, a change
     * waits for the next handshaker.
     */
    private CipherSuiteList cipherSuites;
    private boolean sessionCreation = true;
    /**
     * Defaults to false, so a new engine acts as a client until setUseClientMode(false) is called.
     */
    private boolean serverMode;
   
    /** Peer host and port, if created via constructor with host name. */
    private String peerHost;
    /**
     * Stays -1, and peerHost stays null, when the engine is built with the transport-only
     * constructor.
     */
    private int peerPort = -1;

    /**
     * Monitor shared by writeRecord and encryptData so that MAC, encryption and output of one
     * record are not interleaved with another. It is separate from the instance monitor that the
     * synchronized methods use.
     */
    private Object lock;
    /**
     * Start as NULL_MAC and NULL_CIPHER, so the first handshake records travel unprotected. Each
     * direction is replaced from the handshaker when change-cipher is received (read) or requested
     * (write).
     */
    private RecordMac readState, writeState;
    private RecordCipher readCipher, writeCipher;
    /**
     * Supplies the initially enabled protocols and is passed to every handshaker that is built.
     */
    private EngineContext transport;
    /**
     * Marks a finished handshake whose completion is deferred. The next wrap call that drains
     * recordLayer empty then publishes the session, drops the handshaker, moves to STATE_DATA and
     * reports HS_FINISHED.
     */
    private boolean finishedPending;
    private SessionImpl session;
    /**
     * Set to null once a handshake completes, which is why the setters and getDelegatedTask check
     * it for null.
     */
    private Handshaker handshaker;
    /**
     * Queue of outbound records. writeRecord fills it, and wrap drains it into the caller's
     * destination buffers with drainTo.
     */
    private RecordBuffer recordLayer;
    /**
     * Its inputRecord is the single record object that both unwrap variants reuse for every
     * packet.
     */
    private EngineReader reader;
    /**
     * Its outputRecord collects application data in encryptData, and setEngineMode updates it.
     */
    private EngineWriter writer;
    private ProtocolList protocols;
    /**
     * Passed to the handshaker's record output only for renegotiation handshakes (see
     * initHandshaker), and echoed in alert debug output.
     */
    private EngineMode engineMode = EngineMode.DEFAULT;
    

    SSLEngineImpl(EngineContext transport) {
        init( transport );
    }

    /**
     * Records the peer address for getPeerHost and getPeerPort before init builds the handshaker.
     */
    SSLEngineImpl(EngineContext transport, String host, int port) {
        this.peerHost = host;
        this.peerPort = port;
        init( transport );
    }

    /**
     * Mode can change only in STATE_INITIAL and only before the handshaker has started. Any other
     * state, or a started handshaker, gives IllegalArgumentException.
     */
    public synchronized void setUseClientMode(boolean flag) {
        switch(state) {
        case STATE_INITIAL:
            if (handshaker.started()) {
                throw new IllegalArgumentException(decodeString(""));
            }
            // serverMode is the inverse of the client flag. The handshaker is rebuilt only on a
            // real change, so a call that repeats the current mode keeps the existing handshaker
            // and any settings already pushed into it.
            if (serverMode != (!flag)) {
                serverMode = !flag;
                initHandshaker();
            }
            break;

        default:
            if (Debug.isOn(decodeString(""))) {
                Debug.println(Debug.channel, 
                    decodeString("") + state);
            }
            throw new IllegalArgumentException(decodeString(""));
        }
    }
    
    /**
     * True only during the first handshake. A renegotiation in STATE_RENEGOTIATING reports false.
     */
    public boolean isHandshaking() {
        if (state == STATE_INITIAL) {
            return true;
        }
        return false;
    }

    /**
     * Order matters here: cipher suites, protocols and state must be set before initHandshaker
     * runs, because it reads all three. reader and writer receive this engine before any handshake
     * exists.
     */
    private void init(EngineContext transport) {
        this.transport = transport;

        cipherSuites = CipherSuiteList.getDefault();
        protocols = new ProtocolList(transport.enabledProtocols);
        // Placeholder session until a handshake finishes. fatalAlert calls invalidate on whatever
        // session is current.
        session = SessionImpl.NULL_SESSION;
        state = STATE_INITIAL;
        readCipher = RecordCipher.NULL_CIPHER;
        readState = RecordMac.NULL_MAC;
        writeCipher = RecordCipher.NULL_CIPHER;
        writeState = RecordMac.NULL_MAC;
        
        lock = new Object();
        // Outbound queue sized to one full packet, 18432 bytes.
        recordLayer = new RecordBuffer(getPacketBufferSize());
        reader = new EngineReader(this);
        writer = new EngineWriter(this);
        
        initHandshaker();
    }

    private synchronized int getState() {
        return state;
    }

    /**
     * Returns quietly only while isReady is false, that is, in STATE_INITIAL, STATE_RENEGOTIATING
     * or STATE_DATA_PENDING. In every other state it throws: the wrapped failure if isReady finds
     * one, otherwise a plain IOException.
     */
    public void checkState() throws IOException {
        if (!isReady() && getState() != STATE_CLOSED) {
            return;
        }
        throw new IOException(decodeString(""));
    }

    public void readRecord(InputRecord in) throws IOException {
        // dummy
    }

    public Object getLock() {
        return lock;
    }
    
    private synchronized void setState(int x) {
        state = x;
    }


    /**
     * Adds the MAC before encrypting, then queues the finished record in recordLayer under the
     * record lock. Empty records are not queued at all. sendAlert relies on this to put alerts in
     * front of the caller on the next wrap.
     */
    public void writeRecord(OutputRecord out) throws IOException {
        synchronized (lock) {

            if (!out.isEmpty()) {
                out.addMac(writeState);
                out.encrypt(writeCipher);
                out.writeTo(recordLayer);
                recordLayer.flush();
            }
        }
    }


    /**
     * The three in-progress states answer false even when a failure is recorded. Every other state
     * throws the stored failure if there is one, otherwise answers true.
     */
    public boolean isReady() throws IOException {
        switch(getState()) {
        case STATE_INITIAL:
        case STATE_RENEGOTIATING:
        case STATE_DATA_PENDING:
            return false;
        }
        if (failure != null) {
            IOException ioe = new SSLException(decodeString("") + failure);
            ioe.initCause(failure);
            throw ioe;
        }
        return true;
    }
   

    /**
     * Reads exactly one record from src. It returns BUFFER_UNDERFLOW with src rewound when the
     * record is incomplete, throws an IOException caused by BufferOverflowException when dest
     * cannot hold the plaintext, or dispatches the record by content type. It reports bytes
     * consumed as the total advance of the src positions.
     */
    private ProtoSSLEngineResult unwrapPacket(InputRecord in, 
            ByteBuffer[] src, ByteBuffer[] dest)  throws IOException {
        
        ProtoSSLEngineResult.Status status = null;
        int appProducedBytes = 0;
        int packetReadBytes = 0;
        // Total room across all destination buffers, used by wouldOverflow before decrypting. For
        // example, remaining counts of 100 and 16384 give 16484.
        int absTotalSizeDest = 0; 
        int j;
        for (int i = 0; i < dest.length; i++) {
            absTotalSizeDest += dest[i].remaining();
        }
        InputStream in2;    
        // start positions of the src buffers, used to reset them
        int[] srcStart;
        // Each source buffer's start position is saved so every early exit (underflow or overflow)
        // can rewind src, letting the caller retry with the same bytes after supplying more input
        // or room.
        if (src.length == 1) {
            in2 = new com.ibm.compat.ByteBufferInputStream(src[0]);
            srcStart = new int[1];
            srcStart[0] = src[0].position();
        } else {
            in2 = new com.ibm.compat.ByteBufferArrayInputStream(src);
            srcStart = new int[src.length];
            for (int i=0; i<src.length; i++)
                srcStart[i] = src[i].position();
        }
        
        // a closed engine reads nothing
        if (getState() != STATE_CLOSED) {
            try {
                // The app-data flag left over from the previous record is cleared. Only the
                // application-data branch below sets it again.
                in.setAppDataValid(false);
                in.readFrom(in2, recordLayer);
            } catch (SSLHandshakeException e) {
                // With nothing queued outbound, the handshake failure becomes a fatal alert. If
                // records are already queued, only inbound is closed (without close_notify) and
                // the original exception is rethrown, so wrap can still drain what is queued.
                if (recordLayer.isEmpty()) {
                    fatalAlert(
                            (byte)10, e);
                } else {
                    closeInboundInternal(false);
                    throw e;
                }
            } catch (SSLException e) {
                // An SSLException caused by BufferUnderflowException means the record is not
                // complete yet. The source is rewound and BUFFER_UNDERFLOW is reported with zero
                // counts. Any other SSLException becomes fatal.
                Throwable t = e.getCause();
                if (t != null && t instanceof BufferUnderflowException) { 
                    // BUFFER_UNDERFLOW
                    for (int i=0; i<src.length; i++) 
                        src[i].position(srcStart[i]);
                    return new ProtoSSLEngineResult(
                            ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
                } else {
                    fatalAlert((byte)10, e);
                }
            } catch (EOFException e) {
                // Running out of input is thrown directly without sending an alert. Because states
                // start at 1, only STATE_INITIAL yields SSLHandshakeException. unwrap's catch then
                // routes this exception through handleException.
                SSLException exc;
                if (getState() <= STATE_INITIAL) {
                    exc = new SSLHandshakeException(
                                                    decodeString(""));
                } else {
                   exc = new SSLProtocolException(
                                                    decodeString(""));                
                }
                throw exc;
            }
             
            // Capacity is checked before decrypting, so an undersized destination leaves src
            // rewound and the record untouched. unwrap turns this exception's
            // BufferOverflowException cause into a BUFFER_OVERFLOW result.
            if (in.wouldOverflow(absTotalSizeDest, readState)) {
                //reset
                for (int i=0; i<src.length; i++) 
                    src[i].position(srcStart[i]);
                IOException ioe = new IOException();
                ioe.initCause(new BufferOverflowException());
                
                throw ioe;
            }
                    

            // Decryption comes before MAC checking, the reverse of writeRecord's MAC-then-encrypt
            // order. A padding failure becomes fatal alert 20.
            try {
                in.decrypt(readCipher);
            } catch (BadPaddingException e) {
                fatalAlert((byte)20, 
                        decodeString(""), e);
            }                

            // A MAC failure on a handshake record (type 22) uses alert 40, and on any other record
            // uses 20. fatalAlert ends by throwing, so execution never passes the failed check.
            if (!in.checkMac(readState)) {
                if (in.contentType() == 22 /* handshake */) {
                    fatalAlert((byte)40, 
                            decodeString(""));
                } else {
                fatalAlert((byte)20, 
                    decodeString(""));
                    }
            }

            // State transitions for the record are made under the instance monitor, the same
            // monitor getState and setState use.
            synchronized(this) {
                switch (in.contentType()) {
                case 20:  // CHANGE CIPHER
                    if (state == STATE_INITIAL || state == STATE_RENEGOTIATING) {
                        // Accepted only when the body is exactly one byte of value 1. The read
                        // cipher and MAC switch immediately, and the caller is told to keep
                        // unwrapping.
                        if (in.available() == 1 && in.read() == 1 ) {
                            updateReadState();
                            changeCipherReceived = true;
                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        } else {
                            fatalAlert((byte)10, decodeString("") + state);
                        }                    
                    } else {
                        fatalAlert((byte)10, decodeString("") + state);
                    }
                    break;

                case 21: // ALERT
                    if (Debug.isOn(decodeString(""))) {
                        Debug.println(Debug.channel,
                                decodeString(""));
                    }

                    // Yields CLOSED for a warning-level close_notify and null for other warnings.
                    // Fatal alerts throw from inside receiveAlert.
                    status = receiveAlert(in);
                    break;

                case 22: // HANDSHAKE
                    // A handshake record arriving after application data has flowed begins a
                    // renegotiation with a fresh handshaker.
                    if (state == STATE_DATA_PENDING) {
                        state = STATE_RENEGOTIATING;
                        initHandshaker();
                    }
                    // Any handshake record after change-cipher lifts the block on application data
                    // that changeCipherReceived imposes.
                    changeCipherReceived = false;
                    try {
                        handshaker.processRecord(in);
                    } catch (IOException ioe) {
                        throw ioe; // re-throw
                    }

                    
                    status = handshaker.getHandshakeStatus();
                    // finished, but our own messages are still waiting to be wrapped
                    if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                        if (!recordLayer.isEmpty()) {
                            finishedPending = true;
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        }
                    }
                    // With nothing left to send, the handshake completes now: the session is
                    // published, the handshaker is dropped and the state becomes STATE_DATA.
                    if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                        session = handshaker.getSession();
                        handshaker = null;
                        state = STATE_DATA;
                    }

                    break;

                case 23: // APPDATA
                    // Application data is accepted in STATE_DATA (which moves to
                    // STATE_DATA_PENDING), in STATE_DATA_PENDING, in STATE_RENEGOTIATING and in
                    // both done states. In STATE_INITIAL it raises SSLProtocolException.
                    if (state == STATE_DATA)
                        state = STATE_DATA_PENDING;
                    else if ((state == STATE_DATA_PENDING) || (state == STATE_RENEGOTIATING) || (state == STATE_OUTBOUND_DONE) || (state == STATE_INBOUND_DONE))
                        ;
                    else {
                        throw new SSLProtocolException(decodeString("") +
                                state);
                    }

                    // Application data that arrives between change-cipher and the next handshake
                    // record is rejected.
                    if (changeCipherReceived) {
                        throw new SSLProtocolException(decodeString(""));
                    }
                    in.setAppDataValid(true);
                    // Plaintext length left in the record after decryption and MAC removal.
                    int appDataLength = in.available();
                    if (dest.length == 1) {
                        // Single-destination overflow rewinds only src[0], which is the only
                        // source buffer in this case.
                        if (dest[0].remaining() < appDataLength) {
                            src[0].position(srcStart[0]);
                            IOException ioe = new IOException();
                            ioe.initCause(new BufferOverflowException());

                            throw ioe;
                        } else {
                            int position = dest[0].position();

                            // A heap buffer is filled straight into its backing array at position
                            // plus arrayOffset, which leaves its position unmoved. A direct buffer
                            // goes through a temporary array and put, which advances its position.
                            if (!dest[0].isDirect()) // for byte[]
                                in.read(dest[0].array(),
                                        (position
                                                + dest[0].arrayOffset()), appDataLength);
                            else {
                                byte[] bytes = new byte[in.available()];
                                in.read(bytes, 0, bytes.length);
                                dest[0].put(bytes, 0, bytes.length);
                            }
                            // Tell application the data length
                            dest[0].limit((position + appDataLength));
                            // Both copy paths end with the plaintext as the readable window. For
                            // example, position 10 with 300 bytes of data leaves limit 310 and
                            // position 10.
                            dest[0].position(position);
                            appProducedBytes = appDataLength;
                            status = ProtoSSLEngineResult.Status.OK;
                        }
                    } else {

                        // quick check if data will fit
                        int left = 0;
                        // Sum of the remaining space in all destination buffers, compared with the
                        // plaintext length before anything is copied.
                        for (j=0; j<dest.length; j++)
                            left += dest[j].remaining();
                        if (left < appDataLength) {
                            for (int i=0; i<src.length; i++)
                                src[i].position(srcStart[i]);
                            IOException ioe = new IOException();
                            ioe.initCause(new BufferOverflowException());
                            throw ioe;
                        }
                        
                        // If any destination buffer is direct, the whole record takes the
                        // temporary-array path. Direct copying into backing arrays is used only
                        // when every buffer has one.
                        boolean directBuffer = false;
                        for (j=0; j<dest.length; j++) {
                            directBuffer = dest[j].isDirect();
                            if (directBuffer){
                                break;
                            }    
                        }
                        
                        int destStart[] = new int[dest.length];
                        for(j=0; j<dest.length; j++){
                            destStart[j] = dest[j].position();
                        }
                        
                        int toCopy = appDataLength;
                        if (!directBuffer) {
                            // Fills buffers in order, each up to its remaining space, and sets
                            // each limit to the end of its copied bytes. For example, 500 bytes
                            // into buffers with 300 and 400 remaining gives 300 and 200, and any
                            // later buffer gets limit equal to position, an empty window.
                            for (j=0; j<dest.length; j++) {
                                
                                destStart[j] = dest[j].position();
                                int dl = dest[j].remaining();
                                if (dl > toCopy)
                                    dl = toCopy; 
                                if (toCopy > 0) {
                                    in.read(dest[j].array(), destStart[j] 
                                                    + dest[j].arrayOffset(), dl);
                                    dest[j].limit(destStart[j] + dl);
                                    dest[j].position(destStart[j]);
                                    toCopy -= dl;
                                } else {
                                    dest[j].limit(dest[j].position());
                                }
                            }
                        } else {
                            // Same distribution using put. Each limit becomes the position after
                            // the put, and then the position goes back to its start. Buffers after
                            // the data runs out receive zero bytes and an empty window.
                            byte[] bytes = new byte[in.available()];
                        
                            in.read(bytes, 0, bytes.length);
                            //now copy it
                            int read = 0;
                            for (j=0; j<dest.length; j++) {
                                int amount = dest[j].remaining();
                                destStart[j] = dest[j].position();
                                if (bytes.length-read < amount)
                                    amount = bytes.length - read;
                                dest[j].put(bytes, read, amount);
                                read += amount;
                                dest[j].limit(dest[j].position());
                                dest[j].position(destStart[j]);
                            }
                        }
                        status = ProtoSSLEngineResult.Status.OK;
                        appProducedBytes = appDataLength;
                    }
                    break;

                default:
                    break;
                }
            }
        }

        // Bytes consumed is how far each source buffer advanced, summed over all of them. On a
        // closed engine this is 0.
        for (int i=0; i<src.length; i++) {
            packetReadBytes += src[i].position() - srcStart[i];
        }
        
        // status stays null when the engine is closed or the content type is not one of 20 to 23.
        return new ProtoSSLEngineResult(status, packetReadBytes, appProducedBytes);
    }


    /**
     * Returns the reader object of this engine.
     */
    public EngineReader getReader() {
        return reader;
    }

    /**
     * Creates a new handshaker for the current mode and settings.
     */
    private void initHandshaker() {       
        // Replaces any earlier handshaker. Only the server variant takes the client-auth level.
        // Cipher suites and the session-creation flag are copied in, and engineMode reaches the
        // handshaker's record output only when renegotiating.
        if (serverMode) { 
            handshaker = new ServerHandshaker(this, transport,
                    protocols, clientAuth);
        } else {
            handshaker = new ClientHandshaker(this, transport, protocols);
        }

        handshaker.forEngine = true;
        handshaker.enabledCipherSuites = cipherSuites;

        handshaker.setEnableSessionCreation(sessionCreation);
        if (state == STATE_RENEGOTIATING ) {
            handshaker.recordOutput.record.applyEngineMode(engineMode);
        }
    }

    /**
     *  Resume the handshake (i.e. there is data to transmit)
     */
    private synchronized void resumeHandshake() throws IOException {
        switch(state) { 
           case STATE_RENEGOTIATING:
             return;
           case STATE_INITIAL:
             break;
           case STATE_DATA_PENDING:
             initHandshaker();
             break;
           default:
              throw new SocketException(decodeString(""));
        }
        if (!handshaker.started()) {
            if ((handshaker instanceof ClientHandshaker)) {
                handshaker.kickstart();
            } else if (state != STATE_INITIAL) {
                handshaker.kickstart();
                handshaker.messageOutput.flush();
            }
        }
    }

    /**
     * Sends a non-fatal alert to our peer.
     *
     * @param description One of the Alert values.
     */
    public void sendWarning(byte description) throws IOException {
        // Level 1 is the warning level, the same level closeInbound and closeOutbound use for
        // close_notify.
        sendAlert((byte) 1, description); // warning
    }


    public synchronized void fatalAlert(byte description, String reason) 
    throws SSLException {
        fatalAlert(description, reason, null);
    }

    public synchronized void fatalAlert(byte description, Throwable cause) 
    throws SSLException {
        fatalAlert(description, null, cause);
    }


    /**
     * Terminate communication after a fatal error.
     *
     * @param description Error cause,
     * @param reason Human-readable description of the reason.
     */
    public synchronized void fatalAlert(byte description, String reason, 
            Throwable cause) throws SSLException {
        // The session is invalidated on every call. On the first failure, inbound is closed
        // without close_notify and a level-2 alert is queued, and if queueing fails with nothing
        // pending the engine closes. The cause is kept if it is already an SSLException. Later
        // calls close the engine and rethrow the first failure.
        session.invalidate();
        if (failure == null) {
            closeInboundInternal(false); // Reception not possible anymore
            try {
                sendAlert((byte)2, description);
            } catch (IOException ioe){
                if (recordLayer.isEmpty()) {
                    closeEngine();
                }
            }           
            if (cause instanceof SSLException)
                failure = (SSLException)cause;
            else
                failure = Alerts.createSSLException(description, cause, reason);
        } else 
            closeEngine();
        // Ends by throwing on every path, so callers such as unwrapPacket and receiveAlert do not
        // continue past a fatalAlert call.
        throw failure;
    }

    /**
     * Closes both directions without sending close_notify, then forces STATE_CLOSED. This
     * overrides the done states that the internal close methods set.
     */
    void closeEngine() {
        if (Debug.isOn(decodeString(""))) {
            Debug.println(Debug.channel, decodeString(""));
        }
        closeInboundInternal(false);
        closeOutboundInternal(false);
        state = STATE_CLOSED;
    }

    /** 
     * Sends an alert record with the given level and description.
     */
    private void sendAlert(byte level, byte description) throws IOException {
        
        // Only STATE_CLOSED (8) reaches this bound, so alerts can still be queued from either done
        // state.
        if (state >= STATE_CLOSED) {
            return;
        }
        // Alert records have content type 21 and a two-byte body, level then description.
        OutputRecord out = new OutputRecord(
                        (byte)21 );
        
        boolean logIt = Debug.isOn(decodeString(""));
        if (logIt) {
            Debug.println(Debug.channel, 
                                  currentThreadName() 
                                  + decodeString("") + engineMode 
                                  + decodeString(""));
            if (level == 2) 
                Debug.print(Debug.channel, decodeString(""));
            else if (level == 1)
                Debug.print(Debug.channel, decodeString(""));
            else Debug.print(Debug.channel, decodeString("")
                                                       + (0xff & level) + decodeString(""));
            Debug.println(Debug.channel, decodeString("") + Alerts.description(description));
        }

        out.write(level);
        out.write(description);

        try {
            // The alert is only queued in recordLayer here. The caller receives it through a later
            // wrap.
            writeRecord(out);
        } catch (IOException ioe) {
            if (logIt) {
                Debug.println(Debug.channel, 
                    decodeString("") + ioe);
            }
            throw ioe; // re-throw
        }
        // Set for every alert written, not only close_notify. See the closeNotifySent field.
        closeNotifySent = true;
    }
 
    /**
     * Update the read direction cryptographic state when a CHANGE_CIPHER_SPEC
     * has been received.
     */
    private void updateReadState() throws SSLException {
        // Permitted only while a handshake is in progress. A missing algorithm is rethrown as
        // SSLException with the original cause attached.
        if ((state == STATE_INITIAL || state == STATE_RENEGOTIATING )  ) { 
            try {
                readCipher = handshaker.newReadCipher();
                readState = handshaker.newReadMac();
            } catch (NoSuchAlgorithmException exc) {
                throw 
                (SSLException)new SSLException(
                        decodeString("")).initCause(exc);
            }
        } else {
            throw new SSLProtocolException(decodeString(""));
        }
    }

    /*
     * Update the write direction cryptographic state, upon request
     * from the handshaker after sending a CHANGE_CIPHER_SPEC message.
     */
    public void updateWriteState() throws SSLException {
        // Write-direction counterpart of updateReadState, with the same state rule and the same
        // exception wrapping.
        if ((state == STATE_INITIAL) || (state == STATE_RENEGOTIATING) ) {           
            try {
                writeCipher = handshaker.newWriteCipher();
                writeState = handshaker.newWriteMac();
            } catch (NoSuchAlgorithmException exc) {
                throw (SSLException)new SSLException(
                        decodeString("")).initCause(exc);
            }
        } else {
            throw new SSLProtocolException(decodeString(""));
        }
    }
    
    public synchronized void setEngineMode(EngineMode mode) {
        // Applied to the writer's output record at once. The handshaker picks it up only when
        // initHandshaker runs during a renegotiation.
        engineMode = mode;
        writer.outputRecord.setEngineMode(mode);
    }

    public SSLSession getSession() {
        // NULL_SESSION until the first handshake completes, and then the handshaker's session.
        synchronized(this) {
            return session;
        }
    }

    public synchronized void setNeedClientAuth(boolean flag) {
        // Replaces any earlier want setting. An unstarted server handshaker is updated now, and
        // otherwise the value waits for the next initHandshaker.
        clientAuth = flag ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
        
        if (handshaker != null && 
                (handshaker instanceof ServerHandshaker) 
                    && !handshaker.started()) {
            ((ServerHandshaker)handshaker).setClientAuth(clientAuth);
        }
    }

    public synchronized boolean getNeedClientAuth() {
        // True only for CLIENT_AUTH_NEED, so after setWantClientAuth(true) this returns false.
        return (clientAuth == CLIENT_AUTH_NEED) ? true : false;
    }

    public synchronized void setWantClientAuth(boolean flag) {    
        // Replaces any earlier need setting, with the same propagation rule as setNeedClientAuth.
        clientAuth = flag ? CLIENT_AUTH_WANT: CLIENT_AUTH_NONE;
        
        if (handshaker != null && 
                (handshaker instanceof ServerHandshaker)  
                    && !handshaker.started()) {
            ((ServerHandshaker)handshaker).setClientAuth(clientAuth);
        }
    }

    public synchronized boolean getWantClientAuth() {
        return (clientAuth == CLIENT_AUTH_WANT) ? true : false;
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    public String [] getSupportedCipherSuites() {
        // The supported list is refreshed before each call, so its result can differ between
        // calls.
        CipherSuiteList.refresh();
        return CipherSuiteList.getSupported().toStringArray();
    }

    public synchronized void setEnabledCipherSuites(String [] suites) {
        // Stored in all cases and pushed into the current handshaker only if it exists and has not
        // started.
        cipherSuites = new CipherSuiteList(suites);

        if (handshaker == null || handshaker.started()) {
            // preserve for subsequent handshakes
        } else {
            handshaker.enabledCipherSuites = cipherSuites;
        }
    }

    public synchronized String[] getEnabledCipherSuites() {
        return cipherSuites.toStringArray();
    }

    public String[] getSupportedProtocols() {        
        return ProtocolList.getSupported().toStringArray();
    }

    public synchronized void setEnabledProtocols(String[] suites) {
        // Same rule as the cipher suites: an unstarted handshaker sees the new list immediately,
        // and otherwise it waits for the next one built.
        protocols = new ProtocolList(suites);
        if (handshaker != null) {
            if (!handshaker.started()) {
                handshaker.setEnabledProtocols(protocols);
            }
        }
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.toStringArray();
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * From STATE_DATA or STATE_DATA_PENDING this starts a renegotiation with a fresh handshaker.
     * In STATE_INITIAL and STATE_RENEGOTIATING it does nothing, and the first wrap starts the
     * exchange. The done and closed states throw IllegalStateException.
     */
    public void beginHandshake() {
        switch (state) {
        case STATE_DATA_PENDING:
            state = STATE_RENEGOTIATING;
            initHandshaker();
            break;
        case STATE_CLOSED:
        case STATE_INBOUND_DONE:
        case STATE_OUTBOUND_DONE:
            throw new IllegalStateException(decodeString(""));
        case STATE_DATA:
            state = STATE_RENEGOTIATING;        
            initHandshaker();
            break;
        default:
            break;
        }
    }

    public ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dest) 
    throws SSLException, ReadOnlyBufferException {
        // A null source becomes an empty array, so encryptData then copies nothing.
        ByteBuffer[] src2 = (src == null) ? new ByteBuffer[] {} : new ByteBuffer[] {src};
        if (src != null) {
            // The move from STATE_DATA to STATE_DATA_PENDING happens before dest is validated.
            // Sending data before the first handshake is a protocol error, but an empty source is
            // allowed and drives the handshake.
            if (state == STATE_DATA) {
                state = STATE_DATA_PENDING;
            } else if (state == STATE_INITIAL && src.hasRemaining()) {
                throw new SSLProtocolException(decodeString(""));
            }
        }

        if(dest == null) {
            throw new NullPointerException();
        }

        if (dest.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }

        ProtoSSLEngineResult wrapResult = null;
        int packetLen = 0;
        ProtoSSLEngineResult.Status s = null;

        switch(state) {
        case STATE_INITIAL:
        case STATE_RENEGOTIATING:
            // Only STATE_RENEGOTIATING reaches this point with data, since STATE_INITIAL threw
            // above. The data is encrypted with the current write cipher.
            if (src != null && src.hasRemaining()) {
                try {
                    wrapResult = encryptData(src2, new ByteBuffer[] {dest});
                } catch (BufferOverflowException ioe) {
                        if (Debug.isOn(decodeString(""))) {
                            Debug.print(Debug.channel, 
                            decodeString("") 
                            + ioe.toString());
                            ioe.printStackTrace();
                        }
                        wrapResult = 
                            new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
                }
                break;
            }

            // A call that finds queued records only drains them. New handshake output is produced
            // only by a call that starts with recordLayer empty.
            if (handshaker != null && handshaker.started()) {
                if (!recordLayer.isEmpty()) {
                    // pending handshake output is delivered first
                    try {
                        packetLen = recordLayer.drainTo(dest);
                    } catch (IOException ioe) {
                        if (Debug.isOn(decodeString(""))) {
                            Debug.print(Debug.channel, 
                                decodeString("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(
                                    ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        handleException(ioe);
                    }
                    // Records still queued after the drain (dest too small) mean HS_NEED_WRAP. A
                    // fully drained queue with finishedPending set completes the handshake.
                    // Otherwise the handshaker's status is used, with HS_FINISHED turned into
                    // HS_NEED_UNWRAP and finishedPending set.
                    if (!recordLayer.isEmpty()) {
                        s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else if (finishedPending) {
                        s = ProtoSSLEngineResult.Status.HS_FINISHED;
                        session = handshaker.getSession();
                        handshaker = null;
                        state = STATE_DATA;
                        finishedPending = false;
                    } else {
                        try {
                            s = handshaker.getHandshakeStatus();
                            if (s == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                finishedPending = true;
                                s = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                            }
                        } catch (IOException ioe) {
                            if (Debug.isOn(decodeString(""))) {
                                Debug.print(Debug.channel, 
                                    decodeString("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            handleException(ioe);
                        }
                    }
                    wrapResult = new ProtoSSLEngineResult(s, 0, packetLen);
                    break;
                }
                try {
                    // If produced output is still queued after the handshaker reports HS_FINISHED,
                    // completion is deferred to the wrap call that empties the queue.
                    s = handshaker.produceOutput();
                    packetLen = recordLayer.drainTo(dest);
                    
                    if ((s == ProtoSSLEngineResult.Status.HS_FINISHED ) 
                            && !recordLayer.isEmpty()) {
                        s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        finishedPending = true;
                    }
                } catch (IOException ioe) {
                    if (Debug.isOn(decodeString(""))) {
                        Debug.print(Debug.channel, 
                            decodeString("") + ioe.toString());
                        ioe.printStackTrace();
                    }

                    if (ioe.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(
                                ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    handleException(ioe);
                }

                wrapResult = new ProtoSSLEngineResult(s, 0, packetLen);
            } else {
                // handshake not started yet: start it and deliver its first output
                try {
                    // For a client, resetHandshake rebuilds and kickstarts the handshaker, so the
                    // first flight is drained here. A server in STATE_INITIAL is not kickstarted,
                    // so this returns HS_NEED_UNWRAP with nothing produced.
                    resetHandshake();
                    packetLen = recordLayer.drainTo(dest);
                    wrapResult = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 
                            0, packetLen );
                } catch (IOException e1) {
                    if (Debug.isOn(decodeString(""))) {
                        Debug.print(Debug.channel, decodeString("") + e1.toString());
                        e1.printStackTrace();
                    }
                    if (e1.getCause() instanceof BufferOverflowException) {
                        wrapResult = 
                            new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    } else {
                        handleException(e1);
                    }
                }
            }
            break;

        case STATE_DATA_PENDING:
            try {
                // src2 may be empty here, which produces a record with no plaintext.
                wrapResult = encryptData(src2, new ByteBuffer[] {dest});
            } catch (BufferOverflowException e) {
                wrapResult = 
                    new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            break;

        case STATE_OUTBOUND_DONE:
            // closeInboundInternal enters STATE_OUTBOUND_DONE without setting outboundDone, so
            // data can still be sent after an inbound close. Otherwise control falls into the
            // closing case.
            if ((!outboundDone) && (src != null) && (src.remaining() != 0) )  
                {
                   try {
                       wrapResult = encryptData(src2, new ByteBuffer[] {dest});
                   } catch (BufferOverflowException e1) {
                       if (Debug.isOn(decodeString(""))) {
                           Debug.print(Debug.channel, 
                                   decodeString("") 
                                   + e1.toString());
                           e1.printStackTrace();
                       }
                       wrapResult = 
                           new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                   }
                   break;
            }

            // otherwise go on with the closing handling
        case STATE_INBOUND_DONE:
            // Closing: queued records such as close_notify are drained first. Leftovers mean
            // HS_NEED_WRAP, and an empty queue closes the engine and reports CLOSED.
            if (!recordLayer.isEmpty()) {
                int produced;
                try {
                    produced = recordLayer.drainTo(dest);
                } catch (IOException e) {
                    if (Debug.isOn(decodeString(""))) {
                        Debug.print(Debug.channel, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    // A drain failure while closing closes the engine outright and rethrows as
                    // SSLException.
                    closeEngine();
                    SSLException ssle = new SSLException(e.toString());
                    ssle.initCause(e);
                    throw ssle;

                }
                if (!recordLayer.isEmpty()) { 
                    s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                } else { 
                    closeEngine();
                    s = ProtoSSLEngineResult.Status.CLOSED;
                }
                wrapResult = new ProtoSSLEngineResult(s, 0, produced);
            } else {
                closeEngine();
                wrapResult = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;

        case STATE_CLOSED:
            wrapResult = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;

        default:
            break;
        }
        
        if (Debug.isOn(decodeString(""))) {
            Debug.println(Debug.channel, decodeString("") 
                    + wrapResult.inBytesConsumed()+ decodeString("") 
                    + wrapResult.outBytesProduced() + decodeString("") 
                    + wrapResult.getStatus());
        }
        return wrapResult;
    }




    /**
     * allNull is true when src is null or empty, or when no entry has remaining bytes. Null
     * entries are removed only when some entry carries data.
     */
    public ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dest) 
    throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult wrapResult = null;
        ByteBuffer[] src2 = src;
        int packetLen = 0; 
        boolean allNull = true;
        ProtoSSLEngineResult.Status s = null;
        
        if(src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                if(src[i]!=null && src[i].hasRemaining()) {
                    allNull = false;
                    break;
                }
            }
        }
        
        if (!allNull) {
            // clean null entries from src
            int length = 0;
            for (int i=0; i<src.length; i++) 
                if (src[i] != null)
                    length++;
                
            if (length < src.length) {
                src2 = new ByteBuffer[length];
                int next = 0;
                // Compacts the non-null entries in order. For example, [a, null, b] gives length
                // 2: a goes to slot 0, next drops back for the null, and b lands in slot 1.
                for (int i=0; i<src.length; i++) {
                    if (src[i] != null) {
                        src2[next] = src[i];
                    } else next--;
                    next++;
                }
            }
            
        // Unlike the single-buffer wrap, a source with no data never moves STATE_DATA to
        // STATE_DATA_PENDING. Data during STATE_INITIAL is still a protocol error.
        if (state == STATE_DATA) {
            state = STATE_DATA_PENDING;
        }
        else if (state == STATE_INITIAL) {
            throw new SSLProtocolException(decodeString(""));
            }
        }
        
      // The destination array must be non-empty, and every entry must be non-null and writable.
      // These checks come before any state-dependent work.
      if(dest == null || dest.length == 0) {
            throw new NullPointerException();
        }
      
      for (int i = 0; i < dest.length; i++) {
            if(dest[i] == null) {
                    throw new NullPointerException();
            }

            if (dest[i].isReadOnly()) {
                throw new ReadOnlyBufferException();            
            }
      }
        
         
        switch(state) {
        case STATE_INITIAL:
        case STATE_RENEGOTIATING:
            // With no data to send, the handshake steps match the single-buffer wrap: drain queued
            // records first, then produce output, or start the handshake if it has not started.
            if (allNull) {
                if (handshaker != null && handshaker.started()) {
                    if (!recordLayer.isEmpty()) {
                        // pending handshake output is delivered first
                        try {
                            packetLen = recordLayer.drainTo(dest);
                        } catch (IOException ioe) {
                            if (Debug.isOn(decodeString(""))) {
                                Debug.print(Debug.channel, 
                                    decodeString("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(
                                        ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            }
                            handleException(ioe);
                        }
                        if (!recordLayer.isEmpty()) {
                            s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        } else if (finishedPending) {
                            s = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getSession();
                            handshaker = null;
                            state = STATE_DATA;
                            finishedPending = false;
                        } else {
                            try {
                                s = handshaker.getHandshakeStatus();
                                if (s == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    finishedPending = true;
                                    s = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioe) {
                                if (Debug.isOn(decodeString(""))) {
                                    Debug.print(Debug.channel, 
                                        decodeString("") + ioe.toString());
                                    ioe.printStackTrace();
                                }
                                handleException(ioe);
                            }
                        }
                        wrapResult = new ProtoSSLEngineResult(s, 0, packetLen);
                        break;
                    }
                    try {
                        s = handshaker.produceOutput();
                        packetLen = recordLayer.drainTo(dest);

                        if ((s == ProtoSSLEngineResult.Status.HS_FINISHED ) 
                                && !recordLayer.isEmpty()) {
                            s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                            finishedPending = true;
                        }
                    } catch (IOException ioe) {
                        if (Debug.isOn(decodeString(""))) {
                            Debug.print(Debug.channel, 
                                decodeString("") + ioe.toString());
                            ioe.printStackTrace();
                        }

                        if (ioe.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(
                                    ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        handleException(ioe);
                    }

                    wrapResult = new ProtoSSLEngineResult(s, 0, packetLen);
                } else {
                    // handshake not started yet: start it and deliver its first output
                    try {
                        resetHandshake();
                        packetLen = recordLayer.drainTo(dest);
                        wrapResult = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 
                                0, packetLen );
                    } catch (IOException e1) {
                        if (Debug.isOn(decodeString(""))) {
                            Debug.print(Debug.channel, decodeString("") + e1.toString());
                            e1.printStackTrace();
                        }
                        if (e1.getCause() instanceof BufferOverflowException) {
                            wrapResult = 
                                new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        } else {
                            handleException(e1);
                        }
                    }
                }
            } else {   
                // Data present during a renegotiation is encrypted with the current write cipher.
                try {
                    wrapResult = encryptData(src2, dest);
                } catch (BufferOverflowException e) {
                    if (Debug.isOn(decodeString(""))) {
                        Debug.print(Debug.channel, 
                        decodeString("") 
                        + e.toString());
                        e.printStackTrace();
                    }
                    wrapResult = 
                    new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
                }
            }
            break;

        case STATE_DATA_PENDING:
            // With no data, STATE_DATA_PENDING answers OK with zero counts and does not build an
            // empty record.
            if (!allNull) {
            try {
                wrapResult = encryptData(src2, dest);
            } catch (BufferOverflowException e) {
                if (Debug.isOn(decodeString(""))) {
                    Debug.print(Debug.channel, 
                    decodeString("") 
                    + e.toString());
                    e.printStackTrace();
                }
                wrapResult = 
                new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
            }
            } else
                wrapResult = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);      
            break;

        case STATE_OUTBOUND_DONE:
            // Same closing rule as the single-buffer wrap: data can still go out until
            // outboundDone is set.
            if ((!outboundDone) && !allNull)  
            {
               try {
                   wrapResult = encryptData(src2, dest);
               } catch (BufferOverflowException e1) {
                   if (Debug.isOn(decodeString(""))) {
                       Debug.print(Debug.channel, 
                               decodeString("") 
                               + e1.toString());
                       e1.printStackTrace();
                   }
                   wrapResult = 
                       new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
               }
               break;
            }

            // otherwise go on with the closing handling
        case STATE_INBOUND_DONE:
            // Drains queued closing records, reporting HS_NEED_WRAP while some remain and CLOSED
            // once the engine is closed.
            if (!recordLayer.isEmpty()) {
                int produced;
                try {
                    produced = recordLayer.drainTo(dest);
                } catch (IOException e) {
                    if (Debug.isOn(decodeString(""))) {
                        Debug.print(Debug.channel, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    if (e.getCause() instanceof BufferOverflowException) {
                        new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    closeEngine();
                    SSLException ssle = new SSLException(e.toString());
                    ssle.initCause(e);
                    throw ssle;
                }
                if (!recordLayer.isEmpty()) { 
                    s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                } else { 
                    closeEngine();
                    s = ProtoSSLEngineResult.Status.CLOSED;
                }
                wrapResult = new ProtoSSLEngineResult(s, 0, produced);
            } else { 
                closeEngine();
                wrapResult = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;

        case STATE_CLOSED:
            wrapResult = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;

        default:
            break;
        }
        
        if (Debug.isOn(decodeString(""))) {
            Debug.println(Debug.channel, decodeString("") 
                    + wrapResult.inBytesConsumed()+ decodeString("") 
                    + wrapResult.outBytesProduced() + decodeString("") 
                    + wrapResult.getStatus());
        }
        return wrapResult;
    }

    /**
     * Handles the done and closed states first. It then reports handshake status or
     * BUFFER_UNDERFLOW when there is no input, and otherwise parses one record, turning a
     * BufferOverflowException cause into BUFFER_OVERFLOW.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dest)
                                throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult unwrapResult = null;
        switch(state) {

        case STATE_INBOUND_DONE:
        case STATE_OUTBOUND_DONE:
            // With inbound finished or no input, a non-empty queue means HS_NEED_WRAP so the
            // caller drains it, and an empty queue closes the engine. Otherwise parsing continues
            // below.
            if (inboundDone || src == null || src.remaining() == 0) {
                if (recordLayer.isEmpty()) {
                    closeEngine();
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                } else {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                }
            }
            break;
            
        case STATE_CLOSED:
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);

        }

        if ((src == null) || (src.remaining() == 0)) {
            // Only the first handshake answers an empty input with a status: HS_NEED_WRAP if
            // records are queued, otherwise the handshaker's own status. All other states report
            // BUFFER_UNDERFLOW.
            if (state == STATE_INITIAL) {
                if (recordLayer.isEmpty()) {
                    try {
                        return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(), 0, 0);
                    } catch (IOException e1) {
                        if (Debug.isOn(decodeString(""))) {
                            Debug.print(Debug.channel, decodeString("") +e1.toString());
                            e1.printStackTrace();
                        }
                        // handleException ends by throwing on every path, so no catch here falls
                        // through with a null result.
                        handleException(e1);
                    }
                } else {

                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                }
            } else {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            }
        }

        if (dest != null) {
            if (dest.isReadOnly()) {
                throw new ReadOnlyBufferException();
            }
        }

        try {
            if (Debug.isOn(decodeString(""))) {
                Debug.println(Debug.channel, 
                        decodeString(""));
            }
            // The single buffers are wrapped in one-element arrays so one parser serves both
            // unwrap variants.
            unwrapResult = unwrapPacket(reader.inputRecord, 
                                            new ByteBuffer[] {src}, 
                                            new ByteBuffer[] {dest});
        } catch (IOException e1) {
            if (Debug.isOn(decodeString(""))) {
                Debug.print(Debug.channel, 
                    decodeString("") + e1.toString());
                e1.printStackTrace();
            }
            // Only an overflow cause becomes a status. Every other failure goes to
            // handleException, which may send a fatal alert.
            Throwable t = e1.getCause();
            if (t != null) {
                if (t instanceof BufferOverflowException) {
                    return new ProtoSSLEngineResult(
                                        ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                } else {
                    handleException(e1);
                }
            } else {
                handleException(e1);
            }
        }
        
        if (Debug.isOn(decodeString(""))) {
            Debug.println(Debug.channel, decodeString("") 
                    + unwrapResult.inBytesConsumed()+ decodeString("") 
                    + unwrapResult.outBytesProduced() + decodeString("") 
                    + unwrapResult.getStatus());
        }
        return unwrapResult;
    }

    
    /**
     * Same flow as the single-buffer unwrap, after null source entries are removed.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dest)
                                throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult unwrapResult = null;
        ByteBuffer[] src2 = src;
        boolean allNull = false;
        
        if(src == null || src.length == 0) {
            allNull = true;
        } else {
            // allNull ends true only if no entry has data. For example, [empty, data] sets it true
            // at index 0 and then false with a break at index 1.
            for (int i=0; i<src.length; i++) {
                if (src[i] != null && src[i].remaining() != 0) { 
                    allNull = false;
                    break;
                } else
                    allNull = true;
            }                
        }
        
        if (!allNull) {
            // clean null entries from src
            int length = 0;
            for (int i=0; i<src.length; i++) 
                if (src[i] != null)
                    length++;
                
            if (length < src.length) {
                src2 = new ByteBuffer[length];
                int next = 0;
                for (int i=0; i<src.length; i++) {
                    if (src[i] != null) {
                        src2[next] = src[i];
                    } else next--;
                    next++;
                }
            }
        }

        switch(state) {

        case STATE_INBOUND_DONE:
        case STATE_OUTBOUND_DONE:
            // Same closing rule as the single-buffer unwrap: with inbound done or no data, either
            // report CLOSED or ask the caller to drain queued records.
            if (inboundDone || allNull) {
                if (recordLayer.isEmpty()) {
                    closeEngine();
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                } else {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                }
            }
            break;
            
        case STATE_CLOSED:
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);

        }

        if (allNull) {
            // Without data, STATE_INITIAL reports handshake status or HS_NEED_WRAP. Every other
            // state reports BUFFER_UNDERFLOW.
            if (state == STATE_INITIAL) {
                if (recordLayer.isEmpty()) {
                    try {
                        return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(), 0, 0);
                    } catch (IOException ioe) {
                        if (Debug.isOn(decodeString(""))) {
                            Debug.print(Debug.channel, 
                            decodeString("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        handleException(ioe);
                    }
                } else {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                }
            } else {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            }
        }

        if (dest != null) {
            // Every destination must be writable before the record is parsed.
            for (int i = 0; i < dest.length; i++) {
                if (dest[i].isReadOnly()) {
                    throw new ReadOnlyBufferException();
                }
            }
        }

        try {
                if (Debug.isOn(decodeString(""))) {
                    Debug.println(Debug.channel, decodeString(""));
                }
                // The compacted array src2 is parsed, so the consumed count covers only non-null
                // buffers.
                unwrapResult = unwrapPacket(reader.inputRecord, src2, dest);
            } catch (IOException e1) {
                if (Debug.isOn(decodeString(""))) {
                    Debug.print(Debug.channel, decodeString("") + e1.toString());
                    e1.printStackTrace();
                }
                if (e1.getCause() instanceof BufferOverflowException) {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                handleException(e1);
            }

        if (Debug.isOn(decodeString(""))) {
            Debug.println(Debug.channel,
                    decodeString("") 
                    + unwrapResult.inBytesConsumed()+ decodeString("") 
                    + unwrapResult.outBytesProduced() + decodeString("") 
                    + unwrapResult.getStatus());
        }
        return unwrapResult;
    }

        

    public Runnable getDelegatedTask() {
        // Once a handshake completes the handshaker is null and no task is offered.
        if (handshaker != null) {
            return handshaker.getDelegatedTask();
        }
        return null;
    }
    
    
    /**
     * Builds a fresh handshaker. A client is always kickstarted. A server is kickstarted and its
     * message output flushed only outside STATE_INITIAL, so on the first handshake it produces
     * nothing until a record arrives.
     */
    private void resetHandshake() throws IOException {
        initHandshaker();
        if ((handshaker instanceof ClientHandshaker)) {
            handshaker.kickstart();
        } else if (state != STATE_INITIAL) {
            handshaker.kickstart();
            handshaker.messageOutput.flush();
        }
    }

    public String getPeerHost() {
       return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public boolean isInboundDone() {
        return inboundDone;
    }

    public boolean isOutboundDone() {
        // True only once the engine is closed, and that call also latches outboundDone. Closing
        // outbound alone leaves this false until wrap drains the queue and closes the engine.
        if (state == STATE_CLOSED) {
            outboundDone = true;
            return true;
        }
        return false;
    }

    public void closeOutbound() {
        // Queues close_notify unless an alert has already gone out. The caller must keep wrapping
        // to deliver it.
        closeOutboundInternal(true);
    }

    private void closeOutboundInternal(boolean doTransportClose) {
        if(outboundDone) {
            return;
        } else {
            // Closing during the first handshake goes to STATE_INBOUND_DONE, and closing later
            // goes to STATE_OUTBOUND_DONE. A failure to queue close_notify is ignored, so the
            // close still takes effect.
            if (state == STATE_INITIAL) {
                state = STATE_INBOUND_DONE;
            } else {
                state = STATE_OUTBOUND_DONE;
            }
            outboundDone = true;
            if (doTransportClose & !closeNotifySent) {
                try {
                    sendAlert((byte)1, (byte)0);  // warning, close_notify
                } catch (IOException ioe) {
                    /* Don't care */
                }
            }
        }
    }
    
    public void closeInbound() {
        closeInboundInternal(true);
    }
    
    private void closeInboundInternal(boolean doTransportClose) {
        if(inboundDone) {
            return;
        } else {
            // Uses the same state mapping as closeOutboundInternal, so closing inbound after the
            // handshake leaves the state at STATE_OUTBOUND_DONE with outboundDone still false.
            if (state == STATE_INITIAL) {
                state = STATE_INBOUND_DONE;
            } else {
                state = STATE_OUTBOUND_DONE;
            }
            inboundDone = true;
            if(doTransportClose & !closeNotifySent) {
                try {
                    sendAlert((byte)1, (byte)0);
                } catch (IOException ioe) {
                    /*Don't care*/
                } 
            }
        }
    }

    
    public synchronized void setEnableSessionCreation(boolean flag) {
        // Stored for future handshakers and pushed into the current one only if it has not
        // started.
        sessionCreation = flag;

        if (handshaker != null)
            if (!handshaker.started())
                handshaker.setEnableSessionCreation(sessionCreation);
    }   
    
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreation;
    }
    
    public int getPacketBufferSize() {
        return PACKET_BUFFER_SIZE;
    }

    public int getApplicationBufferSize() {
      return APPLICATION_BUFFER_SIZE;
    }

    private ProtoSSLEngineResult.Status receiveAlert(InputRecord in) 
    throws IOException {
        ProtoSSLEngineResult.Status sts = null;
        // The alert body is read as two single bytes, level then description. A description of -1
        // after the byte cast is treated as a short message and answered with alert 47.
        byte level = (byte)in.read();
        byte description = (byte)in.read();
        if (description == -1) { // check for short message
            fatalAlert((byte)47, decodeString(""));
        }

        boolean logIt = Debug.isOn(decodeString(""));
        if (logIt) {
            Debug.print(Debug.channel, currentThreadName());
            Debug.print(Debug.channel, 
                         decodeString("") + engineMode + decodeString(""));
            if (level == 2) 
                Debug.print(Debug.channel, decodeString(""));
            else if (level == 1)
                Debug.print(Debug.channel, decodeString(""));
            else Debug.print(Debug.channel, decodeString("")
                                                     + (0xff & level) + decodeString(""));
            Debug.println(Debug.channel, Alerts.description(description)
                                                );
        }

        // A warning-level close_notify during the first handshake is fatal (alert 10). Later it
        // closes the engine and yields CLOSED. Other warnings go to the handshaker when one
        // exists.
        if (level == 1 /* warning */) {
            if (description == 0 /* close_notify */) { 
                if (state == STATE_INITIAL) {
                    fatalAlert((byte)10, decodeString(""));
                } else {
                    closeEngine();
                    sts = ProtoSSLEngineResult.Status.CLOSED;
                }
            } else {
                if (handshaker != null)
                    handshaker.handleWarning(description);
            }
        } else {
            // Any level other than 1 is handled as fatal. failure is filled first, so fatalAlert
            // takes its already-failed branch: it closes the engine and rethrows without sending
            // an alert back.
            String reason = decodeString("") + Alerts.description(description);
            if (failure == null) {
                failure = Alerts.createSSLException(description, reason);
            }
            fatalAlert((byte)10, reason);
        }
                
        return sts;
    }

    public void setOption(boolean x) throws IOException {
    }

    public String getHost() {
        return getPeerHost();
    }


    public int getPort() {
        return getPeerPort();
    }


    public int getLocalPort() {
        // Always -1.
        return -1;
    }


    public void close() {
        closeEngine();
    }

    public String getHostAddress() {
        // Resolves peerHost through InetAddress and returns null when the name cannot be resolved.
        String ipaddress;
        try {
            InetAddress myaddr = 
                InetAddress.getByName(getHost());
            ipaddress = myaddr.getHostAddress();
        } catch (UnknownHostException ex) {
            ipaddress = null;
        }
        return ipaddress;
    }


    public void handleException(Exception e) throws SSLException {

        // In the done and closed states, an exception is wrapped and rethrown without an alert.
        if (state == STATE_OUTBOUND_DONE || state == STATE_INBOUND_DONE || state == STATE_CLOSED) {
            SSLException ssle = new SSLException(e.toString());
            ssle.initCause(e);
            throw ssle;
        }

        // An SSLException is passed to fatalAlert with description 10 and becomes the stored
        // failure. Another IOException also gets alert 10, but the SSLException that fatalAlert
        // throws is caught and rewrapped around the original message.
        boolean ise = e instanceof SSLException;
        if (!ise) {
            if (e instanceof IOException) {
                try {
                    fatalAlert((byte)10, e);
                } catch (IOException ioe) {
                    SSLException ssle = new SSLException(e.toString());
                    ssle.initCause(ioe);
                    throw ssle;
                }
            }
        }
        // Non-IO exceptions, such as RuntimeExceptions passed from encryptData, get description
        // 80. This call throws, so handleException never returns normally.
        fatalAlert(ise ? (byte)10 : 80, e);
    }


    /**
     * Encrypts application data from the given buffers into the output buffers,
     * at most one application buffer size per call.
     *
     * @param data
     * @param out
     * @return the engine result
     */
    private ProtoSSLEngineResult encryptData (ByteBuffer[] data, 
                    ByteBuffer[] out) throws SSLException {

        // Builds one record of at most 16384 plaintext bytes from the data buffers. It checks that
        // MAC and padding fit the combined output space, adds the MAC, encrypts, and writes across
        // the output buffers. bytesProcessed and bytesWritten become the consumed and produced
        // counts.
        int bytesProcessed = 0;
        int bytesWritten = 0;

        // the initial buffer position because we might have to reset them
        // in case of a thrown exception
        int[] buffOrigPos = new int[data.length];
        // Saved positions let a failure rewind every data buffer to where the caller left it.
        for (int i=0; i<data.length; i++)
            buffOrigPos[i] = data[i].position();

        int free = 0;
        for (int i=0; i<out.length; i++) {
            free += out[i].remaining(); 
        }

        try {

            // only one writer allowed
            synchronized (lock) {

                // copy user data to the output record
                for (int i=0; i<data.length; i++) {
                    // Caps the running total at the application buffer size. For example, two
                    // buffers of 10000 bytes give 10000 and then 6384, leaving 3616 bytes in the
                    // second buffer for the next call.
                    int len = Math.min(data[i].remaining(), APPLICATION_BUFFER_SIZE - bytesProcessed);
                    bytesProcessed += len;
                    
                    // A heap buffer is read from its backing array, so its position is advanced by
                    // hand. Other buffers are copied with get, which advances the position itself.
                    if (data[i].hasArray()) {
                        writer.outputRecord.write(data[i].array(), data[i].position() + data[i].arrayOffset(), len);
                        data[i].position(data[i].position() + len);
                    } else {
                        byte[] b1 = new byte[len];
                        data[i].get(b1, 0, b1.length);
                        writer.outputRecord.write(b1);
                    }
                }
                // The overflow check covers the finished record size after MAC and cipher are
                // applied. The record is reset so the copied plaintext is discarded before the
                // throw.
                if (writer.outputRecord.wouldOverflow(free, writeState, writeCipher)) {
                    writer.outputRecord.reset();
                    throw new BufferOverflowException();
                } else {
                    writer.outputRecord.addMac(writeState);
                    writer.outputRecord.encrypt(writeCipher);
                    bytesWritten = writer.outputRecord.writeTo(out);
                }
            } // endsync

        } catch (IOException ioe) {
            handleException(ioe);
            // and reset current buffer position to the original value
            for (int i=0; i<data.length; i++) {
                data[i].position(buffOrigPos[i]);
            }
        } catch (RuntimeException e) {
            // Reached by the overflow thrown above: data positions are rewound and BUFFER_OVERFLOW
            // is returned, so the callers' own BufferOverflowException handlers are not reached
            // from this path.
            for (int i=0; i<data.length; i++) {
                data[i].position(buffOrigPos[i]);
            }
            if (e instanceof BufferOverflowException)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,0,0);
            handleException(e);
        }

        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, bytesProcessed, bytesWritten);
    }

    
    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString (String s) {
        // Transforms each character in place by XOR with one of five fixed values chosen by its
        // index modulo 5, then builds a new String from the changed array.
        char[] chars = s.toCharArray();
        int cnt = chars.length;
        int i = 0;
        // The change flag sequences the loop: each pass through the inner loop transforms one
        // character and sets change, and the outer check returns once the index reaches the
        // length.
        int change = cnt > 1 ? 1 : 0;
        while (true) {
            if (change != 0) {
                if (i >= cnt) 
                    return new String(chars);
                change = 0;
                continue;
            }
            char[] temp_chars = chars;
            int temp_i = i;
            for (;;) {
                char temp_a = temp_chars[temp_i];
                int temp_j = 0;
                switch (i%5) {
                    case 0: temp_j = 50; break;
                    case 1: temp_j = 2; break;
                    case 2: temp_j = 100; break;
                    case 3: temp_j = 60; break;
                    default: temp_j = 64;
                }
                temp_chars[temp_i] = (char) (temp_a ^ temp_j);
                i++;
                if (cnt != 0) {
                    change = 1;
                    break;
                }
                temp_chars = chars;
                temp_i = cnt;
            }
        }
    }

}
