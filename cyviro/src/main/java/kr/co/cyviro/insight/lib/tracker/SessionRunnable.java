/*
 * Triggers a send with reset by calling sendDocumentsWithReset(true) on the DocumentManager it was
 * built with.
 */
package kr.co.cyviro.insight.lib.tracker;

class SessionRunnable implements Runnable {
    final DocumentManager sender;

    SessionRunnable(DocumentManager ref) {
        sender = ref;
    }

    @Override
    public void run() {
        sender.sendDocumentsWithReset(true);
    }
}
