/*
 * Tests RemoteNodeClient on its own, with a no-op data handler and a listener that only counts
 * disconnects. One test starts it with plain settings against a closed port. Another calls
 * onWebSocketConnect twice with a proxy Session and reads the private heartbeatFuture through
 * reflection. A third runs SslEngineConfigurator on engines at SDK levels 20 and 22. tearDown
 * restores SDK_INT and shuts the client down.
 */
package com.syvalio.websocket.client;

import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.syvalio.roomunitapplication.RoomUnitHost;
import com.syvalio.roomunitapplication.e2e.ConnectionListener;

import org.eclipse.jetty.websocket.api.Session;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteNodeClientTest {

    private final int sdk = Build.VERSION.SDK_INT;
    private final AtomicInteger disconnects = new AtomicInteger();
    private final RemoteNodeClient client = new RemoteNodeClient((uuid, data) -> { }, new ConnectionListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
            disconnects.incrementAndGet();
        }

        @Override
        public void onClosed() {
        }
    });

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        client.shutdown();
    }

    /** The settings without any key or trust store: a plain websocket. */
    private void configurePlain(String uri) {
        // Only uri and uuid are given, with no key or trust store entries.
        Hashtable<String, String> settings = new Hashtable<>();
        settings.put("com.syvalio.remote.node.uri", uri);
        settings.put("com.syvalio.remote.node.uuid", RoomUnitHost.APP_UUID);
        client.configure(settings);
    }

    private ScheduledFuture<?> heartbeat() {
        // Reads the private field by name, so a rename in RemoteNodeClient breaks this helper.
        return ReflectionHelpers.getField(client, "heartbeatFuture");
    }

    @Test
    public void withoutSslSettingsStartTriesAPlainConnection() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        configurePlain("ws://127.0.0.1:" + port + "/");

        client.start();

        // Checked straight after start, so the failed connect must have been reported by the time
        // start returns.
        assertTrue(disconnects.get() > 0);
    }

    @Test
    public void oneHeartbeatEveryIntervalInMinutesUntilShutdown() throws Exception {
        configurePlain("wss://127.0.0.1:1/");
        // Methods returning boolean get false and all others get null; a method with another
        // primitive return type would fail to unbox null.
        Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

        // connected, and connected again after the connection dropped
        client.onWebSocketConnect(session);
        ScheduledFuture<?> first = heartbeat();
        client.onWebSocketConnect(session);

        // A second connect cancels the first heartbeat before scheduling a new one.
        assertTrue(first.isCancelled());
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s until the new heartbeat is scheduled with a positive delay.
        while (heartbeat().getDelay(TimeUnit.SECONDS) <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // the default interval is 10 minutes
        assertTrue(heartbeat().getDelay(TimeUnit.MINUTES) >= 9);

        client.shutdown();

        // shutdown cancels the current heartbeat, which ends the schedule.
        assertTrue(heartbeat().isCancelled());
    }

    @Test
    public void fromSdk20To25TlsV12StaysEnabled() throws Exception {
        // Two levels within 20 to 25; SDK_INT is set before each engine is made and customized.
        for (int level : new int[] {20, 22}) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
            SSLEngine engine = SSLContext.getDefault().createSSLEngine();
            engine.setUseClientMode(true);

            new SslEngineConfigurator(client).customize(engine);

            assertTrue(Arrays.asList(engine.getEnabledProtocols()).contains("TLSv1.2"));
        }
    }
}
