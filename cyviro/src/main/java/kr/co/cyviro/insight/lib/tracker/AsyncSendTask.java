/*
 * Writes one document's JSON payload through DocumentManager.writeDocumentFile on an AsyncTask
 * background thread, keeping the file write off the calling thread; the task produces no result.
 */
package kr.co.cyviro.insight.lib.tracker;

import android.os.AsyncTask;

import org.json.JSONObject;

class AsyncSendTask extends AsyncTask<Void, Void, Void> {
    final DocumentManager sender;

    final String documentId;
    final JSONObject payload;

    AsyncSendTask(DocumentManager ref, String documentId, JSONObject payload) {
        this.sender = ref;

        this.documentId = documentId;
        this.payload = payload;
    }

    @Override
    protected Void doInBackground(Void... params) {
        sender.writeDocumentFile(documentId, payload);

        return null;
    }
}
