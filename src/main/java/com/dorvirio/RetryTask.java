/*
 * Scheduled job that calls scheduleRetry again with the same callback, which resends both requests
 * and may schedule the next job.
 */
package com.dorvirio;

class RetryTask implements java.lang.Runnable  {

    final BackgroundGeofencingService service;
    final CoordinatePairCallback listener;

    RetryTask(BackgroundGeofencingService service, CoordinatePairCallback listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.service.scheduleRetry(listener);
    }
}
