/*
 * Acts as the started Android service behind the room-unit home-screen widget. It turns widget
 * intents from onStartCommand into CAN-IP requests, which sendMessages hands to ConnectionService
 * one intent per message. It receives replies through onMessageReceived and handlePayload, and
 * writes the decoded values into the static WidgetState before asking the TemperatureWidget to
 * redraw. The waitingForResponse flag, the retry counters and pendingActions are shared across
 * these paths. A stale reading cannot overwrite a setpoint the user is editing, retries stop after
 * a limit, and +/- taps made before any temperatures are known are replayed once data arrives.
 */
package com.syvalio.roomunitapplication.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import android.support.v4.content.LocalBroadcastManager;

import com.syvalio.canip.message.AckMessage;
import com.syvalio.canip.message.CanIpLongMessage;
import com.syvalio.canip.message.EmptyMessage;
import com.syvalio.canip.message.ExtendedReadMessage;
import com.syvalio.canip.message.ExtendedStatusMessage;
import com.syvalio.canip.message.ExtendedWriteMessage;
import com.syvalio.canip.message.Message;
import com.syvalio.canip.message.NackMessage;
import com.syvalio.canip.message.WriteConfirmMessage;
import com.syvalio.canip.payload.ApSettingsPayload;
import com.syvalio.canip.payload.ApStatusPayload;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.ByteValuePayload;
import com.syvalio.canip.payload.ChannelMapPayload;
import com.syvalio.canip.payload.CodePayload;
import com.syvalio.canip.payload.ResultCodePayload;
import com.syvalio.canip.payload.ShortValuePayload;
import com.syvalio.canip.payload.SingleBytePayload;
import com.syvalio.canip.payload.TimestampPayload;
import com.syvalio.canip.payload.WordPayload;
import com.syvalio.payload.codec.MeasurementPayload;
import com.syvalio.canip.library.core.protocol.ProtocolVersion;
import com.syvalio.canip.library.core.protocol.builder.MessageBuilder;
import com.syvalio.roomunitapplication.connection.RoomUnitCommandListener;
import com.syvalio.roomunitapplication.connection.RoomUnitManager;
import com.syvalio.roomunitapplication.e2e.ConnectionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AppWidgetService extends Service implements RoomUnitCommandListener, WidgetRefreshCallback {
  private static final ProtocolVersion protocolVersion = ProtocolVersion.VERSION_20;
  /**
   * Created on the thread that constructs the service, so responseTimeoutTask runs on that
   * thread's looper.
   */
  final Handler handler = new Handler();
  TemperatureWidget widgetUpdater;
  String destinationUuid;
  /**
   * When true, startConnection and onStartCommand keep the status indicator visible instead of
   * hiding it.
   */
  boolean updating;
  ScheduledFuture retryFuture;
  boolean retrying;
  /**
   * While true, incoming setpoint and wanted-temperature values are dropped, so a setpoint changed
   * locally through refresh() stays on screen.
   */
  private boolean waitingForResponse = false;
  private MessageBuilder messageBuilder = new MessageBuilder();
  /**
   * Holds increment/decrement action strings queued while WidgetState has no temperatures;
   * flushPendingActions drains it in arrival order.
   */
  private Queue pendingActions = new LinkedList();
  /**
   * Single thread that runs the delayed ServiceRefreshTask once retries are exhausted; onDestroy
   * shuts it down.
   */
  ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  /**
   * Compared against 5 in requestUpdate and reset by cancelRetry; nothing in this class increments
   * it.
   */
  AtomicInteger sendCount = new AtomicInteger(0);
  AtomicInteger retryCount = new AtomicInteger(0);
  RoomUnitManager roomUnitManager = RoomUnitManager.getInstance();
  /**
   * Posted one second after the last refresh() call; refresh removes any earlier posting first.
   */
  private Runnable responseTimeoutTask = new TemperatureSendTask(this);
  private BroadcastReceiver screenReceiver = new ServiceResetReceiver(this);
  private BroadcastReceiver messageReceiver = new ServiceMessageReceiver(this);

  private Message buildMessage(short nrOfTheMessage) {
    return messageBuilder.createMessage(protocolVersion, (byte) 1, nrOfTheMessage, (byte) 1);
  }

  private Message buildMessageWithPayload(short nrOfTheMessage, BasePayload basePayload) {
    return messageBuilder.createMessageWithPayload(protocolVersion, (byte) 1, nrOfTheMessage, (byte) 1, basePayload);
  }

  /**
   * Ignored while a local change is pending. Otherwise it stores the value and redraws only when
   * it differs from the stored setpoint or none is stored yet. It does not flush pendingActions.
   */
  private void updateSetpoint(double temperature) {
    if (waitingForResponse) return;
    if (WidgetState.getSetpoint() == null || WidgetState.getSetpoint() != temperature) {
      WidgetState.setSetpoint(temperature);
      widgetUpdater.updateMeasuredTemperature();
    }
  }

  /**
   * Dispatches on the concrete payload type; the first matching instanceof wins, so branch order
   * matters if payload classes share a hierarchy. Whatever the branch, the status indicator is
   * hidden at the end, including for unknown payloads.
   */
  private void handlePayload(BasePayload payload) {
    if (payload instanceof ApSettingsPayload) {
      final Double setpoint = ((ApSettingsPayload) payload).getValue();
      updateSetpoint(setpoint);
      Logger.verbose("Received message from library: ZoneTRoomSetpointPayload temperature received: " + setpoint);
    } else if (payload instanceof ApStatusPayload) {
      final Double currentTemp = ((ApStatusPayload) payload).getValue();
      updateCurrentTemperature(currentTemp);
      Logger.verbose("Received message from library: ZoneTRoomPayload temperature received: " + currentTemp);
    } else if (payload instanceof ResultCodePayload) {
      final Short scheduledTemp = ((ResultCodePayload) payload).getCode();
      updateWantedTemperature(scheduledTemp);
      Logger.verbose("Received message from library: Scheduled wanted temperature received: " + scheduledTemp);
    } else if (payload instanceof CodePayload) {
      final Short manualWantedTemp = ((CodePayload) payload).getCode();
      updateWantedTemperature(manualWantedTemp);
      Logger.verbose("Received message from library: Manual wanted temperature received: " + manualWantedTemp);
    } else if (payload instanceof ShortValuePayload) {
      final Short measuredTemp = ((ShortValuePayload) payload).getValue();
      updateCurrentTemperature(measuredTemp);
      Logger.verbose("Received message from library: Measured temperature received: " + measuredTemp);
    } else if (payload instanceof ByteValuePayload) {
      final byte schedulerEnabled = ((ByteValuePayload) payload).getValue();
      // Scheduler flag, standby and schedule updates go to RoomUnitManager keyed by the stored
      // destination, not by the message sender.
      roomUnitManager.updateSchedulerEnabled(UUID.fromString(destinationUuid), schedulerEnabled);
    } else if (payload instanceof SingleBytePayload) {
      final Byte standBy = (Byte) ((SingleBytePayload) payload).getValue();
      roomUnitManager.updateStandBy(UUID.fromString(destinationUuid), standBy);
    } else if (payload instanceof ChannelMapPayload) {
      // Each entry becomes a map with "hour" and "minutes" keys, and the key names are passed
      // along so the manager knows how to read them.
      final List<MeasurementPayload> schedulerMeasurements = ((ChannelMapPayload) payload).getEntries();
      final List<Map<String, Object>> schedulerResult = new ArrayList<>();

      for (MeasurementPayload schedulerMeasurement : schedulerMeasurements) {
        final Map<String, Object> dayTime = new HashMap<>();
        dayTime.put("hour", schedulerMeasurement.getTime().hour);
        dayTime.put("minutes", schedulerMeasurement.getTime().minutes);
        schedulerResult.add(dayTime);
      }
      roomUnitManager.updateSchedule(UUID.fromString(destinationUuid), schedulerResult, "hour", "minutes");
    } else if (payload instanceof WordPayload) {
      final Short manualWantedTemp = ((WordPayload) payload).getValue();
      updateWantedTemperature(manualWantedTemp);
      Logger.verbose("Received message from library: Manual wanted temperature received: " + manualWantedTemp);
    } else if (payload instanceof TimestampPayload) {
      Logger.verbose("Received setpoint endtime message");
    } else {
      Logger.error("Unknown payload");
    }
    widgetUpdater.setStatus(View.GONE);
  }

  /**
   * Received values are tenths of a degree: 215 becomes 21.5. A new value replaces the setpoint,
   * replays queued taps and redraws, unless a local change is pending.
   */
  private void updateWantedTemperature(Short scheduledWantedTemperature) {
    final Double wantedTemp = scheduledWantedTemperature / 10.0;
    if (wantedTemp != WidgetState.getSetpoint() && !waitingForResponse) {
      WidgetState.setSetpoint(wantedTemp);
      flushPendingActions();
      widgetUpdater.updateMeasuredTemperature();
    }
  }

  /**
   * Each message gets its own ConnectionService start intent carrying the destination uuid and the
   * message. An exception while sending one is printed and the loop continues with the next.
   */
  private void sendMessages(Message... messagesToSend) {
    for (Message message : messagesToSend) {
      try {
        final Intent mIntent = new Intent(this, ConnectionService.class);
        mIntent.putExtra("uuid", destinationUuid);
        mIntent.putExtra("canIpMessage", message);
        startService(mIntent);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Matches the two data ids that setManualTemperature and setTargetTemperature write.
   */
  private boolean isWriteAccepted(CanIpLongMessage message) {
    return message.getDataId() == 13331 || message.getDataId() == 13393;
  }

  private boolean isWidgetAction(String action) {
    return "ru.widget.update.action".equals(action) || "ru.widget.click.update.action".equals(action) || "ru.widget.increment.action".equals(action) || "ru.widget.decrement.action".equals(action);
  }

  /**
   * Always stored, even while waitingForResponse is set, and it also replays queued taps.
   */
  private void updateCurrentTemperature(double temperature) {
    WidgetState.setCurrentTemperature(temperature);
    flushPendingActions();
    widgetUpdater.updateMeasuredTemperature();
  }

  /**
   * Reads the destination from the "room_unit_widget" preferences. When the key is absent it
   * returns false and leaves any earlier destinationUuid in place.
   */
  private boolean loadDestination() {
    boolean foundDest = false;
    SharedPreferences mPrefs = getSharedPreferences("room_unit_widget", MODE_PRIVATE);
    String destToCheck = mPrefs.getString("connection.event.destinationUuid", null);
    if (destToCheck == null) {
      Logger.error("Destination uuid is missing");
    } else {
      foundDest = true;
      destinationUuid = destToCheck;
    }
    return foundDest;
  }

  private boolean isTemperatureAction(String action) {
    return "ru.widget.decrement.action".equals(action) || "ru.widget.increment.action".equals(action);
  }

  /**
   * Allows a connection while both counters are at most 5. Otherwise it shows the tap-to-refresh
   * state and schedules one ServiceRefreshTask after 60 minutes, unless one is still pending.
   */
  final void requestUpdate() {
    if (sendCount.get() <= 5 && retryCount.get() <= 5) {
      startConnection();
    } else {
      widgetUpdater.setDisplayState(View.VISIBLE);
      if (retryFuture == null || retryFuture.isDone()) {
        retryFuture = scheduler.schedule(new ServiceRefreshTask(this), 60, TimeUnit.MINUTES);
      }
    }
  }

  /**
   * The first call only sets retrying; each later call adds one to retryCount. Starting from zero,
   * the seventh call after a reset pushes retryCount to 6, so the next requestUpdate stops
   * retrying. cancelRetry resets the counters but not the retrying flag.
   */
  final void startConnection() {
    if (retrying) {
      retryCount.incrementAndGet();
    }
    final Intent mIntent = new Intent(this, ConnectionService.class);
    mIntent.putExtra("Broadcast_Connection", false);
    startService(mIntent);
    widgetUpdater.setDisplayState(View.GONE);
    if (!updating) {
      widgetUpdater.setStatus(View.VISIBLE);
    }
    // Clears any pending local change so that the replies to the two read requests below are
    // applied.
    waitingForResponse = false;
    retrying = true;
    sendMessages(buildMessage((short) 0x5419), buildMessage((short) 0x5404));
  }

  /**
   * Cancels a scheduled refresh and zeroes both counters, so a user tap always gets a fresh set of
   * attempts.
   */
  final void cancelRetry() {
    if (retryFuture != null) retryFuture.cancel(true);
    retryFuture = null;
    retryCount.set(0);
    sendCount.set(0);
  }

  /**
   * Passes each queued action to the widget, which applies it against the temperatures just
   * received.
   */
  private void flushPendingActions() {
    while (!pendingActions.isEmpty()) {
      widgetUpdater.onAction((String) pendingActions.poll());
    }
  }

  @Override
  public void refresh() {
    // Marks a local change as pending and restarts the one-second timer, so rapid taps only fire
    // responseTimeoutTask once, one second after the last tap.
    waitingForResponse = true;
    handler.removeCallbacks(responseTimeoutTask);
    handler.postDelayed(responseTimeoutTask, 1000);
  }

  public void onMessageReceived(UUID senderUuid, Message message) {
    // These message types carry a payload and are read as CanIpLongMessage.
    if (message instanceof ExtendedReadMessage || message instanceof ExtendedWriteMessage || message instanceof WriteConfirmMessage || message instanceof EmptyMessage) {
      final CanIpLongMessage readMessage = (CanIpLongMessage) message;
      handlePayload(readMessage.getPayload());
    } else if (message instanceof ExtendedStatusMessage) {
      Logger.info("Subscription registration failed");
    } else if (message instanceof NackMessage) {
      // Only a reply to one of the two setpoint writes clears the pending flag; other replies just
      // hide the status indicator.
      if (isWriteAccepted((NackMessage) message)) {
        waitingForResponse = false;
      }
      widgetUpdater.setStatus(View.GONE);
    } else if (message instanceof AckMessage) {
      if (isWriteAccepted((AckMessage) message)) {
        waitingForResponse = false;
      }
      widgetUpdater.setStatus(View.GONE);
      Logger.error("Failed to write to RU-UUID=" + senderUuid);
    } else {
      Logger.error("Unexpected message, cannot process");
    }
  }

  @Override
  public void requestStatus(UUID destinationChannelId, UUID mySourceUuid) {
    final Message readCommand = buildMessage((short) 21520);
    sendMessages(readCommand);
  }

  @Override
  public void setSchedule(UUID destinationChannelId, UUID mySourceUuid, int channelMapItemIndex, int channelMapTemperature) {
    final Message schedulerCommand = buildMessage(ChannelMapPayload.valueAt(channelMapItemIndex, channelMapTemperature));
    sendMessages(schedulerCommand);
  }

  @Override
  public void setManualTemperature(UUID destinationChannelId, UUID mySourceUuid, Double manualTemperature) {
    // Temperatures are sent as tenths in a short: 21.5 becomes 215, and a fractional tenth is
    // truncated by the cast.
    final Message manualCommand = buildMessageWithPayload((short) 13331, new CodePayload(((short) (manualTemperature * 10))));
    sendMessages(manualCommand);
  }

  @Override
  public void setEndTime(UUID destinationChannelId, UUID mySourceUuid, Long endTime) {
    final Message setpointEndDateCommand = buildMessageWithPayload((short) 13347, new TimestampPayload(endTime));
    sendMessages(setpointEndDateCommand);
  }

  @Override
  public void clearOverride(UUID destinationChannelId, UUID mySourceUuid) {
    final Message clearOverrideCommand = buildMessage((short) 13400);
    sendMessages(clearOverrideCommand);
  }

  @Override
  public void setTargetTemperature(UUID destinationChannelId, UUID mySourceUuid, Double wantedTemperature) {
    final Message targetTemperatureCommand = buildMessageWithPayload((short) 13393, new WordPayload(((short) (wantedTemperature * 10))));
    sendMessages(targetTemperatureCommand);
  }

  @Override
  public IBinder onBind(Intent intent) {
    Logger.debug("Bind service!");
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    widgetUpdater = new TemperatureWidget(getApplicationContext(), this);
    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
    final ComponentName componentName = new ComponentName(getApplicationContext(), AppWidgetProvider.class);
    final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
    final IntentFilter screenStateFilter = new IntentFilter();
    screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
    // Registered on the application context, so onDestroy must unregister it on the same context.
    getApplicationContext().registerReceiver(screenReceiver, screenStateFilter);
    roomUnitManager.registerListener(this);
    // Destination may still be missing here; onStartCommand loads it again for each intent.
    loadDestination();
    IntentFilter messageFilter = new IntentFilter("Broadcast_Action");
    LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);
  }

  @Override
  public void onDestroy() {
    Logger.error("Service destroyed!");
    // Removes the pending timeout, both receivers and the listener registration, then shutdownNow
    // cancels any scheduled refresh.
    handler.removeCallbacks(responseTimeoutTask);
    getApplicationContext().unregisterReceiver(screenReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    roomUnitManager.unregisterListener(this);
    scheduler.shutdownNow();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is ignored; every path returns START_NOT_STICKY, so the system does not
    // recreate the service after it is killed.
    if (intent == null)
      return Service.START_NOT_STICKY;
    loadDestination();
    widgetUpdater.updateMeasuredTemperature();
    final String action = intent.getAction();
    if (action == null)
      return Service.START_NOT_STICKY;
    // Without a destination the widget shows its tap-to-refresh state, and user taps open the
    // app's launcher activity instead.
    if ( destinationUuid == null && ! loadDestination() ) {
      widgetUpdater.setDisplayState(View.VISIBLE);
      if ( action.equals("ru.widget.tap.to.refresh")
            || action.equals("ru.widget.click.update.action")
            || action.equals("ru.widget.increment.action")
            || action.equals("ru.widget.decrement.action") ) {
        final String packageName = getApplicationContext().getPackageName();
        final Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(mIntent);
      }
    } else {
      widgetUpdater.setStatus(View.VISIBLE);
      if (isWidgetAction(action)) {
        // For widget actions the indicator stays visible only while updating; other actions keep
        // the visible state set just above.
        widgetUpdater.setStatus(updating ? View.VISIBLE : View.GONE);
      }
      // The periodic update keeps the retry counters, so an exhausted retry run stays stopped,
      // while user taps reset them first.
      if (action.equals("ru.widget.update.action")) {
        requestUpdate();
      } else if (action.equals("ru.widget.tap.to.refresh") || action.equals("ru.widget.click.update.action")) {
        cancelRetry();
        requestUpdate();
      } else if(isTemperatureAction(action)) {
        cancelRetry();
        // A tap is applied at once only when both setpoint and current temperature are known;
        // otherwise it is queued and replayed after the requested readings arrive.
        if (WidgetState.hasTemperatures()) {
          widgetUpdater.onAction(action);
        } else {
          requestUpdate();
          widgetUpdater.setStatus(View.VISIBLE);
          pendingActions.add(action);
        }
      }

    }
    return Service.START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Logger.error("Unbind service!");
    return super.onUnbind(intent);
  }
}
