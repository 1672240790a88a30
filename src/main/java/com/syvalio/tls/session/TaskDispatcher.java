package com.syvalio.tls.session;

import java.util.UUID;

/**
 * Reads and writes are queued apart, so one session can have a read task and a write task pending
 * at once.
 */
public interface TaskDispatcher {
	
    /**
     * Enqueue a reading task.
     *
     * @param task task to be enqueued
     */
    void enqueueRead(Runnable task);

    /**
     * Enqueue a writing task.
     *
     * @param task task to be enqueued
     */
    void enqueueWrite(Runnable task);

	/**
	 * Called by the session with its own id whenever it sends close-notify, and after a failed
	 * read task.
	 */
	void onSessionFailed(UUID sessionId);
}
