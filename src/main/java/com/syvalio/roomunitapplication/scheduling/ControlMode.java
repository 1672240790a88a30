package com.syvalio.roomunitapplication.scheduling;

/**
 * Possible control modes.
 */
enum ControlMode {
  /**
   * Order matters: applyMode matches the received byte against each constant's ordinal.
   */
  SCHEDULE, MANUAL, FROST_PROTECTION, TEMPORARY_OVERRIDE
}
