/*
 * Websocket client that links this node to a remote node and carries addressed binary messages
 * both ways. Callers first call configure with a settings dictionary (URI, node UUID, intervals
 * and optional key and trust stores), then start, which builds the Jetty client, with TLS when
 * both stores were configured, and calls connect. Outgoing data goes through send, which prefixes
 * the receiver's UUID and this node's UUID. Incoming frames arrive in onWebSocketBinary, lose that
 * 32-byte header and are handed to the Sender given at construction. Connect, close and error
 * callbacks keep the connecting flag and the heartbeat schedule in step and report to the
 * ConnectionListener.
 */
package com.syvalio.websocket.client;

import android.util.Base64;

import com.syvalio.canip.session.AsyncSender;
import com.syvalio.canip.session.Sender;
import com.syvalio.roomunitapplication.e2e.ConnectionListener;
import com.syvalio.roomunitapplication.widget.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class RemoteNodeClient extends WebSocketAdapter implements AsyncSender {
    /**
     * Cipher suites SslEngineConfigurator enables below SDK level 20; the modern list adds one
     * ECDHE suite and is used for levels 20 to 25.
     */
    static final String[] LEGACY_CIPHER_SUITES = new String[] {
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"
    };
    static final String[] MODERN_CIPHER_SUITES = new String[] {
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"
    };
    static final String[] TLS_V1_PROTOCOLS = new String[] {"TLSv1"}; // TLS for old android versions.
    /**
     * Used for SDK levels 20 and 21; levels 22 to 25 get the next list, which drops TLSv1.
     */
    static final String[] TLS_V1_TO_V1_2_PROTOCOLS = new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"};
    static final String[] TLS_V1_1_AND_V1_2_PROTOCOLS = new String[] {"TLSv1.1", "TLSv1.2"};

    /**
     * Created by start; while it is null, connect refuses to dial.
     */
    private org.eclipse.jetty.websocket.client.WebSocketClient client;
    private org.eclipse.jetty.websocket.client.ClientUpgradeRequest upgradeRequest;

    private UUID nodeUuid;
    private URI nodeUri;

    private ScheduledExecutorService connectionExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledExecutorService heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Periodic HeartbeatTask run for the current connection; it is replaced on each connect and
     * cancelled by shutdown.
     */
    private ScheduledFuture heartbeatFuture;
    private int connectDelaySeconds = 5;
    /**
     * Zero until configure sets it (default 10); onWebSocketConnect uses it as the heartbeat
     * period, and scheduleAtFixedRate rejects a period of zero or less.
     */
    private int heartbeatIntervalMinutes;
    /**
     * Set while an attempt is in progress so connect does not start a second one; cleared on
     * success, failure, close and error.
     */
    private boolean connecting = false;

    private String keyStorePassword;
    private String keyPassword;
    private String keyStorePath;
    private String trustStorePassword;
    private String trustStorePath;

    /**
     * Certificate stored in the key store under the node UUID as alias; null when SSL is not
     * configured or that alias is absent.
     */
    private Certificate certificate;
    private boolean sslEnabled = false;
    /**
     * Non-null only after configure found all five store settings; start then builds a TLS client
     * from it.
     */
    private org.eclipse.jetty.util.ssl.SslContextFactory sslFactory;

    /**
     * Volatile because onWebSocketBinary reads it on a websocket thread.
     */
    private volatile Sender messageReceiver;
    private final ConnectionListener connectionCallbacks;
    /**
     * connect does not dial while this is true.
     */
    private boolean stopped = false;

    public RemoteNodeClient(Sender messageReceiver, ConnectionListener connectionCallbacks) {
        this.messageReceiver = messageReceiver;
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * Missing, null or non-numeric values fall back to defaultValue: getStringSetting returns
     * null, parseInt throws and the exception is swallowed. Example: "abc" with default 5 gives 5.
     */
    private int getIntSetting(Dictionary settings, String key, int defaultValue) {
        int value = defaultValue;
        try {
            value = Integer.parseInt(getStringSetting(settings, key, null));
        } catch (Exception e) {
            // Ignore
        }
        return value;
    }

    private String getStringSetting(Dictionary settings, String key, String defaultValue) {
        // The cast throws ClassCastException when the stored value is not a String.
        String value = (String)settings.get(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * A missing key or unparsable text throws a checked Exception, which SneakyThrows lets escape
     * without a throws clause, so configure stops at that point.
     */
    @SneakyThrows
    private URI getUriSetting(Dictionary settings, String key) {
        URI uri;

        String uriData = getStringSetting(settings, key, null);

        if (uriData != null) {
            try {
                uri = new URI(uriData);
            } catch (URISyntaxException e) {
                throw new Exception("incorrect format", e);
            }

        } else {
            throw new Exception("incomplete configuration");
        }
        return uri;
    }

    private Runnable createHeartbeatTask(final Session session) {
        return new HeartbeatTask(this, session);
    }

    /**
     * Same contract as getUriSetting: absent or malformed UUID text aborts configuration with an
     * undeclared checked Exception.
     */
    @SneakyThrows
    private UUID getUuidSetting(Dictionary settings, String key) {
        UUID uuid;
        String uuidData = getStringSetting(settings, key, null);

        if (uuidData != null) {
            try {
                uuid = UUID.fromString(uuidData);
            } catch (IllegalArgumentException e) {
                throw new Exception("incorrect format", e);
            }

        } else {
            throw new Exception("incomplete configuration");
        }

        return uuid;
    }

    /**
     * Builds the SslEngineConfigurator and fills it with the store paths and passwords, then loads
     * both stores itself to build an SSLContext that it installs on the factory. nodeUuid must
     * already be set, since the node's certificate is looked up under that alias; configure reads
     * the UUID before calling this.
     */
    private org.eclipse.jetty.util.ssl.SslContextFactory createSslFactory() throws
            IOException,
            KeyManagementException,
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableKeyException,
            CertificateException {
        org.eclipse.jetty.util.ssl.SslContextFactory sslFactory = new SslEngineConfigurator(this);

        sslFactory.setKeyStorePath(keyStorePath);
        sslFactory.setKeyStorePassword(keyStorePassword);
        sslFactory.setKeyManagerPassword(keyPassword);

        sslFactory.setTrustStorePath(trustStorePath);
        sslFactory.setTrustStorePassword(trustStorePassword);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        keyStore.load(new FileInputStream(keyStorePath), keyStorePassword.toCharArray());
        keyManagerFactory.init(keyStore, keyPassword.toCharArray());

        certificate = keyStore.getCertificate(nodeUuid.toString());

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

        trustStore.load(new FileInputStream(trustStorePath), trustStorePassword.toCharArray());
        trustManagerFactory.init(trustStore);

        // Set up the SSLContext with the key managers and a TrustManager.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the SSLContext use its default source of randomness.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        sslFactory.setSslContext(sslContext);

        return sslFactory;
    }

    /**
     * Must follow configure, because it needs nodeUri and, for TLS, the prepared sslFactory, which
     * is started before it is handed to the client. Failures while building or starting the client
     * are rethrown wrapped with the target URI.
     */
    @SneakyThrows
    public void start() {
        Logger.info("Starting.");

        try {
            if (sslFactory != null) {
                sslFactory.start();
                client = new org.eclipse.jetty.websocket.client.WebSocketClient(sslFactory);
            } else {
                client = new org.eclipse.jetty.websocket.client.WebSocketClient();
            }

            client.start();

            String certificateData = certificate != null ? Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT) : null;

            upgradeRequest = new org.eclipse.jetty.websocket.client.ClientUpgradeRequest();

            upgradeRequest.setRequestURI(nodeUri);

            // connect reports its own failures through the listener rather than throwing.
            connect();
        } catch (Exception e) {
            throw new Exception("Could not start client for URL: " + nodeUri, e);
        }
    }

    /**
     * Clearing connecting lets a later connect call start a new attempt.
     */
    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        Logger.error(String.format("Connection closed with statuscode: %d, reason: %s, ", statusCode, reason));
        super.onWebSocketClose(statusCode, reason);
        connectionCallbacks.onDisconnected();
        connecting = false;
    }

    /**
     * connecting is cleared before the listener runs, so a reconnect started from onDisconnected
     * is not refused by the in-progress check.
     */
    @Override
    public void onWebSocketError(Throwable cause) {
        Logger.error("Something went wrong in the websocket. This is probably a good reason to reconnect.", cause);
        super.onWebSocketError(cause);
        connecting = false;
        connectionCallbacks.onDisconnected();
    }

    /**
     * A null dictionary leaves everything unchanged. URI and UUID are required; the connect delay
     * and heartbeat interval default to 5 and 10 when absent or not numbers. TLS is set up only
     * when all five key and trust store settings are present; otherwise sslFactory stays null and
     * start uses a plain client.
     */
    @SneakyThrows
    public void configure(Dictionary configuration) {
        if (configuration != null) {
            this.nodeUri = getUriSetting(configuration, "com.syvalio.remote.node.uri");
            // Must be read before createSslFactory, which looks up the certificate by this UUID.
            this.nodeUuid = getUuidSetting(configuration, "com.syvalio.remote.node.uuid");
            this.connectDelaySeconds = getIntSetting(configuration, "com.syvalio.remote.node.connect.delay", 5);
            this.heartbeatIntervalMinutes = getIntSetting(configuration, "com.syvalio.remote.node.heartbeat.interval.minutes", 10);

            this.keyStorePath = getStringSetting(configuration, "com.syvalio.remote.node.keystore", null);
            this.keyStorePassword = getStringSetting(configuration, "com.syvalio.remote.node.keystore.password", null);
            this.keyPassword = getStringSetting(configuration, "com.syvalio.remote.node.keystore.key.password", null);

            this.trustStorePath = getStringSetting(configuration, "com.syvalio.remote.node.truststore", null);
            this.trustStorePassword = getStringSetting(configuration, "com.syvalio.remote.node.truststore.password", null);

            String type = "SSL";

            if (keyStorePath != null && keyStorePassword != null && keyPassword != null && trustStorePath != null && trustStorePassword != null) {
                try {
                    this.sslFactory = createSslFactory();
                    this.sslEnabled = true;
                } catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
                    throw new Exception("cannot setup " + type + " context", e);
                }
            }
        }
    }

    /**
     * Blocks until the frame is written. Frame layout: 16 bytes receiver UUID, then 16 bytes own
     * UUID, each written as most then least significant long in big-endian order, then the
     * payload; a 100-byte payload gives a 132-byte frame.
     */
    @Override
    public void send(UUID receiver, byte[] data) throws IOException {
        // copyOfRange pads with zeros when data is shorter than 15 bytes, so the log line always
        // shows 15 values.
        Logger.verbose(String.format("Outgoing message to:%s message:%s", receiver.toString(), Arrays.toString(Arrays.copyOfRange(data, 0, 15))));

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boas);
        dos.writeLong(receiver.getMostSignificantBits());
        dos.writeLong(receiver.getLeastSignificantBits());
        dos.writeLong(nodeUuid.getMostSignificantBits());
        dos.writeLong(nodeUuid.getLeastSignificantBits());
        dos.write(data);

        Session session = getSession();

        if(session == null)
            throw new IOException("WebsocketAdapter session cannot be null");

        RemoteEndpoint remote = session.getRemote();

        if(remote == null)
            throw new IOException("WebsocketAdapter session's remote cannot be null");

        Future future = remote.sendBytesByFuture(ByteBuffer.wrap(boas.toByteArray()));

        try {
            // Interruption restores the thread's interrupt flag and returns normally. An execution
            // failure is unwrapped so callers see the original RuntimeException or IOException,
            // and any other cause is wrapped in an IOException.
            future.get();
        } catch (InterruptedException e) {
            Logger.logThrowable(e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException ee) {
            Logger.logThrowable(ee);
            Throwable cause = ee.getCause();

            if(cause instanceof RuntimeException)
                throw (RuntimeException)cause;

            if(cause instanceof IOException)
                throw (IOException) cause;

            throw new IOException("Exception caused by sendByFuture", cause);
        }
    }

    /**
     * Starts a heartbeat at once and then every heartbeatIntervalMinutes minutes.
     */
    @Override
    public void onWebSocketConnect(Session session) {
        super.onWebSocketConnect(session);
        Logger.info("Scheduling heartbeat signal.");
        // one heartbeat at a time: the one of an earlier connection ends
        if (heartbeatFuture != null) {
            // false lets a heartbeat that is already running finish its send.
            heartbeatFuture.cancel(false);
        }
        heartbeatFuture = heartbeatExecutor.scheduleAtFixedRate(createHeartbeatTask(session), 0, heartbeatIntervalMinutes, TimeUnit.MINUTES);
        connecting = false;
    }

    /**
     * Expects the layout written by send: it skips the 16-byte receiver UUID, reads the sender
     * UUID and passes on length minus 32 bytes, so a 132-byte frame yields a 100-byte message.
     * Frames shorter than 32 bytes give a negative array size; that error and any other is logged
     * and the frame is dropped.
     */
    @Override
    public void onWebSocketBinary(byte[] data, int offset, int length) {
        super.onWebSocketBinary(data, offset, length);

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // skip receiver UUID bytes.
            dis.skipBytes(16);
            Long msb = dis.readLong();
            Long lsb = dis.readLong();

            byte[] message = new byte[length - 32];
            dis.read(message);

            UUID sender = new UUID(msb, lsb);
            Logger.verbose(String.format("Incoming message from:%s message:%s", sender.toString(), Arrays.toString(Arrays.copyOfRange(message, 0, 15))));

            // Delivery runs on the websocket thread that received the frame.
            messageReceiver.send(sender, message);
        } catch (Exception e) {
            Logger.error("Failed to receive message", e);
        }
    }

    /**
     * Synchronized and guarded by the connecting flag, so an open session or an attempt in
     * progress makes the call do nothing. It waits at most 5 seconds for the upgrade. On success
     * the listener's onConnected runs and the idle timeout is set to 5 minutes (300000 ms); a
     * timeout calls onClosed; any other failure clears connecting and calls onDisconnected.
     */
    public synchronized void connect() {
        if(!isConnected() && !connecting) {
            try {
                if (client != null && upgradeRequest != null && !stopped) { // Make sure everything has been set up for a successful connection.
                    Future connectFuture = client.connect(this, nodeUri, upgradeRequest);
                    connecting = true;
                    Session session = (Session) connectFuture.get(5, TimeUnit.SECONDS); // Always have a valid session before starting additional work.

                    if (session == null) {
                        // Invalid session received.
                        connecting = false;
                        Logger.info("Connect failed, session is null");
                    } else {
                        Logger.info("Connection succeeded!");
                        connectionCallbacks.onConnected();
                        session.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
                    }
                } else {
                    Logger.error("Failed to connect: client or request not initialised.");
                }
            } catch (TimeoutException e) {
                connectionCallbacks.onClosed();
                Logger.info(String.format("Websocket upgrade has timed out"), e);
            } catch (Exception e) {
                Logger.info(String.format("Failed to connect to: %s retrying", nodeUri), e);
                connecting = false;
                connectionCallbacks.onDisconnected();
            }
        }
    }

    /**
     * Closes the connection executor to new tasks, cancels the heartbeat without interrupting a
     * running send and closes the session if it is open.
     */
    public void shutdown() {
        connectionExecutor.shutdown();
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(false);
        }
        if (isConnected()) {
            getSession().close();
        }
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }
}
