/*
 * SendCallback.onTimeout posts this; it moves on through sendNextDocument instead of restarting
 * the whole send with sendDocuments.
 */
package kr.co.cyviro.insight.lib.tracker;

class NextDocumentRunnable implements Runnable {
    final SendCallback callback;

    NextDocumentRunnable(SendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.sender.sendNextDocument();
    }
}
