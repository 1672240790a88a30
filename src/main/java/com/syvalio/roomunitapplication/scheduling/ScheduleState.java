/*
 * Steps a pending request passes through: awaiting the mode, then the active schedule, then a
 * schedule day.
 */
package com.syvalio.roomunitapplication.scheduling;

enum ScheduleState {
  NEED_CURRENT_MODE, NEED_ACTIVE_SCHEDULE, NEED_SCHEDULE_DAY
}
