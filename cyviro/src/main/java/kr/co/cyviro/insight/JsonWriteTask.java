/*
 * Appends JSON records to a disk-backed queue file on a background thread, then on the main thread
 * refreshes the tracker and may trigger a send. Each object passed to execute becomes one queue
 * entry holding the bytes of its string form, in a file chosen by the data type's prefix and the
 * suffix. The background step always raises a per-suffix counter in ThreadChecker, and
 * onPostExecute reads and updates fields shared with the BSTracker instance.
 */
package kr.co.cyviro.insight;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import kr.co.cyviro.insight.lib.squareup.tape.QueueFile;
import kr.co.cyviro.insight.lib.tracker.InstallInfoStore;
import kr.co.cyviro.insight.lib.tracker.ThreadChecker;
import kr.co.cyviro.insight.lib.values.DataType;

import org.json.JSONObject;

class JsonWriteTask extends AsyncTask<JSONObject, Void, Void> {
    final DataType valueType;
    final String fileSuffix;
    final BSTracker tracker;

    JsonWriteTask(BSTracker trkInstance, DataType type, String suffix) {
        this.tracker = trkInstance;
        this.valueType = type;
        this.fileSuffix = suffix;
    }

    @Override
    protected Void doInBackground(JSONObject... objects) {

        try {
            // File path is files/cyviro/<type prefix><suffix>.CyviRo. The file is opened
            // and closed once per task, not kept open.
            QueueFile dstFile = new QueueFile(new File(tracker.mContext.getFilesDir().getPath() + "/cyviro/" + valueType.getFilePrefix() + fileSuffix + ".CyviRo"));
            try {
                for (JSONObject item : objects) {
                    dstFile.add(item.toString().getBytes());
                    if (CyviRoCore.FLAG_OF_PRINT_LOG) {
                        Log.i("DEBUG_CYVIRO_JSON_WRITE_QUEUE", "BSTracker.putMap.doInBackground : " + item.toString() + "/ Thread id: " + Thread.currentThread().getId());
                    }
                }
            } finally {
                // Closing in finally releases the file even when an add throws partway through the
                // batch.
                dstFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success and after any caught failure, so the counter rises once per task
            // whatever happened to the write.
            ThreadChecker.incrementSubCount(fileSuffix);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            tracker.updateDocument();
            if (valueType == DataType.TYPE_REVENUE) {
                InstallInfoStore.getInstance(tracker.mContext).markRevenue();
            }
            // Example: with dataSendMode not 1, completions seen while trkCounter is 0 through 9
            // each send and raise it; at 10 no send happens here. Mode 1 sends on every
            // completion.
            if (tracker.dataSendMode == 1
                    || tracker.trkCounter < 10) {
                tracker.trkCounter++;
                tracker.sendTransaction();
            }
            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO_JSON_WRITE_QUEUE", "BSTracker.putMap.onPostExecute!!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
