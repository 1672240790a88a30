/*
 * Turns TLS session close and error events into a local broadcast with the TLS connection flag set
 * to false. Both events produce the same intent, and the session UUID is not used.
 */
package com.syvalio.roomunitapplication.e2e;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvalio.tls.session.SessionObserver;

import java.util.UUID;

class TlsStatusNotifier implements SessionObserver {
  final WebSocketManager owner;

  TlsStatusNotifier(WebSocketManager owner) {
    this.owner = owner;
  }

  private void notifyTlsDisconnected() {
    Intent connection = new Intent("Broadcast_Action").putExtra("Broadcast_TLS_Connection", false);
    LocalBroadcastManager.getInstance(owner.context).sendBroadcast(connection);
  }

  @Override
  public void onSessionClosed(UUID uuid) {
    notifyTlsDisconnected();
  }

  @Override
  public void onSessionError(UUID uuid) {
    notifyTlsDisconnected();
  }
}
