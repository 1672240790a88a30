/*
 * Passes each message the dispatcher decodes to the receiver's service, dropping the sender id and
 * passing null in its place.
 */
package com.syvalio.roomunitapplication.widget;

import com.syvalio.canip.listener.MessageListener;
import com.syvalio.canip.message.Message;

import java.util.UUID;

class MessageResponseListener implements MessageListener {
   final ServiceMessageReceiver receiver;
   
   MessageResponseListener(ServiceMessageReceiver receiver) {
      this.receiver = receiver;
   }
   
   @Override
   public void onMessage(UUID sender, Message message) {
      receiver.service.onMessageReceived(null, message);
   }
}
