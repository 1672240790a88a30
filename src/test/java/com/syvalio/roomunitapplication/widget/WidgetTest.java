package com.syvalio.roomunitapplication.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.syvalio.roomunitapplication.RoomUnitHost;
import com.syvalio.roomunitapplication.e2e.ConnectionService;
import com.syvalio.roomunitapplication.remeha.MainActivity;
import com.syvalio.stub.RoomUnitStub;
import com.syvalio.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.time.Duration;

/**
 * The widget on a home screen that Robolectric plays, against the room unit stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    private RoomUnitHost host;
    private StandIns standIns;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        host = new RoomUnitHost(context);
        // Static state outlives each test instance, so values from an earlier test would otherwise
        // leak into this one.
        WidgetState.setSetpoint(null);
        WidgetState.setCurrentTemperature(null);
        WidgetState.setContext(null);
        WidgetState.entries.clear();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        if (standIns != null) {
            standIns.stop();
        }
    }

    private int id(String type, String name) {
        // Looks up a resource of the app package by type and name; getIdentifier gives 0 for an
        // unknown name, and findViewById then finds nothing.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private View view(String name) {
        // Only valid after placeWidget has set widgetId; it reads the view the shadow last
        // rendered for that widget.
        return shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(id("id", name));
    }

    private String shown() {
        return ((TextView) view("txt_temp")).getText().toString();
    }

    private int starts(Class<?> service) {
        // Gives 0 for a service the host has never seen started.
        return host.starts.getOrDefault(service, 0);
    }

    private void placeWidget() {
        widgetId = shadowOf(appWidgetManager).createWidget(WidgetProvider.class, id("layout", "widget_layout"));
    }

    /** The update the alarm delivers every minute. */
    private void deliverUpdate() {
        // An explicit intent to WidgetBroadcastReceiver with the action the alarm uses, so the
        // test need not wait a minute.
        context.sendBroadcast(new Intent(context, WidgetBroadcastReceiver.class).setAction("ru.widget.update.action"));
    }

    private void showRoomUnit() throws Exception {
        standIns = RoomUnitHost.startStandIns();
        host.storeSettings(standIns.uri(), true);
        placeWidget();
        deliverUpdate();
        // The arrow appears only once both the room temperature and the setpoint are known, in the
        // form room→setpoint.
        host.serveUntil("both temperatures", () -> shown().contains("→"));
    }

    @Test
    public void showsTheRoomTemperatureAndTheSetpoint() throws Exception {
        showRoomUnit();

        assertEquals("19.5°C→20.0°C", shown());
        assertEquals(View.GONE, view("progressBar").getVisibility());
        assertEquals(View.GONE, view("tap_to_refresh").getVisibility());
    }

    /** Taps "+" and lets the second pass in which the widget sends the new setpoint. */
    private void tapPlusAndWait() throws Exception {
        view("btn_plus").performClick();
        host.serve();
        // After one pass the widget shows only the new setpoint, 20.0 plus a 0.5 step.
        assertEquals("20.5°C", shown());
        // Running the main looper one second on lets the delayed send to the room unit run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void plusInManualModeWritesAManualTemperature() throws Exception {
        showRoomUnit();

        tapPlusAndWait();

        host.serveUntil("manual temperature", () -> standIns.roomUnit.getRegister(RoomUnitStub.MANUAL_TEMPERATURE) != null);
        assertEquals(20.5, standIns.roomUnit.getTemperature(RoomUnitStub.SETPOINT), 1e-9);
        assertNull(standIns.roomUnit.getRegister(RoomUnitStub.OVERRIDE_TEMPERATURE));
    }

    @Test
    public void plusInOverrideModeWritesAnOverride() throws Exception {
        showRoomUnit();
        // Set after the first display, so the test only passes if the mode is read again when the
        // tap is handled.
        standIns.roomUnit.setRegister(RoomUnitStub.CONTROL_MODE, new byte[] {3});

        tapPlusAndWait();

        host.serveUntil("override", () -> standIns.roomUnit.getRegister(RoomUnitStub.OVERRIDE_TEMPERATURE) != null);
        assertEquals(20.5, standIns.roomUnit.getTemperature(RoomUnitStub.SETPOINT), 1e-9);
        assertNull(standIns.roomUnit.getRegister(RoomUnitStub.MANUAL_TEMPERATURE));
    }

    @Test
    public void plusInScheduleModeWritesAnOverrideWithItsEndTime() throws Exception {
        showRoomUnit();
        // In the mode this test names schedule, the write adds the end time register 0x3423, 6
        // bytes long, besides the override.
        standIns.roomUnit.setRegister(RoomUnitStub.CONTROL_MODE, new byte[] {0});

        tapPlusAndWait();

        host.serveUntil("override end time", () -> standIns.roomUnit.getRegister((short) 0x3423) != null);
        host.serveUntil("override", () -> standIns.roomUnit.getRegister(RoomUnitStub.OVERRIDE_TEMPERATURE) != null);
        assertEquals(20.5, standIns.roomUnit.getTemperature(RoomUnitStub.SETPOINT), 1e-9);
        assertEquals(6, standIns.roomUnit.getRegister((short) 0x3423).length);
    }

    @Test
    public void anAckOfAWriteEndsTheProgress() throws Exception {
        showRoomUnit();
        // Shows the progress as if a write were pending, so the test can see the Ack hide it.
        host.service(AppWidgetService.class).widgetUpdater.setStatus(View.VISIBLE);

        // the room unit acknowledges the manual temperature 0x3413 with an Ack (type 0x06)
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Broadcast_Action")
                .putExtra("Broadcast_Data", new byte[] {0, 10, 2, 0, 0, 0, 6, 0, 1, 0x34, 0x13, 1}));
        host.serve();

        assertEquals(View.GONE, view("progressBar").getVisibility());
    }

    @Test
    public void tapsAtTheLimitsChangeNothing() throws Exception {
        // Stored before showRoomUnit and as strings, so the widget reads a range of exactly 20.0
        // to 20.0.
        context.getSharedPreferences("room_unit_widget", 0).edit()
                .putString("setTemperatureMax", "20.0").putString("setTemperatureMin", "20.0").commit();
        showRoomUnit();

        // From 20.0, + would give 20.5, above the max, and - would give 19.5, below the min, so
        // both taps are refused.
        view("btn_plus").performClick();
        view("btn_min").performClick();
        host.serve();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.serve();

        assertEquals("19.5°C→20.0°C", shown());
        assertEquals(20.0, WidgetState.getSetpoint(), 1e-9);
        assertNull(standIns.roomUnit.getRegister(RoomUnitStub.MANUAL_TEMPERATURE));
    }

    @Test
    public void aLimitStoredLaterHoldsAfterACollection() {
        TemperatureWidget widget = new TemperatureWidget(context, () -> { });
        // the preferences hold their listeners weakly
        WeakReference<Object> probe = new WeakReference<>(new Object());
        // The probe is cleared by a collection, so the loop stops once one has run, or after 20
        // tries.
        for (int i = 0; i < 20 && probe.get() != null; i++) {
            System.gc();
        }
        // The limit is stored only after the collection, so the widget sees it only if its
        // listener survived.
        context.getSharedPreferences("room_unit_widget", 0).edit().putString("setTemperatureMax", "20.0").commit();
        WidgetState.setSetpoint(20.0);

        // At 20.0 with a max of 20.0, the increment is refused and the setpoint stays 20.0.
        widget.onAction("ru.widget.increment.action");

        assertEquals(20.0, WidgetState.getSetpoint(), 1e-9);
    }

    @Test
    public void withoutADestinationATapOpensTheApp() throws Exception {
        // With false, the tap opens the app and no ConnectionService starts, so the URL is never
        // used.
        host.storeSettings("wss://127.0.0.1:1/", false);
        placeWidget();

        view("btn_plus").performClick();
        host.serve();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(View.VISIBLE, view("tap_to_refresh").getVisibility());
        // No ConnectionService start is recorded at all, so the entry is null, not 0.
        assertNull(host.starts.get(ConnectionService.class));
    }

    @Test
    public void stopsAskingAfterRepeatedFailuresUntilTapped() throws Exception {
        int port;
        // A free port closed again, so every connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host.storeSettings("wss://127.0.0.1:" + port + "/", true);
        placeWidget();
        // Placing the widget starts AppWidgetService; the counters below are read from that
        // instance.
        host.serveUntil("first update", () -> host.service(AppWidgetService.class) != null);
        AppWidgetService service = host.service(AppWidgetService.class);

        int asked = 0;
        // Each round records the reports and starts, delivers an update and serves once. A round
        // without a new ConnectionService start means the widget stopped asking; otherwise the
        // round waits for the service to count the next down report. Twelve rounds bound the loop.
        for (int round = 0; round < 12; round++) {
            int reports = service.sendCount.get();
            asked = starts(ConnectionService.class);
            deliverUpdate();
            host.serve();
            if (starts(ConnectionService.class) == asked) {
                break;
            }
            host.serveUntil("a down report", () -> service.sendCount.get() > reports);
        }
        // Holds only if the loop ended at the break; if all 12 rounds started the service, this
        // fails.
        assertEquals(asked, starts(ConnectionService.class));
        // More than five failures were counted before the widget stopped asking.
        assertTrue(service.sendCount.get() > 5 || service.retryCount.get() > 5);
        assertEquals(View.VISIBLE, view("tap_to_refresh").getVisibility());

        // A tap on tap_to_refresh makes the widget ask again.
        view("tap_to_refresh").performClick();
        host.serve();
        assertTrue(starts(ConnectionService.class) > asked);
    }

    @Test
    public void aDownReportDeliveredAfterTheDestroyThrowsNothing() {
        ServiceController<AppWidgetService> service = Robolectric.buildService(AppWidgetService.class).create();
        // LocalBroadcastManager queues the report for the main looper, so it is only dispatched at
        // the idle after destroy; the test passes when that throws nothing.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Broadcast_Action")
                .putExtra("Broadcast_Connection", false));

        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablingAndDisablingRunTheAlarm() throws Exception {
        WidgetProvider provider = new WidgetProvider();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // 60000 ms is the one-minute repeat of the update.
        assertEquals(60000, shadowOf(alarms).getNextScheduledAlarm().interval);
        assertTrue(context.getSharedPreferences("room_unit_widget", 0).getBoolean("widget_active", false));

        placeWidget();
        // setUp emptied the entries, so placing one widget gives exactly one.
        assertEquals(1, WidgetState.entries.size());
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertTrue(WidgetState.entries.isEmpty());

        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // With a default of true, reading false proves the flag was written false.
        assertFalse(context.getSharedPreferences("room_unit_widget", 0).getBoolean("widget_active", true));
    }
}
