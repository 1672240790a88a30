package com.syvalio.roomunitapplication.scheduling;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Schedule all requested set temperatures.
 *
 */
class Scheduler {

  /**
   * Must be set through setListener before any scheduling call; it is used without a null check.
   */
  private ScheduleListener listener;

  private final PendingWriteRegistry registry;

  public Scheduler(PendingWriteRegistry registry) {
    this.registry = registry;
  }

  /**
   * Next day, wrapping back to 0 (Monday) after 6 (Sunday).
   */
  private int nextDay(int day) {
    day++;
    if (day >= 7) {
      day = 0;
    }
    return day;
  }

  /**
   * Apply time to all pending dates.
   */
  private void applyTime(UUID uuid, int hour, int minute) {
    // Target is today plus count minus one days at the given UTC hour and minute; with count 3 and
    // 06:30 it is two days ahead at 06:30. Seconds and milliseconds keep their current values.
    Set<PendingSetTemperature> pendingSet = registry.get(uuid);
    if (pendingSet != null) {
      for (PendingSetTemperature pending : pendingSet) {
        if (pending.getState() == ScheduleState.NEED_SCHEDULE_DAY) {
          // Non-null here, because beginScheduleDay increments the count before setting
          // NEED_SCHEDULE_DAY.
          int days = pending.getCount();
          Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
          cal.setTime(new Date());
          cal.add(Calendar.DATE, days - 1);
          cal.set(Calendar.HOUR_OF_DAY, hour);
          cal.set(Calendar.MINUTE, minute);
          long timeInMillis = cal.getTimeInMillis();
          listener.writeTemperatureOverride(uuid, pending.getClientUuid(), pending.getTemperature());
          listener.scheduleAt(uuid, pending.getClientUuid(), timeInMillis);
        }
      }
    }

  }

  /**
   * All schedules for today are processed, increment date.
   */
  @SuppressWarnings("unchecked")
  private void processPendingDays(UUID uuid) {
    // Moves each day-phase write to the next weekday and requests that day's slot; past seven days
    // it falls back to an override ten minutes from now.
    Set<PendingSetTemperature> pendingSet = registry.get(uuid);
    if (pendingSet != null) {
      for (PendingSetTemperature pending : pendingSet) {
        if (pending.getState() == ScheduleState.NEED_SCHEDULE_DAY) {
          int incrementedCount = pending.incrementCount();
          // Count 8 means the start day and seven following days all had no usable time. The
          // return ends the loop, so other writes of this remote are not advanced in this call.
          if (incrementedCount > 7) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, 10); // schedule the override in 10 min
            listener.writeTemperatureOverride(uuid, pending.getClientUuid(), pending.getTemperature());
            listener.scheduleAt(uuid, pending.getClientUuid(), cal.getTimeInMillis());
            return;
          }
          int nextDay = nextDay(pending.getDay());
          pending.setDay(nextDay);
          listener.writeScheduleDay(uuid, pending.getClientUuid(), pending.getSlot(), nextDay);
        }
      }
    }
  }

  /**
   * Apply the first slot of the schedule for a pending write that is past its first day.
   *
   * @return <pre>true</pre> if such a {@link PendingSetTemperature} is present and the schedule
   *         is not empty.
   */
  @SuppressWarnings("unchecked")
  private boolean applyFirstPendingSlot(UUID uuid, List daySchedule, String fieldHour, String fieldMinute) {
    // On any day after the first, every time on that day lies ahead, so entry 0 is used; this
    // expects daySchedule in ascending order.
    Set<PendingSetTemperature> pendingSet = registry.get(uuid);
    if (pendingSet != null) {
      for (PendingSetTemperature pending : pendingSet) {
        if (pending.getState() == ScheduleState.NEED_SCHEDULE_DAY) {
          if (pending.getCount() > 1) { // not the first day
            if (daySchedule.size() > 0) {
              // applyTime handles every day-phase write of this remote, not only the one found.
              applyTime(uuid, (int) ((Map)daySchedule.get(0)).get(fieldHour), (int) ((Map)daySchedule.get(0)).get(fieldMinute));
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Set listener.
   */
  public void setListener(ScheduleListener listener) {
    this.listener = listener;
  }

  /**
   * Switch to schedule mode.
   */
  public void activateSchedules(UUID uuid) {
    // Only writes still waiting for the mode advance; writes already further along are left as
    // they are.
    Set<PendingSetTemperature> pendingSet = registry.get(uuid);
    if (pendingSet != null) {
      for (PendingSetTemperature pending : pendingSet) {
        if (pending.getState() == ScheduleState.NEED_CURRENT_MODE) {
          pending.setState(ScheduleState.NEED_ACTIVE_SCHEDULE);
          listener.requestActiveSchedule(uuid, pending.getClientUuid());
        }
      }
    }
  }

  /**
   * Begin processing a day, switch state.
   *
   * @param slot the schedule slot
   */
  public void beginScheduleDay(UUID uuid, byte slot) {
    // DAY_OF_WEEK runs Sunday 1 to Saturday 7; subtracting 2 gives Monday 0 through Saturday 5,
    // and Sunday's -1 becomes 6. The day is taken in UTC.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(new Date());
    int day = cal.get(Calendar.DAY_OF_WEEK) - 2;
    if (day < 0) day = 6; // sunday
    Set<PendingSetTemperature> pendingSet = registry.get(uuid);
    if (pendingSet != null) {
      for (PendingSetTemperature pending : pendingSet) {
        if (pending.getState() == ScheduleState.NEED_ACTIVE_SCHEDULE) {
          pending.setState(ScheduleState.NEED_SCHEDULE_DAY);
          pending.setDay(day);
          // For a fresh request this makes the count 1, marking the current day.
          pending.incrementCount();
          pending.setSlot((int) slot);
          listener.writeScheduleDay(uuid, pending.getClientUuid(), slot, day);
        }
      }
    }
  }

  /**
   * Schedule the pending writes at the next time in the given schedule; if no time is left
   * today, move on to the next day.
   *
   * @param daySchedule list with maps containing the times
   * @param fieldHour field to be used in the maps for hour
   * @param fieldMinute field to be used in the maps for minute
   */
  @SuppressWarnings("unchecked")
  public void schedule(UUID uuid, List daySchedule, String fieldHour, String fieldMinute) {
    // Later days are handled by applyFirstPendingSlot; otherwise this is the first day, and only a
    // time strictly after now in UTC fits.
    if (!applyFirstPendingSlot(uuid, daySchedule, fieldHour, fieldMinute)) {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      cal.setTime(new Date());
      int hourNow = cal.get(Calendar.HOUR_OF_DAY);
      int minuteNow = cal.get(Calendar.MINUTE);
      Integer fittingHour = null;
      Integer fittingMinute = null;
      // Hour and minute values must be non-null Integers; the casts unbox them.
      for (Map times : (List<Map>) daySchedule) { // iterate over hours
        int hour = (int) times.get(fieldHour);
        int minute = (int) times.get(fieldMinute);
        // The first later entry wins, which relies on ascending order. An entry equal to the
        // current minute is skipped.
        if (hour > hourNow) {
          fittingHour = hour;
          fittingMinute = minute;
          break;
        } else if (hour == hourNow && minute > minuteNow) {
          fittingHour = hour;
          fittingMinute = minute;
          break;
        }
      }
      if (fittingHour == null) {
        processPendingDays(uuid);
      } else {
        applyTime(uuid, fittingHour, fittingMinute);
      }
    }
  }


}
