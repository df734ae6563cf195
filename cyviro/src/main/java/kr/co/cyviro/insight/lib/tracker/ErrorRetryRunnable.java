/*
 * SendCallback.onError posts this; it restarts the whole send by calling sendDocuments on the
 * callback's DocumentManager.
 */
package kr.co.cyviro.insight.lib.tracker;

class ErrorRetryRunnable implements Runnable {
    final SendCallback callback;

    ErrorRetryRunnable(SendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.sender.sendDocuments();
    }
}
