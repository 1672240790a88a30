package com.syvalio.roomunitapplication.scheduling;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Coordinates the write of temperatures (set-temperature) depending on the current control mode.
 * In schedule mode this is done by writing the corresponding hours in the schedule for the
 * selected weekday.
 *
 */
public class ScheduleManager {

  private ScheduleListener listener;

  /**
   * The scheduler built in getInstance shares this registry; a Scheduler passed to the constructor
   * must use the same registry, or applyMode and schedule see different writes.
   */
  private static PendingWriteRegistry pendingWrites = new PendingWriteRegistry();

  private static ScheduleManager instance = null;
  private Scheduler scheduler;

  protected ScheduleManager(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  public static ScheduleManager getInstance() {
    if (instance == null) {
      Scheduler scheduler = new Scheduler(pendingWrites);
      instance = new ScheduleManager(scheduler);
    }
    return instance;
  }

  /**
   * Set the listener.
   */
  public void setListener(ScheduleListener listener) {
    // Must be called before setTemperature or applyMode; the scheduler gets the same listener.
    this.listener = listener;
    scheduler.setListener(listener);
  }

  /**
   * This method is to be called after requesting the control mode via
   * {@link ScheduleListener#requestCurrentMode(UUID, UUID)}.
   *
   * After obtaining the current mode, the manager might write the schedules.
   *
   * @param currentMode ordinal of the {@link ControlMode}
   */
  public void applyMode(UUID remoteUuid, byte currentMode) {
    // Values outside the enum's ordinals match no branch and change nothing.
    if (currentMode == ControlMode.SCHEDULE.ordinal()) {
      // In schedule mode writes stay in the registry and go on to activateSchedules.
      scheduler.activateSchedules(remoteUuid);
    } else if (currentMode == ControlMode.MANUAL.ordinal()) {
      Set<PendingSetTemperature> set = pendingWrites.get(remoteUuid);
      if (set != null) {
        // Each queued write goes out directly and is removed. The remote's set stays in the
        // registry, empty.
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
          PendingSetTemperature queued = (PendingSetTemperature) iterator.next();
          listener.writeTemperature(remoteUuid, queued.getClientUuid(), queued.getTemperature());
          // Removing through the iterator avoids a ConcurrentModificationException on the HashSet.
          iterator.remove();
        }
      }
    } else if (currentMode == ControlMode.FROST_PROTECTION.ordinal()) {
      // nothing is written in frost protection
    } else if (currentMode == ControlMode.TEMPORARY_OVERRIDE.ordinal()) {
      Set<PendingSetTemperature> set = pendingWrites.get(remoteUuid);
      if (set != null) {
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
          PendingSetTemperature queued = (PendingSetTemperature) iterator.next();
          listener.writeTemperatureOverride(remoteUuid, queued.getClientUuid(), queued.getTemperature());
          iterator.remove();
        }
      }
    }
  }

  /**
   * Schedule the pending writes using the given day schedule.
   *
   * @param daySchedule list with maps containing the times
   * @param fieldHour field to be used in the maps for hour
   * @param fieldMinute field to be used in the maps for minute
   */
  public void schedule(UUID remoteUuid, List daySchedule, String fieldHour, String fieldMinute) {
    scheduler.schedule(remoteUuid, daySchedule, fieldHour, fieldMinute);
  }

  /**
   * Begin setting temperature, by requesting the current mode and writing temperature if mode is
   * MANUAL or in schedule-mode, scheduling the daily schedule.
   */
  public void setTemperature(UUID remoteUuid, UUID clientUuid, Double temperature) {
    // An equal request, with the same ids and temperature, replaces the queued one and restarts
    // its state.
    PendingSetTemperature total = new PendingSetTemperature(remoteUuid, clientUuid, temperature);
    pendingWrites.add(total);
    // The reply is expected through applyMode.
    listener.requestCurrentMode(remoteUuid, clientUuid);
  }

  /**
   * To be called with the active schedule after requesting it via
   * {@link ScheduleListener#requestActiveSchedule(UUID, UUID)}.
   *
   * @param remoteUuid device that should apply the new temperature
   * @param oid the active schedule slot
   */
  public void beginScheduleDay(UUID remoteUuid, byte oid) {
    scheduler.beginScheduleDay(remoteUuid, oid);
  }

}
