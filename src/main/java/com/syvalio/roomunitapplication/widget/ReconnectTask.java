/*
 * Scheduled retry that asks the receiver's service to request a fresh update when it runs.
 */
package com.syvalio.roomunitapplication.widget;

class ReconnectTask implements Runnable {
   final ServiceMessageReceiver receiver;
   
   ReconnectTask(ServiceMessageReceiver receiver) {
      this.receiver = receiver;
   }
   
   @Override
   public void run() {
      receiver.service.requestUpdate();
   }
}
