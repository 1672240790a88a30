package com.syvalio.roomunitapplication.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.syvalio.canip.listener.impl.MessageDispatcher;
import com.syvalio.canip.factory.impl.DefaultMessageFactory;

import java.util.concurrent.TimeUnit;

/**
 * Checks extras in a fixed order: data response, then connection status, then TLS result. An
 * intent carrying several is handled only for the first that matches.
 */
class ServiceMessageReceiver extends BroadcastReceiver {
   final AppWidgetService service;
   
   ServiceMessageReceiver(AppWidgetService service) {
      super();
      this.service = service;
   }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      // A broadcast queued before the service's destroy is still delivered after it; the
      // destroyed service ignores it.
      if (service.scheduler.isShutdown())
         return;
      // any intent should include an extra, check this out
      Logger.debug("Received intent, action=" + intent.getAction() + " with extras: "
            + intent.toString());
      // check if this is a response to a sent message
      if (intent.hasExtra("Broadcast_Data")) {
         service.widgetUpdater.setDisplayState(View.GONE);
         // A data response shows the connection works, so any pending retry is cancelled before
         // the payload is decoded.
         service.updating = true;
         // stop any retry schedule that is active.
         service.cancelRetry();
         service.retrying = false;
         byte[] response = intent.getByteArrayExtra("Broadcast_Data");
         // deserialise the message
         MessageDispatcher dispatcher = new MessageDispatcher(null, new DefaultMessageFactory());
         dispatcher.addListener("widget", new MessageResponseListener(this));
         try {
            dispatcher.send(null, response);
         }
         catch (Exception commException) {
            commException.printStackTrace();
         }
      } // check if this is a connection status response from the connection service
      else if (intent.hasExtra("Broadcast_Connection")) {
         service.updating = intent.getBooleanExtra("Broadcast_Connection", false);
         Logger.debug("Is the connection still active? " + service.updating);
         service.widgetUpdater.setDisplayState(service.updating ? View.GONE : View.VISIBLE);
         // update the progress of the widget
         if (!service.updating) {
            service.widgetUpdater.setStatus(View.GONE);
            service.sendCount.incrementAndGet();
            // Only one reconnect is pending at a time. Further disconnect reports within the five
            // seconds only raise sendCount.
            if (service.retryFuture == null || service.retryFuture.isDone()) {
               service.retryFuture = service.scheduler.schedule(
                     new ReconnectTask(this), 5, TimeUnit.SECONDS);
            }
         }
         else {
            // A live connection resets the send counter.
            service.sendCount.set(0);
         }
      } // check if the connection has failed for some reason (TLS)
      else if (intent.hasExtra("Broadcast_TLS_Connection")) {
         boolean success = intent.getBooleanExtra("Broadcast_TLS_Connection", false);
         if (!success) {
            // Only failures are counted; a successful TLS result changes nothing.
            service.retryCount.incrementAndGet();
            service.requestUpdate();
         }
      }
   }
}
