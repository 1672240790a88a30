/*
 * Reads the shared setpoint and sends it as the manual temperature to the room unit named by the
 * service's destinationUuid string.
 */
package com.syvalio.roomunitapplication.widget;

import java.util.UUID;

// sends the current setpoint as the manual temperature
class TemperatureSendTask implements Runnable {
   final AppWidgetService service;
   
   TemperatureSendTask(AppWidgetService service) {
      this.service = service;
   }
   
   @Override
   public void run() {
      Double temperature = WidgetState.getSetpoint();
      service.roomUnitManager.setManualTemperature(
            UUID.fromString(service.destinationUuid), null, temperature);
   }
}
