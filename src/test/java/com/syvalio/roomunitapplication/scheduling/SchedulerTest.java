/*
 * Checks the scheduling logic by recording every ScheduleListener call: writes and requests go
 * into calls as short strings, and the end times passed to scheduleAt go into endTimes. One test
 * drives ScheduleManager through applyMode. The others put a PendingSetTemperature into the
 * registry shared with the Scheduler, set its state, day, slot and count, and feed it schedule
 * days as lists of hour and minute maps. The registry holds the object itself, so changing it
 * between calls changes what the Scheduler sees next.
 */
package com.syvalio.roomunitapplication.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class SchedulerTest {

    private final UUID remote = UUID.randomUUID();
    private final UUID client = UUID.randomUUID();
    private final List<String> calls = new ArrayList<>();
    private final List<Long> endTimes = new ArrayList<>();
    private final ScheduleListener recorder = new ScheduleListener() {
        @Override
        public void requestCurrentMode(UUID remoteUuid, UUID clientUuid) {
            calls.add("mode?");
        }

        @Override
        public void writeScheduleDay(UUID remoteUuid, UUID clientUuid, int slot, int day) {
            calls.add("schedule? " + slot + " " + day);
        }

        @Override
        public void writeTemperature(UUID remoteUuid, UUID clientUuid, Double temperature) {
            calls.add("manual " + temperature);
        }

        @Override
        public void scheduleAt(UUID remoteUuid, UUID clientUuid, Long timeInMillis) {
            endTimes.add(timeInMillis);
        }

        @Override
        public void requestActiveSchedule(UUID remoteUuid, UUID clientUuid) {
            calls.add("slot?");
        }

        @Override
        public void writeTemperatureOverride(UUID remoteUuid, UUID clientUuid, Double temperature) {
            calls.add("override " + temperature);
        }
    };
    private final PendingWriteRegistry registry = new PendingWriteRegistry();
    private final Scheduler scheduler = new Scheduler(registry);

    @Before
    public void setUp() {
        scheduler.setListener(recorder);
    }

    /**
     * A pending write that is already waiting for a schedule day, in slot 1, with its count raised
     * count times; the tests use the count as the number of days already looked at.
     */
    private PendingSetTemperature pendingDay(int day, int count) {
        PendingSetTemperature pending = new PendingSetTemperature(remote, client, 21.0);
        pending.setState(ScheduleState.NEED_SCHEDULE_DAY);
        pending.setDay(day);
        pending.setSlot(1);
        for (int i = 0; i < count; i++) {
            pending.incrementCount();
        }
        registry.add(pending);
        return pending;
    }

    /**
     * Takes hour and minute pairs, so times(0, 0, 23, 59) gives 00:00 and 23:59, each as a map
     * under the keys later passed to schedule; an odd number of arguments throws.
     */
    private static List<Map<String, Object>> times(int... hourMinutes) {
        List<Map<String, Object>> times = new ArrayList<>();
        for (int i = 0; i < hourMinutes.length; i += 2) {
            Map<String, Object> time = new HashMap<>();
            time.put("hour", hourMinutes[i]);
            time.put("minutes", hourMinutes[i + 1]);
            times.add(time);
        }
        return times;
    }

    /**
     * Both now and the end times are read in UTC.
     */
    private static Calendar utc(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    @Test
    public void eachControlModeHasItsBranch() {
        // ScheduleManager is a process-wide instance, so the steps below share its state.
        ScheduleManager manager = ScheduleManager.getInstance();
        manager.setListener(recorder);

        manager.setTemperature(remote, client, 21.0);
        manager.applyMode(remote, (byte) ControlMode.MANUAL.ordinal());
        // The second MANUAL report adds nothing: only one manual write is expected.
        manager.applyMode(remote, (byte) ControlMode.MANUAL.ordinal());
        assertEquals(List.of("mode?", "manual 21.0"), calls);

        calls.clear();
        manager.setTemperature(remote, client, 21.5);
        manager.applyMode(remote, (byte) ControlMode.TEMPORARY_OVERRIDE.ordinal());
        assertEquals(List.of("mode?", "override 21.5"), calls);

        calls.clear();
        manager.setTemperature(remote, client, 22.0);
        manager.applyMode(remote, (byte) ControlMode.FROST_PROTECTION.ordinal());
        // Frost protection writes nothing; the later SCHEDULE report for the same remote then asks
        // for the active slot.
        assertEquals(List.of("mode?"), calls);
        manager.applyMode(remote, (byte) ControlMode.SCHEDULE.ordinal());
        assertEquals(List.of("mode?", "slot?"), calls);
    }

    @Test
    public void firstDayTakesTheNextSlotAndALaterDayItsFirst() {
        PendingSetTemperature pending = new PendingSetTemperature(remote, client, 21.0);
        pending.setState(ScheduleState.NEED_ACTIVE_SCHEDULE);
        registry.add(pending);
        Calendar today = utc(System.currentTimeMillis());
        // Calendar numbers Sunday 1 to Saturday 7; adding 5 and taking the remainder by 7 gives
        // Monday 0 to Sunday 6, e.g. Wednesday, 4, becomes 2.
        int weekday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;

        scheduler.beginScheduleDay(remote, (byte) 1);
        assertEquals(List.of("schedule? 1 " + weekday), calls);

        // With count 0 the end is the next slot today: any time of day lies after 00:00, so 23:59
        // today is expected.
        scheduler.schedule(remote, times(0, 0, 23, 59), "hour", "minutes");
        Calendar end = utc(endTimes.get(0));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, end.get(Calendar.MINUTE));

        // A raised count marks a later day, whose first slot is taken: 00:00 tomorrow.
        pending.incrementCount();
        scheduler.schedule(remote, times(0, 0, 23, 59), "hour", "minutes");
        end = utc(endTimes.get(1));
        today.add(Calendar.DATE, 1);
        assertEquals(today.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(List.of("schedule? 1 " + weekday, "override 21.0", "override 21.0"), calls);
    }

    @Test
    public void aDayWithoutSlotsMovesToTheNextAndSundayWrapsToMonday() {
        PendingSetTemperature pending = pendingDay(2, 1);

        // Day 2 with no slots asks for day 3; after setting day 6, Sunday, the next request wraps
        // to 0, Monday.
        scheduler.schedule(remote, times(), "hour", "minutes");
        pending.setDay(6);
        scheduler.schedule(remote, times(), "hour", "minutes");

        assertEquals(List.of("schedule? 1 3", "schedule? 1 0"), calls);
    }

    @Test
    public void afterSevenDaysWithoutSlotsItOverridesTenMinutesAhead() {
        pendingDay(4, 7);

        long before = System.currentTimeMillis();
        scheduler.schedule(remote, times(), "hour", "minutes");

        assertEquals(List.of("override 21.0"), calls);
        long ahead = endTimes.get(0) - before;
        // 600000 ms is ten minutes, and the upper bound leaves 10 s for the call itself.
        assertTrue(ahead >= 600000 && ahead < 610000);
    }
}
