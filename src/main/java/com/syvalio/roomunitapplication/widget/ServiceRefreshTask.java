package com.syvalio.roomunitapplication.widget;

// directly asks the service to start its connection
class ServiceRefreshTask implements Runnable {
   final AppWidgetService service;
   
   ServiceRefreshTask(AppWidgetService service) {
      this.service = service;
   }
   
   @Override
   public void run() {
      // Unlike ReconnectTask, this bypasses requestUpdate and calls startConnection directly.
      service.startConnection();
   }
}
