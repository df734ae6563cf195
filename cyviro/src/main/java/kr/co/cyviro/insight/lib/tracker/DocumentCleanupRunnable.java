/*
 * Removes the first queued document name and its ThreadChecker entries, saves the shortened list
 * under "DocumentTarget" in documentDb, then starts the next round through sendDocuments.
 */
package kr.co.cyviro.insight.lib.tracker;

class DocumentCleanupRunnable implements Runnable {
    final DocumentManager sender;

    DocumentCleanupRunnable(DocumentManager ref) {
        sender = ref;
    }

    @Override
    public void run() {

        if (sender.documentNames != null && sender.documentNames.size() > 0) {
            ThreadChecker.removeThreadCheck((String) sender.documentNames.get(0));
            sender.documentNames.remove(0);
        }

        sender.documentDb.putStringList("DocumentTarget", sender.documentNames);
        sender.sendDocuments();

    }
}
