/*
 * Runs in the background to feed location fixes to HomeZoneLocationListener and, when that
 * listener asks, to request two register values from a remote device and route the replies to a
 * CoordinatePairCallback. Requests leave as intents to ConnectionService tagged with the uuid
 * stored in the "Home" preferences. Replies come back as local broadcasts, are decoded by
 * ServiceMessageReceiver and arrive in onMessageReceived. scheduleRetry resends every ten seconds
 * on a single-thread scheduler until a reply arrives or five rounds are spent, so the callback,
 * retry count and pending future are touched both from the caller's thread and from that scheduler
 * thread.
 */
package com.dorvirio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvalio.canip.message.WriteConfirmMessage;
import com.syvalio.canip.message.Message;
import com.syvalio.canip.message.CanIpLongMessage;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.ApStatusPayload;
import com.syvalio.canip.payload.ApSettingsPayload;
import com.syvalio.canip.library.core.protocol.ProtocolVersion;
import com.syvalio.canip.library.core.protocol.builder.MessageBuilder;
import com.syvalio.roomunitapplication.e2e.ConnectionService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BackgroundGeofencingService extends
        Service {
    private LocationManager locationManager = null;
    HomeZoneLocationListener locationListener = new HomeZoneLocationListener(this);
    private MessageBuilder messageBuilder = new MessageBuilder();
    private CoordinatePairCallback listener;
    private BroadcastReceiver receiver;
    private static final ProtocolVersion apiVersion = ProtocolVersion.VERSION_20;
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private String destinationUuid;
    private int retryCount;
    private ScheduledFuture retryFuture;

    /**
     * Every request uses protocol version 20 and the same byte arguments; only the register
     * address changes.
     */
    private Message createMessage(short registerAddress) {
        return messageBuilder.createMessage(apiVersion, (byte) 1, registerAddress, (byte) 1);
    }

    /**
     * Fixes arrive at most about once a minute and only after about 100 m of movement. GPS is
     * tried only when the network provider is refused with one of these exceptions, so at most one
     * provider is registered; if both fail, only the logs show it.
     */
    private void registerLocationUpdates() {
        long minTimeMs = 1000 * 60; // 1 minute
        float minDistanceM = 100.0f; // 100 meters

        try {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceM,
                    locationListener);
        } catch (SecurityException | IllegalArgumentException networkException) {
            Log.e("GeofencingService", "Error while requesting NETWORK location update. ", networkException);

            try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM,
                        locationListener);
            } catch (SecurityException | IllegalArgumentException gpsException) {
                Log.e("GeofencingService", "Error while requesting GPS location update. ", gpsException);
            }
        }
    }

    /**
     * Each payload type fills one half of the listener's pair, and the listener fires once it
     * holds both.
     */
    private void dispatchPayload(BasePayload payload) {
        if (payload instanceof ApSettingsPayload) {
            handleSetpointTemperature((ApSettingsPayload) payload);
        } else if (payload instanceof ApStatusPayload) {
            handleZoneTemperature((ApStatusPayload) payload);
        } else {
            Log.d("GeofencingService", "Received unknown payload, ignoring it.");
        }
    }

    private void handleZoneTemperature(ApStatusPayload payload) {
        // The status value is the zone temperature and the settings value the setpoint;
        // CoordinatePairCallback passes them on as (zone, setpoint).
        double zoneTemperature = payload.getValue();

        Log.d("GeofencingService", String.format("Received ZoneTRoomPayload with temperature %f.", zoneTemperature));

        this.listener.setZoneTemperature(zoneTemperature);
    }

    private void handleSetpointTemperature(ApSettingsPayload payload) {
        double setpointTemperature = payload.getValue();

        Log.d("GeofencingService", String.format("Received ZoneTRoomSetpointPayload with temperature %f.", setpointTemperature));

        this.listener.setSetpointTemperature(setpointTemperature);
    }

    /**
     * Each message gets its own ConnectionService start; a failure on one is printed and the
     * remaining messages are still sent.
     */
    private void sendMessages(Message... messages) {
        for(Message message:messages){
            try {
                Intent service = new Intent(this,ConnectionService.class);
                service.putExtra("uuid", destinationUuid);
                service.putExtra("canIpMessage", message);
                startService(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }

    private void ensureLocationManager() {
        if (locationManager == null)
            locationManager = (LocationManager) getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
    }

    private void registerReceiver() {
        receiver = this.createReceiver();
        IntentFilter filter = new IntentFilter("Broadcast_Action");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private BroadcastReceiver createReceiver() {
        return new ServiceMessageReceiver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, so onCreate
        // runs again and re-registers location updates.
        return START_STICKY;
    }

    /**
     * An absent key leaves the uuid null and still returns true; false comes only from an
     * exception, such as the key holding a non-string value.
     */
    private boolean loadDestinationUuid() {
        try {
            SharedPreferences prefs = getSharedPreferences(
                    "Home", Context.MODE_PRIVATE);

            this.destinationUuid = prefs.getString("RU-UUID", null);

            return true;
        } catch (Exception e) {
            Log.e("GeofencingService", "Destination uuid is missing");
        }

        return false;
    }

    @Override
    public void onCreate() {
        // The manager must exist before updates are requested, and the receiver and uuid must be
        // ready before the first fix can trigger a request.
        this.ensureLocationManager();
        this.registerReceiver();
        this.loadDestinationUuid();
        this.registerLocationUpdates();
    }

    @Override
    public void onDestroy() {
        // Both registrations are undone so a recreated service does not add a second listener or
        // receiver, and the scheduler's thread and pending retry end.
        super.onDestroy();
        scheduler.shutdownNow();

        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception ex) {
                Log.e("GeofencingService", "fail to remove location listener, ignore", ex);
            }
        }
        if (receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    }

    public void onMessageReceived(Message message) {
        // Any reply resets the count and cancels the pending resend, even when there is no
        // listener to use it.
        this.retryCount = 0;

        if(this.retryFuture != null) {
            this.retryFuture.cancel(true);
        }

        // Replies that come before the first scheduleRetry find no listener and are dropped; only
        // write-confirm messages are unpacked for their payload.
        if (this.listener != null) {
            if (message instanceof WriteConfirmMessage) {
                this.dispatchPayload(((CanIpLongMessage) message).getPayload());
            } else {
                Log.e("GeofencingService", "Unexpected message, cannot process");
            }
        }
    }

    /**
     * Example from a count of zero: calls one to four each send both requests and schedule a
     * RetryTask ten seconds later, while call five sends and then stops, so at most five rounds go
     * out. A new callback replaces the old one, so replies serve the latest request.
     */
    void scheduleRetry(CoordinatePairCallback listener) {
        retryCount++;

        sendMessages(
                this.createMessage((short) 0x5419),
                this.createMessage((short) 0x5404)
        );

        this.listener = listener;

        if (retryCount < 5) {
            retryFuture = scheduler.schedule(new RetryTask(this, listener), 10, TimeUnit.SECONDS);
        } else {
            Log.d("GeofencingService", "Reached maximum amount of retries.");
        }
    }
}
