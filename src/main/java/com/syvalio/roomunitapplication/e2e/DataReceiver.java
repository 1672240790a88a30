/*
 * Receives data coming back from the transport and republishes it as a local broadcast tagged with
 * the manager's last message id and destination. It then asks the manager to send the next queued
 * payload, so the queue moves forward one entry per received reply.
 */
package com.syvalio.roomunitapplication.e2e;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvalio.canip.session.Sender;

import java.util.UUID;

class DataReceiver implements Sender {
  final WebSocketManager owner;

  DataReceiver(WebSocketManager owner) {
    this.owner = owner;
  }

  @Override
  public void send(UUID uuid, byte[] data) {
    Intent dataBroadCast = new Intent("Broadcast_Action").putExtra("Broadcast_Data", data).putExtra("Broadcast_Message_Id", owner.messageId)
        .putExtra("Broadcast_Destination_Id", owner.destination);
    LocalBroadcastManager.getInstance(owner.context).sendBroadcast(dataBroadCast);
    owner.sendNextPending();
  }
}
