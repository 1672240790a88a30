/*
 * Tracks one requested set-temperature for a client on a remote device while it moves through the
 * scheduling states. Identity is the temperature together with the remote and client UUIDs, so a
 * repeated request equals the earlier one in a hash set. Day, slot, count and state are mutable
 * progress fields that equality ignores.
 */
package com.syvalio.roomunitapplication.scheduling;

import java.util.UUID;

class PendingSetTemperature {

  private Integer slot;
  private Integer day;
  /**
   * Number of schedule days visited; null until the first increment.
   */
  private Integer count;

  /**
   * New requests start by waiting for the device's control mode.
   */
  private ScheduleState state = ScheduleState.NEED_CURRENT_MODE;

  private final Double temperature;
  private final UUID remoteUuid;
  private final UUID clientUuid;

  /**
   * Create new request.
   */
  PendingSetTemperature(UUID remoteUuid, UUID clientUuid, Double temperature) {
    this.temperature = temperature;
    this.remoteUuid = remoteUuid;
    this.clientUuid = clientUuid;
  }

  public ScheduleState getState() {
    return state;
  }

  public void setState(ScheduleState state) {
    this.state = state;
  }

  public void setDay(Integer day) {
    this.day = day;
  }

  public Double getTemperature() {
    return temperature;
  }

  public void setSlot(Integer slot) {
    this.slot = slot;
  }

  public UUID getRemoteUuid() {
    return remoteUuid;
  }

  public UUID getClientUuid() {
    return clientUuid;
  }

  public Integer getDay() {
    return day;
  }

  public Integer getSlot() {
    return slot;
  }


  // temperature and UUIDs defines equality
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    // Each field is compared with null counting as equal only to null.
    PendingSetTemperature other = (PendingSetTemperature) obj;
    if (clientUuid == null) {
      if (other.clientUuid != null) {
        return false;
      }
    } else if (!clientUuid.equals(other.clientUuid)) {
      return false;
    }
    if (remoteUuid == null) {
      if (other.remoteUuid != null) {
        return false;
      }
    } else if (!remoteUuid.equals(other.remoteUuid)) {
      return false;
    }
    if (temperature == null) {
      if (other.temperature != null) {
        return false;
      }
    } else if (!temperature.equals(other.temperature)) {
      return false;
    }
    return true;
  }


  public Integer incrementCount() {
    // Starts at 1 from null, so the first call marks the first day.
    count = count == null ? 1 : count + 1;
    return count;
  }

  public Integer getCount() {
    return count;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields as equals with the usual 31 multiplier, keeping hashing
    // consistent with equality.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((clientUuid == null) ? 0 : clientUuid.hashCode());
    result = prime * result + ((remoteUuid == null) ? 0 : remoteUuid.hashCode());
    result = prime * result + ((temperature == null) ? 0 : temperature.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "PendingSetTemperatureWrite [currentState=" + state + ", temperatureToWrite="
        + temperature + ", remoteUUID=" + remoteUuid + ", clientUUID=" + clientUuid + "]";
  }

}
