/*
 * Does the Android system's part for the app's Robolectric tests: it resets the app's process-wide
 * singletons by reflection, records every "Broadcast_Action" local broadcast, writes the settings
 * the app reads, and runs the services the app starts. A test creates the host first, stores
 * settings, starts services, and then calls serve or serveUntil, which idle the main looper and
 * hand each queued start to one kept controller per class. Results come back through the recorded
 * broadcasts, which connectionReported and replies read, and stop tears the services and
 * singletons down again.
 */
package com.syvalio.roomunitapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syvalio.canip.factory.impl.DefaultMessageFactory;
import com.syvalio.canip.listener.impl.MessageDispatcher;
import com.syvalio.canip.message.Message;
import com.syvalio.roomunitapplication.connection.RoomUnitManager;
import com.syvalio.roomunitapplication.e2e.WebSocketManager;
import com.syvalio.roomunitapplication.scheduling.ScheduleManager;
import com.syvalio.stub.StandIns;
import com.syvalio.websocket.client.RemoteNodeClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper that does the host's part: the stand-ins, the settings the web UI would store, the
 * services the system would start, and the main looper.
 */
public final class RoomUnitHost {

    public static final String APP_UUID = "6a1c5f7e-1d2b-4c3a-9e8f-0a1b2c3d4e5f";
    public static final String DEVICE_UUID = StandIns.DEVICE_UUID;
    /**
     * Resolved against the working directory when the class loads.
     */
    public static final String KEYS = new File("stubs/keys").getAbsolutePath();

    /** The local broadcasts "Broadcast_Action" seen so far. */
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final Context context;
    /**
     * One controller per service class, kept across serve calls so that later starts reach the
     * same instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /** How often each service was started. */
    public final Map<Class<?>, Integer> starts = new HashMap<>();

    public RoomUnitHost(Context context) throws Exception {
        this.context = context;
        // Singletons are reset before the receiver is registered: resetSingletons drops the
        // LocalBroadcastManager instance, so registering first would tie the receiver to an
        // instance the app no longer uses.
        resetSingletons();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("Broadcast_Action"));
    }

    public static StandIns startStandIns() throws Exception {
        // Callers take the actual address from uri() on the result.
        return StandIns.start(0, KEYS, UUID.fromString(DEVICE_UUID));
    }

    /** The TLS session manager's settings for the app's keys. */
    public static Hashtable<String, String> tlsSettings(String handshakeTimeoutSeconds) {
        // Same keys and values as storeSettings, except the handshake timeout, which the caller
        // passes as text.
        Hashtable<String, String> settings = new Hashtable<>();
        settings.put("com.syvalio.remote.node.keystore", KEYS + "/app.p12");
        settings.put("com.syvalio.remote.node.keystore.password", StandIns.PASSWORD);
        settings.put("com.syvalio.remote.node.keystore.key.password", StandIns.PASSWORD);
        settings.put("com.syvalio.remote.node.truststore", KEYS + "/truststore.p12");
        settings.put("com.syvalio.remote.node.truststore.password", StandIns.PASSWORD);
        settings.put("com.syvalio.remote.node.allowed.issuer", "Room Unit Test CA");
        settings.put("com.syvalio.remote.node.handshake.timeout.seconds", handshakeTimeoutSeconds);
        return settings;
    }

    /** The "room_unit_widget" settings: where the remote node is, who the app is, its keys. */
    public void storeSettings(String nodeUri, boolean withDestination) {
        // Mode 0 is Context.MODE_PRIVATE; the handshake timeout here is fixed at 60 seconds.
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("room_unit_widget", 0).edit()
                .putString("com.syvalio.remote.node.uri", nodeUri)
                .putString("com.syvalio.remote.node.uuid", APP_UUID)
                .putString("com.syvalio.remote.node.keystore", KEYS + "/app.p12")
                .putString("com.syvalio.remote.node.keystore.password", StandIns.PASSWORD)
                .putString("com.syvalio.remote.node.keystore.key.password", StandIns.PASSWORD)
                .putString("com.syvalio.remote.node.truststore", KEYS + "/truststore.p12")
                .putString("com.syvalio.remote.node.truststore.password", StandIns.PASSWORD)
                .putString("com.syvalio.remote.node.allowed.issuer", "Room Unit Test CA")
                .putString("com.syvalio.remote.node.handshake.timeout.seconds", "60");
        // Without this key the settings name no room unit, and a test that needs another
        // destination writes it itself.
        if (withDestination) {
            editor.putString("connection.event.destinationUuid", DEVICE_UUID);
        }
        // commit writes synchronously, so the values are in place before any service starts.
        editor.commit();
    }

    /**
     * Ends the test's process: destroys the services that were started, waits for their worker
     * threads, so that none reaches the next test's singletons, and resets the singletons.
     */
    public void stop() throws Exception {
        // Each started service is destroyed once, however many times it was started.
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        // Android names IntentService workers "IntentService[" plus the service name; each is
        // waited on for at most 20 s, so a stuck worker delays stop but does not hang it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[")) {
                thread.join(20000);
            }
        }
        // Reset comes after the workers are joined, so a worker that is still running cannot
        // recreate an instance the next test would find.
        resetSingletons();
    }

    /** The app's process-wide singletons start anew for each test, as in a new process. */
    public static void resetSingletons() throws Exception {
        // setStatic returns the instance it replaced, and an existing one has its client shut down
        // so its connection does not outlive the test.
        Object manager = setStatic(WebSocketManager.class, "instance", null);
        if (manager != null) {
            Field websocket = WebSocketManager.class.getDeclaredField("websocket");
            websocket.setAccessible(true);
            ((RemoteNodeClient) websocket.get(manager)).shutdown();
        }
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(RoomUnitManager.class, "instance", null);
        setStatic(ScheduleManager.class, "instance", null);
        // pendingWrites is read as a static field, and its pendingByRemote map is cleared in
        // place; the holder itself is not replaced.
        Field pending = ScheduleManager.class.getDeclaredField("pendingWrites");
        pending.setAccessible(true);
        Field byRemote = pending.getType().getDeclaredField("pendingByRemote");
        byRemote.setAccessible(true);
        ((Map) byRemote.get(pending.get(null))).clear();
    }

    /**
     * Reads and overwrites a static field by reflection, private ones included, and returns the
     * old value; a wrong name throws NoSuchFieldException.
     */
    public static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /**
     * Runs the services that the app started, as the system would (one instance each, kept), and
     * idles the main looper.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void serve() throws Exception {
        // Idling first runs work already posted to the main thread, which may itself start
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains the queue of startService calls that Robolectric records, in the order they were
        // made.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class type = Class.forName(intent.getComponent().getClassName());
            ServiceController controller = services.get(type);
            // The first start creates the service, as the system would, and later starts of the
            // same class reuse that instance.
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            starts.merge(type, 1, Integer::sum);
            // Every start gets flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
            // Idling after each start runs the work it posted, which may queue more starts for
            // this loop to serve.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public <T extends Service> T service(Class<T> type) {
        // Only valid for a class served at least once; otherwise the lookup is null and get()
        // throws.
        return type.cast(services.get(type).get());
    }

    /** Serves until the condition holds. */
    public void serveUntil(String what, BooleanSupplier condition) throws Exception {
        // The deadline is 30 s from now; serve runs before each check, so a condition that already
        // holds still costs one pass.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            serve();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            // The pause gives worker threads and sockets time between passes.
            Thread.sleep(20);
        }
    }

    public boolean connectionReported(boolean connected) {
        for (Intent intent : broadcasts) {
            // The default !connected can never equal connected, so an extra of another type does
            // not match; any broadcast counts, so both states can be reported during one test.
            if (intent.hasExtra("Broadcast_Connection") && intent.getBooleanExtra("Broadcast_Connection", !connected) == connected) {
                return true;
            }
        }
        return false;
    }

    /** Every CAN-IP message that came back in a "Broadcast_Data" so far. */
    public List<Message> replies() {
        // Each call builds a new dispatcher and re-reads every recorded broadcast from the start,
        // so repeated calls return the whole history in broadcast order.
        List<Message> messages = new CopyOnWriteArrayList<>();
        MessageDispatcher dispatcher = new MessageDispatcher(null, new DefaultMessageFactory());
        dispatcher.addListener("host", (uuid, message) -> messages.add(message));
        for (Intent intent : broadcasts) {
            if (intent.hasExtra("Broadcast_Data")) {
                try {
                    dispatcher.send(null, intent.getByteArrayExtra("Broadcast_Data"));
                } catch (Exception e) {
                    // a frame of a type the app does not parse
                }
            }
        }
        return messages;
    }
}
