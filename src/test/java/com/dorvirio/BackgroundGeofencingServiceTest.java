/*
 * Runs BackgroundGeofencingService against a served room unit with the app in the background,
 * feeding it location fixes north of a stored home. Each fix first advances Robolectric's main
 * looper by a chosen wait, so the gaps between fixes are real steps of the service's clock. The
 * host then serves the work that results. The tests check which notification, if any, gets posted
 * for leaving or coming home at a given room temperature. They also check that a leaving notice is
 * sent once until the user comes home, that destroying the service ends its scheduler, that a home
 * without coordinates records nothing, and that a boot broadcast starts the service.
 */
package com.dorvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.syvalio.roomunitapplication.RoomUnitHost;
import com.syvalio.roomunitapplication.e2e.ConnectionService;
import com.syvalio.stub.RoomUnitStub;
import com.syvalio.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The geofencing service against the room unit stand-in, with the app in the background. The
 * service's clock is Robolectric's, so "a while later" is a step of that clock.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(instrumentedPackages = "com.dorvirio")
public class BackgroundGeofencingServiceTest {

    /**
     * Home sits at these coordinates; fixAt moves only the latitude, so every fix lies due north
     * of home.
     */
    private static final double HOME_LATITUDE = 52.0;
    private static final double HOME_LONGITUDE = 5.0;
    /** About one meter northwards, in degrees of latitude. */
    private static final double METER = 1 / 111250.0;

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Made fresh before each test and stopped after it.
     */
    private RoomUnitHost host;
    /**
     * Stays null until storeHome runs, which is why tearDown checks it.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        host = new RoomUnitHost(context);
        // Granted before the service starts, so it can receive fixes without asking.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list, as the file header puts it, keeps the app in the background.
        shadowOf(activityManager).setProcesses(new ArrayList<>());
        // The title and texts the posted notifications must show; commit writes them before any
        // service reads them.
        context.getSharedPreferences("Notifcation", 0).edit().putString("notifcationTitle", "Room unit")
                .putString("notificationMessageLeaving", "You left a warm home")
                .putString("notificationMessageEntering", "Warm up your home").commit();
    }

    @After
    public void tearDown() throws Exception {
        // The host is stopped first, then the room unit servers, if a test started them.
        host.stop();
        if (standIns != null) {
            standIns.stop();
        }
    }

    /**
     * Starts the room unit servers, points the stored settings at them and stores the home's room
     * unit id. Coordinates are stored only when asked, so one test can run without them. The
     * service starts only after the preferences are committed.
     */
    private void storeHome(boolean withCoordinates) throws Exception {
        standIns = RoomUnitHost.startStandIns();
        host.storeSettings(standIns.uri(), true);
        android.content.SharedPreferences.Editor home = context.getSharedPreferences("Home", 0).edit()
                .putString("RU-UUID", RoomUnitHost.DEVICE_UUID);
        if (withCoordinates) {
            home.putString("homeCoordinatesLatitude", String.valueOf(HOME_LATITUDE))
                    .putString("homeCoordinatesLongitude", String.valueOf(HOME_LONGITUDE));
        }
        home.commit();
        context.startService(new Intent(context, BackgroundGeofencingService.class));
        host.serve();
    }

    /** A fix the given distance north of home, after the given wait. */
    private void fixAt(double meters, Duration later) throws Exception {
        // Advancing the main looper first moves the clock on, so the fix timestamps below carry
        // the wait.
        shadowOf(Looper.getMainLooper()).idleFor(later);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(HOME_LATITUDE + meters * METER);
        location.setLongitude(HOME_LONGITUDE);
        // Both timestamps come from the advanced clock, so the service sees this fix as that much
        // later than the last one.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to whatever location listeners the service registered; host.serve then
        // runs the work this fix set off.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.serve();
    }

    /**
     * Counts how often ConnectionService was started; it is zero when it never was.
     */
    private int requests() {
        return host.starts.getOrDefault(ConnectionService.class, 0);
    }

    /**
     * Each notification as "title: text", in the same form the tests compare against.
     */
    private List<String> posted() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /** Inside, then out, then an hour later 2 km away. */
    private void leaveHome() throws Exception {
        // 100 m is inside the 500 m home zone that HomeZoneLocationListenerTest checks, and 1000 m
        // is outside it.
        fixAt(100, Duration.ZERO);
        fixAt(1000, Duration.ofMinutes(5));
        fixAt(2000, Duration.ofMinutes(60));
    }

    @Test
    public void leavingAWarmEnoughHomePostsTheLeavingText() throws Exception {
        storeHome(true);

        leaveHome();

        // Waits, serving the host meanwhile, until some notification is posted.
        host.serveUntil("the leaving notice", () -> !posted().isEmpty());
        assertEquals(List.of("Room unit: You left a warm home"), posted());
        // one notice per direction: later fixes outside ask nothing more, coming home resets it
        int asked = requests();
        // Another fix an hour later, still outside, must start no further ConnectionService
        // request.
        fixAt(3000, Duration.ofMinutes(60));
        assertEquals(asked, requests());
        // Coming back to 100 m, inside the zone, must clear the leaving flag.
        fixAt(100, Duration.ofMinutes(60));
        // The default of true means the assert passes only if the service stored false.
        assertFalse(context.getSharedPreferences("geofencing-location", 0).getBoolean("notified-leaving-home", true));
    }

    @Test
    public void leavingAWarmerHomePostsNothing() throws Exception {
        storeHome(true);
        // At 20.6 degrees the home counts as warm enough, so leaving must post nothing.
        standIns.roomUnit.setTemperature(RoomUnitStub.ROOM_TEMPERATURE, 20.6);

        leaveHome();

        int asked = requests();
        // Waiting for two replies makes sure the service did ask the room unit and heard back
        // before the empty check below.
        host.serveUntil("both replies", () -> host.replies().size() >= 2);
        assertTrue(asked >= 2);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void comingHomeFastToACoolRoomPostsTheEnteringText() throws Exception {
        storeHome(true);

        // 1900 m closer in two minutes, a fast approach.
        fixAt(2000, Duration.ZERO);
        fixAt(100, Duration.ofMinutes(2));

        host.serveUntil("the entering notice", () -> !posted().isEmpty());
        assertEquals(List.of("Room unit: Warm up your home"), posted());
    }

    @Test
    public void comingHomeToAWarmRoomPostsNothing() throws Exception {
        storeHome(true);
        // At 20.0 degrees the room is warm enough, so even a fast arrival must post nothing.
        standIns.roomUnit.setTemperature(RoomUnitStub.ROOM_TEMPERATURE, 20.0);

        fixAt(2000, Duration.ZERO);
        fixAt(100, Duration.ofMinutes(2));

        host.serveUntil("both replies", () -> host.replies().size() >= 2);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void destroyingTheServiceEndsItsPendingRetry() throws Exception {
        storeHome(true);
        leaveHome();
        // The running service instance, taken from the host after the leaving fixes.
        BackgroundGeofencingService service = host.service(BackgroundGeofencingService.class);

        // Called directly on that instance.
        service.onDestroy();

        // The service's private scheduler, read through reflection.
        ScheduledExecutorService scheduler = ReflectionHelpers.getField(service, "scheduler");
        // The scheduler must be shut down and finish within five seconds.
        assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void withoutHomeCoordinatesAFixChangesNothing() throws Exception {
        // Only the room unit id is stored, with no home coordinates.
        storeHome(false);

        fixAt(2000, Duration.ZERO);

        // Without coordinates, no ConnectionService request may start and no location may be
        // recorded.
        assertEquals(0, requests());
        assertTrue(context.getSharedPreferences("last-recorded-location", 0).getAll().isEmpty());
    }

    @Test
    public void bootStartsTheService() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BackgroundGeofencingService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}
