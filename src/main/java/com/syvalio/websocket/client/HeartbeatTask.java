package com.syvalio.websocket.client;

import org.a.a.c.a.g;
import org.a.a.c.a.h;

class HeartbeatTask implements Runnable {

    final RemoteNodeClient owner;
    final h session;

    HeartbeatTask(RemoteNodeClient adapter, h session) {
        this.owner = adapter;
        this.session = session;
    }

    @Override
    public void run() {
        g remote = session.h_();

        if (remote != null) {
            remote.a("");
        }
    }
}
