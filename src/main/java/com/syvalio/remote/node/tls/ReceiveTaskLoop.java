/*
 * Moves each task from the owner's receiveQueue, which enqueueWrite fills, into receiveExecutor
 * while running stays true.
 */
package com.syvalio.remote.node.tls;

class ReceiveTaskLoop implements Runnable {
    final TlsSessionManager owner;

    ReceiveTaskLoop(TlsSessionManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (owner.running) {
            try {
                // take blocks until a task arrives; an interrupt is swallowed and the running flag
                // is checked again.
                Runnable runnable = (Runnable) this.owner.receiveQueue.take();
                this.owner.receiveExecutor.execute(runnable);
            }
            catch (InterruptedException e) {}
        }
    }
}
