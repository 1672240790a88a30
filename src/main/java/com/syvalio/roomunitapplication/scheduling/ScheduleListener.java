package com.syvalio.roomunitapplication.scheduling;

import java.util.UUID;

/**
 * Contract between scheduler and client.
 *
 */
public interface ScheduleListener {

  /**
   * Request current mode via remote.
   */
  void requestCurrentMode(UUID remoteUuid, UUID clientUuid);

  /**
   * Request the given schedule slot for the given day via remote.
   *
   * @param slot the schedule slot
   * @param day the day of the week
   */
  void writeScheduleDay(UUID remoteUuid, UUID clientUuid, int slot, int day);

  /**
   * Write absolute temperature via remote.
   */
  void writeTemperature(UUID remoteUuid, UUID clientUuid, Double temperature);

  /**
   * Write temperature override for given time.
   *
   * @param timeInMillis the time at which the override applies
   */
  void scheduleAt(UUID remoteUuid, UUID clientUuid, Long timeInMillis);

  /**
   * Request active schedule via remote.
   */
  void requestActiveSchedule(UUID remoteUuid, UUID clientUuid);

  /**
   * Write temperature override via remote.
   */
  void writeTemperatureOverride(UUID remoteUuid, UUID clientUuid, Double temperature);

}
