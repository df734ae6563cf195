/*
 * SendCallback.onResponse posts this when a reply fails the fail check; it retries through
 * sendDocuments.
 */
package kr.co.cyviro.insight.lib.tracker;

class RetryRunnable implements Runnable {
    final SendCallback callback;

    RetryRunnable(SendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.sender.sendDocuments();
    }
}
