/*
 * Receives the service's local broadcasts, takes the raw bytes from the "Broadcast_Data" extra,
 * and decodes them through a MessageDispatcher whose registered MessageForwarder passes messages
 * on to the service. A new dispatcher is built for each broadcast, and decoding exceptions are
 * printed while the broadcast is dropped.
 */
package com.dorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvalio.canip.factory.impl.DefaultMessageFactory;
import com.syvalio.canip.listener.impl.MessageDispatcher;

class ServiceMessageReceiver extends BroadcastReceiver {

    final BackgroundGeofencingService service;

    ServiceMessageReceiver(BackgroundGeofencingService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // get byte array extra
        byte[] receivedData = intent.getByteArrayExtra("Broadcast_Data");
        MessageDispatcher dispatcher = new MessageDispatcher(null, new DefaultMessageFactory());
        dispatcher.addListener("widget", new MessageForwarder(this));

        try {
            dispatcher.send(null, receivedData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
