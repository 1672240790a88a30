/*
 * Listener that passes every decoded message to the owning receiver's service through
 * onMessageReceived; the source uuid is ignored.
 */
package com.dorvirio;

import com.syvalio.canip.message.Message;
import com.syvalio.canip.listener.MessageListener;

import java.util.UUID;

class MessageForwarder implements MessageListener {

    final ServiceMessageReceiver receiver;

    MessageForwarder(ServiceMessageReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onMessage(UUID uuid, Message message) {
        receiver.service.onMessageReceived(message);
    }
}
