package com.syvalio.roomunitapplication.connection;

import com.syvalio.roomunitapplication.scheduling.ScheduleListener;
import com.syvalio.roomunitapplication.scheduling.ScheduleManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the widget to the ScheduleManager: a new temperature and the room unit's replies go to the
 * manager, and the requests and writes it asks for go to the registered listeners.
 */
public class RoomUnitManager implements ScheduleListener {

  private static RoomUnitManager instance = null;

  private final List<RoomUnitCommandListener> listeners = new CopyOnWriteArrayList<>();

  private final ScheduleManager scheduleManager = ScheduleManager.getInstance();

  private RoomUnitManager() {
    scheduleManager.setListener(this);
  }

  public static synchronized RoomUnitManager getInstance() {
    if (instance == null) {
      instance = new RoomUnitManager();
    }
    return instance;
  }

  public void registerListener(RoomUnitCommandListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void unregisterListener(RoomUnitCommandListener listener) {
    listeners.remove(listener);
  }

  /**
   * Starts writing the temperature, the way the room unit's control mode asks for.
   */
  public void setManualTemperature(UUID remoteUuid, UUID clientUuid, Double temperature) {
    scheduleManager.setTemperature(remoteUuid, clientUuid, temperature);
  }

  /**
   * The room unit's control mode, an ordinal of the scheduler's ControlMode.
   */
  public void updateSchedulerEnabled(UUID remoteUuid, byte mode) {
    scheduleManager.applyMode(remoteUuid, mode);
  }

  /**
   * The room unit's active schedule slot.
   */
  public void updateStandBy(UUID remoteUuid, Byte slot) {
    scheduleManager.beginScheduleDay(remoteUuid, slot);
  }

  public void updateSchedule(UUID remoteUuid, List daySchedule, String fieldHour, String fieldMinute) {
    scheduleManager.schedule(remoteUuid, daySchedule, fieldHour, fieldMinute);
  }

  @Override
  public void requestCurrentMode(UUID remoteUuid, UUID clientUuid) {
    for (RoomUnitCommandListener listener : listeners) {
      listener.requestStatus(remoteUuid, clientUuid);
    }
  }

  @Override
  public void writeScheduleDay(UUID remoteUuid, UUID clientUuid, int slot, int day) {
    for (RoomUnitCommandListener listener : listeners) {
      listener.setSchedule(remoteUuid, clientUuid, slot, day);
    }
  }

  @Override
  public void writeTemperature(UUID remoteUuid, UUID clientUuid, Double temperature) {
    for (RoomUnitCommandListener listener : listeners) {
      listener.setManualTemperature(remoteUuid, clientUuid, temperature);
    }
  }

  @Override
  public void scheduleAt(UUID remoteUuid, UUID clientUuid, Long timeInMillis) {
    for (RoomUnitCommandListener listener : listeners) {
      listener.setEndTime(remoteUuid, clientUuid, timeInMillis);
    }
  }

  /**
   * Reads the active schedule slot (0x3458).
   */
  @Override
  public void requestActiveSchedule(UUID remoteUuid, UUID clientUuid) {
    for (RoomUnitCommandListener listener : listeners) {
      listener.clearOverride(remoteUuid, clientUuid);
    }
  }

  @Override
  public void writeTemperatureOverride(UUID remoteUuid, UUID clientUuid, Double temperature) {
    for (RoomUnitCommandListener listener : listeners) {
      listener.setTargetTemperature(remoteUuid, clientUuid, temperature);
    }
  }
}
