/*
 * Holds at most one TLS session at a time, tied to a connection UUID, and routes raw bytes between
 * the transport and that session. configure loads the key store, trust store, allowed issuer names
 * and handshake timeout from a Dictionary, and it must succeed before any session is created.
 * start then runs the two queue loops on the worker pool. sendData inspects each incoming record
 * to decide whether to drop it, reset or recreate the session, or pass the bytes on, while
 * deliverData hands outgoing plaintext to the session. When a session is dropped, the registered
 * SessionObserver list is told.
 */
package com.syvalio.remote.node.tls;

import com.syvalio.canip.listener.TlsSessionException;
import com.syvalio.canip.session.AsyncSender;
import com.syvalio.canip.session.Sender;
import com.syvalio.tls.session.SessionObserver;
import com.syvalio.tls.session.SessionRegistry;
import com.syvalio.tls.session.TaskDispatcher;
import com.syvalio.tls.session.TlsSession;
import com.syvalio.roomunitapplication.widget.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsSessionManager implements TaskDispatcher, SessionRegistry {
    /**
     * configure never changes cipher suites or protocols, so these defaults are what every session
     * gets.
     */
    private static final String[] DEFAULT_CIPHER_SUITES = { "TLS_RSA_WITH_AES_128_CBC_SHA" };
    private static final String[] DEFAULT_PROTOCOLS = { "TLSv1.1" };

    /**
     * Set only at the end of a successful configure and read only through isConfigured.
     */
    private boolean configured;

    private String keyStorePath;
    private String keyStorePassword;
    private String keyPassword;

    private String trustStorePath;
    private String trustStorePassword;

    /**
     * Issuer common names that SubjectTrustManager accepts, compared as exact strings.
     */
    List allowedIssuers;

    private String[] cipherSuites; // enabled cipher suites for tls
    private String[] protocols; // enabled protocols for tls
    /**
     * Defaults to 60 and is replaced by configure; it is turned into milliseconds and compared
     * against the session's idle time.
     */
    private Integer handshakeTimeoutSeconds;

    private KeyManagerFactory keyManagerFactory;
    private TrustManagerFactory trustManagerFactory;

    /**
     * The single current session: createSession replaces it and clearSession sets it to null.
     */
    private TlsSession session;
    private List sessionListeners; // observers notified about session changes

    private Sender messageHandler;
    private AsyncSender sender;

    // Task processing
    BlockingQueue sendQueue;
    /**
     * enqueueRead fills sendQueue and enqueueWrite fills receiveQueue.
     */
    BlockingQueue receiveQueue;
    Executor sendExecutor;
    Executor receiveExecutor;
    /**
     * While running, the two loops each hold one of the three threads for good.
     */
    private ExecutorService workerPool;
    boolean running;
    /**
     * Both loops only run once start submits them to workerPool; until then, queued tasks wait.
     */
    private Runnable sendLoop; // This runnable is bound to the sendQueue
    private Runnable receiveLoop; // This runnable is bound to the receiveQueue

    public TlsSessionManager() {
        configured = false;
        cipherSuites = DEFAULT_CIPHER_SUITES;
        protocols = DEFAULT_PROTOCOLS;
        handshakeTimeoutSeconds = 60;
        // Copy-on-write lets addListener run while a notification is iterating.
        sessionListeners = new CopyOnWriteArrayList();

        sendQueue = new LinkedBlockingQueue();
        receiveQueue = new LinkedBlockingQueue();
        // Each queue is drained into its own single-thread executor, so one queue's tasks run one
        // at a time in arrival order.
        sendExecutor = Executors.newSingleThreadExecutor();
        receiveExecutor = Executors.newSingleThreadExecutor();

        workerPool = Executors.newFixedThreadPool(3);
        running = true;
        sendLoop = new SendTaskLoop(this);
        receiveLoop = new ReceiveTaskLoop(this);
    }

    /**
     * A missing key raises a checked Exception through sneakyThrow, so callers get it without a
     * throws clause; a non-String value fails the cast with ClassCastException.
     */
    private String getConfigValue(Dictionary config, String key) {
        String value = (String) config.get(key);
        if (value == null) {
            throw sneakyThrow(new Exception("Missing TLS configuration"));
        }

        return value;
    }

    /**
     * The delimiter is a regular expression and spaces are kept, so "a, b" split on "," gives "a"
     * and " b".
     */
    private String[] getConfigList(Dictionary config, String key,
            String delimiter) {
        String value = getConfigValue(config, key);
        String values[] = value.split(delimiter);
        return values;
    }

    /**
     * Builds a fresh SSLContext from the first key manager and a SubjectTrustManager bound to this
     * UUID, replaces the current session and starts the handshake. Both factories are null until
     * configure succeeds. Any Exception, checked or not, comes back wrapped in
     * TlsSessionException.
     */
    private synchronized void createSession(UUID sessionId, boolean isServer)
            throws TlsSessionException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[] {
                this.keyManagerFactory.getKeyManagers()[0] },
                new TrustManager[] { new SubjectTrustManager(this,
                    (X509TrustManager) this.trustManagerFactory
                        .getTrustManagers()[0], sessionId) },
                null);

            Logger.info("Create new TLS Session for connection with UUID: "
                    + sessionId + ", client=" + isServer
                    + ", enabled protocols: " + Arrays.toString(protocols)
                    + ", enabled cipher suites: " + Arrays.toString(cipherSuites));
            // The old session is replaced here without any observer being told; callers that need
            // a close event call clearSession first.
            session = new TlsSession(sslContext, cipherSuites, protocols,
                sessionId, isServer, this, sender, messageHandler);
            // sendData hands the peer's answer to the session under its lock, so this first step
            // of the handshake takes that lock too.
            synchronized (session) {
                session.doHandshake();
            }
        }
        catch (NoSuchAlgorithmException nsaException) {
            throw new TlsSessionException(nsaException);
        }
        catch (KeyManagementException kmException) {
            throw new TlsSessionException(kmException);
        }
        catch (SSLException sslException) {
            throw new TlsSessionException(sslException);
        }
        catch (Exception e) {
            throw new TlsSessionException(e);
        }
    }

    /*
     * Is true when not finished handshake
     */
    private boolean isHandshaking() {
        // Example with the default 60 s: an unfinished session idle for 59999 ms counts, and one
        // idle for 60000 ms does not. Unlike isSessionHandshaking, it ignores the UUID and takes
        // no lock.
        return session != null && !session.isHandshakeComplete()
                && session.getIdleTime() < TimeUnit.SECONDS
                    .toMillis(handshakeTimeoutSeconds);
    }

    private boolean hasSession(UUID sessionId) {
        // Matches on UUID only, whatever the handshake state.
        return session != null && sessionId.equals(session.getSessionId());
    }

    private void notifySessionOpened(UUID sessionId) {
        // Each observer gets the UUID through onSessionError; getSession and onSessionFailed use
        // this after dropping a session.
        for (Object sessionListener : sessionListeners) {
            SessionObserver observer = (SessionObserver) sessionListener;
            observer.onSessionError(sessionId);
        }
    }

    private void notifySessionClosed(UUID sessionId) {
        // Observers get onSessionClosed in registration order.
        for (Object sessionListener : sessionListeners) {
            SessionObserver observer = (SessionObserver) sessionListener;
            observer.onSessionClosed(sessionId);
        }
    }

    /**
     * Returns the TLS session for the given connection. A new session is
     * created when there is none, when the current one belongs to another
     * connection and is not handshaking, or when its handshake has timed out.
     *
     * @throws TlsSessionException if a new session cannot be created
     */
    public synchronized TlsSession getSession(UUID uuid, boolean isClient)
            throws TlsSessionException {
        // If another UUID's session is still handshaking within the timeout, it is left in place
        // and returned as it is.
        if (session == null
                || (!session.getSessionId().equals(uuid)
                        && !isHandshaking())) {
            createSession(uuid, isClient);
        }

        // Skip long handshake and start a new session
        if (!session.isHandshakeComplete() && session.getIdleTime() > TimeUnit.SECONDS
            .toMillis(handshakeTimeoutSeconds)) {
            Logger.info(
                "TLS session has not finished the handshake and handshake start is over one minute ago. This most likely means the handshake has failed, thus we should create a new session.");
            if (clearSession(uuid)) {
                notifySessionOpened(uuid);
            }
            createSession(uuid, isClient);
        }
        return session;
    }

    /**
     * Start all non static threads used in the TlsSessionManager.
     */
    public void start() {
        // Without this call, queued tasks are never executed.
        running = true;
        workerPool.execute(sendLoop);
        workerPool.execute(receiveLoop);
    }

    @Override
    public void setTransport(AsyncSender transport) {
        // Each TlsSession created afterwards gets this transport, and sendData uses it to send the
        // empty reset message.
        sender = transport;
    }

    @Override
    public void addSession(Sender sender) {
        // Only the latest handler is kept, and each TlsSession created afterwards receives it.
        messageHandler = sender;
    }

    public void addListener(SessionObserver observer) {
        sessionListeners.add(observer);
    }

    @Override
    public void enqueueRead(Runnable runnable) {
        // Read tasks go to sendQueue, so SendTaskLoop runs them.
        sendQueue.add(runnable);
    }

    public void configure(Dictionary config) {
        // Every key is required. The first missing one throws through sneakyThrow, and the fields
        // already read stay set. A non-numeric timeout throws NumberFormatException.
        if (config == null) {
            throw sneakyThrow(new Exception("Missing configuration"));
        }

        keyStorePath = getConfigValue(config,
            "com.syvalio.remote.node.keystore");

        keyStorePassword = getConfigValue(config,
            "com.syvalio.remote.node.keystore.password");

        keyPassword = getConfigValue(config,
            "com.syvalio.remote.node.keystore.key.password");

        trustStorePath = getConfigValue(config,
            "com.syvalio.remote.node.truststore");
        trustStorePassword = getConfigValue(config,
            "com.syvalio.remote.node.truststore.password");

        // Arrays.asList returns a fixed-size list.
        allowedIssuers = Arrays
            .asList(getConfigList(config,
                "com.syvalio.remote.node.allowed.issuer", ","));

        handshakeTimeoutSeconds = Integer
            .valueOf(getConfigValue(config,
                "com.syvalio.remote.node.handshake.timeout.seconds"));

        try {
            keyManagerFactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Get private key
            keyStore.load(new FileInputStream(keyStorePath),
                keyStorePassword.toCharArray());
            // keyPassword unlocks the private key entries and is separate from the store password.
            keyManagerFactory.init(keyStore, keyPassword.toCharArray());

            trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trustStore = KeyStore
                .getInstance(KeyStore.getDefaultType());
            trustStore.load(new FileInputStream(trustStorePath),
                trustStorePassword.toCharArray());
            trustManagerFactory.init(trustStore);

            configured = true;
        }
        catch (NoSuchAlgorithmException | CertificateException | IOException
                | KeyStoreException | UnrecoverableKeyException e) {
            // Store loading or factory init failures are rethrown through sneakyThrow, and
            // configured stays false.
            throw sneakyThrow(new Exception("Could not create SSL context", e));
        }
    }

    @Override
    public void onSessionFailed(UUID uuid) {
        // clearSession drops whatever session is current, whatever UUID it holds; observers are
        // then told through onSessionError.
        if (clearSession(uuid)) {
            notifySessionOpened(uuid);
        }
    }

    @Override
    public void deliverData(UUID sessionId, byte[] decryptedMessage)
            throws TlsSessionException {
        // If getSession must create a session, it passes true, the same flag sendData uses when it
        // recreates one.
        TlsSession tlsSession = getSession(sessionId, true);
        try {
            Logger.verbose(String.format("Send to TLS data=%s",
                Arrays.toString(decryptedMessage)));
            tlsSession.send(ByteBuffer.wrap(decryptedMessage));
        }
        catch (Exception e) {
            throw new TlsSessionException(e);
        }
    }

    @Override
    public void enqueueWrite(Runnable runnable) {
        // Write tasks go to receiveQueue, so ReceiveTaskLoop runs them.
        receiveQueue.add(runnable);
    }

    /*
     * Handling of coming in encrypted bytes.
     */
    @Override
    public void sendData(UUID uuid, byte[] encryptedBytes)
            throws TlsSessionException {
        // An empty array is the reset signal, the same one sent below for unknown sessions. The
        // session is cleared only if no handshake is open.
        if (encryptedBytes.length == 0) {
            Logger.info("Received reconnect (empty) message, removing session for \""
                    + uuid + "\" Is handshaking? " + isHandshaking());
            if (session != null) {
                synchronized (session) {
                    // Rechecks under the lock, because clearSession on another thread may have set
                    // the field to null after the outer test.
                    if (session != null && (!isHandshaking() && clearSession(uuid))) {
                        Logger.info("Removing session");
                        notifySessionClosed(uuid);
                    }
                }
            }
        }
        // a hello request is a plain handshake record of 4 bytes, which an encrypted one never is
        else if (encryptedBytes.length > 5 && encryptedBytes[0] == 22 && encryptedBytes[3] == 0
                && encryptedBytes[4] == 4 && encryptedBytes[5] == 0) {
            // Byte 0 is content type 22 (handshake), bytes 3 and 4 give record length 4, and byte
            // 5 is message type 0. While a handshake is open the message is dropped; otherwise a
            // new session replaces the old one.
            if (session != null) {
                synchronized (session) {
                    if (isHandshaking()) {
                        Logger.info(
                            "Received request hello message, ignoring because we are still handshaking");
                        return;
                    }
                }
            }
            Logger.info(
                "Received request hello message, remove TLS session and start a new session.");
            // createSession would replace the session anyway; clearing first is what produces the
            // onSessionClosed event.
            if (clearSession(uuid)) {
                notifySessionClosed(uuid);
            }
            createSession(uuid, true);
        }
        else {
            boolean removeSession = false;
            // A handshake record whose byte 5 is 1 is a ClientHello, and it clears an idle
            // session. With session then null, the receive block below is skipped and observers
            // get onSessionClosed at the end.
            if (encryptedBytes.length > 5 && encryptedBytes[0] == 22 && (encryptedBytes[5] == 1)
                    && !isHandshaking()) {
                Logger.info("Received handshake hello message, removing session for \""
                        + uuid
                        + "\" and create a new session to handle the handshake");
                removeSession = clearSession(uuid);
            }

            // Received application data while the app is handshaking
            if (encryptedBytes[0] == 23 && isSessionHandshaking(uuid)) {
                Logger.info(String.format(
                    "Received application data while handshaking, ignoring message, RU-UUID=%s",
                    uuid));
                return;
            }
            // For a UUID with no current session, the peer is sent the empty reset message and the
            // bytes are dropped. The return in finally also discards any runtime exception from
            // the send.
            if (encryptedBytes[0] == 23 && !hasSession(uuid)) {
                try {
                    Logger.info(String.format(
                        "Received application data for session that is not known, resetting session on the RU RU-UUID=%s",
                        uuid));
                    sender.send(uuid, new byte[0]);
                }
                catch (IOException e) {
                    Logger.info(String.format(
                        "Unable to send message to reset session on RU after receiving application data for unknown session. RU-UUID=%s",
                        uuid));
                }
                finally {
                    return;
                }
            }

            if (session != null) {
                synchronized (session) {
                    // Only bytes for the current session's UUID reach receive; bytes for any other
                    // UUID are dropped without notice.
                    if (session != null && uuid.equals(session.getSessionId())) {
                        try {
                            session.receive(ByteBuffer.wrap(encryptedBytes));
                        }
                        catch (Exception e) {
                            throw new TlsSessionException(e);
                        }
                    }
                }
            }

            if (removeSession) {
                notifySessionClosed(uuid);
            }
        }
    }

    public boolean isConfigured() {
        return this.configured;
    }

    /**
     * Check if the current session is still handshaking and its handshake has
     * not timed out.
     */
    public synchronized boolean isSessionHandshaking(UUID uuid) {
        // Same test as isHandshaking plus a UUID match, made under the manager's lock.
        return session != null && uuid.equals(session.getSessionId()) && !session.isHandshakeComplete()
                && session.getIdleTime() < TimeUnit.SECONDS
                    .toMillis(handshakeTimeoutSeconds);

    }

    /**
     * Remove the current session.
     * 
     * @return <code>true</code> if there was a session to remove.
     */
    public boolean clearSession(UUID uuid) {
        // A local copy makes the null test and the lock use the same object. The uuid argument is
        // never compared, so any current session is removed.
        TlsSession current = session;
        if (current == null) {
            return false;
        }
        synchronized (current) {
            session = null;
            return true;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
