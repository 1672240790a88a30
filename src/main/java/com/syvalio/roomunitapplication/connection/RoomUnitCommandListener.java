/*
 * Declares the commands that RoomUnitManager forwards, in turn, to each registered listener; every
 * command names the room unit's channel UUID first and the caller's own UUID second.
 */
package com.syvalio.roomunitapplication.connection;

import java.util.UUID;

/**
 * The commands that RoomUnitManager sends to a room unit through its registered listeners.
 */
public interface RoomUnitCommandListener {

  void requestStatus(UUID destinationChannelId, UUID mySourceUuid);

  void setSchedule(UUID destinationChannelId, UUID mySourceUuid, int channelMapItemIndex, int channelMapTemperature);

  /**
   * Reached from RoomUnitManager.writeTemperature, which the ScheduleManager calls.
   */
  void setManualTemperature(UUID destinationChannelId, UUID mySourceUuid, Double manualTemperature);

  /**
   * RoomUnitManager.scheduleAt passes its time in milliseconds here unchanged.
   */
  void setEndTime(UUID destinationChannelId, UUID mySourceUuid, Long endTime);

  void clearOverride(UUID destinationChannelId, UUID mySourceUuid);

  void setTargetTemperature(UUID destinationChannelId, UUID mySourceUuid, Double wantedTemperature);
}
