package kr.co.cyviro.insight.service;

/**
 * Retention Retry Runnable
 */
class RetentionRetryTask implements Runnable {
    /**
     * Response Callback object
     */
    final RetentionCallback callback;
    
    /**
     * Default Constructor
     *
     * @param callback Response Callback object
     */
    RetentionRetryTask(RetentionCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Sends the retention again through the service that owned the failed callback.
     */
    @Override
    public void run() {
        callback.service.sendRetention();
    }
}
