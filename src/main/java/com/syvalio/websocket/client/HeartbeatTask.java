/*
 * Sends an empty text message over one websocket session each time it runs; RemoteNodeClient
 * schedules it at a fixed rate once a connection opens.
 */
package com.syvalio.websocket.client;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;

class HeartbeatTask implements Runnable {

    final RemoteNodeClient owner;
    final Session session;

    HeartbeatTask(RemoteNodeClient adapter, Session session) {
        this.owner = adapter;
        this.session = session;
    }

    @Override
    public void run() {
        RemoteEndpoint remote = session.getRemote();

        // When the session has no remote endpoint nothing is sent, and the task waits for its next
        // run.
        if (remote != null) {
            remote.sendStringByFuture("");
        }
    }
}
