/*
 * Moves each task from the owner's sendQueue, which enqueueRead fills, into sendExecutor while
 * running stays true.
 */
package com.syvalio.remote.node.tls;

class SendTaskLoop implements Runnable {
    final TlsSessionManager owner;

    SendTaskLoop(TlsSessionManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (owner.running) {
            try {
                // take blocks until a task arrives; an interrupt is swallowed and the running flag
                // is checked again.
                Runnable runnable = (Runnable) this.owner.sendQueue.take();
                this.owner.sendExecutor.execute(runnable);
            }
            catch (InterruptedException e) {}
        }
    }
}
