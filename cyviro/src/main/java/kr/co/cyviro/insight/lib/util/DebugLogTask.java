/*
 * Sends a debug message as a broadcast off the main thread, only when the Config value "debugFlag"
 * is true. doInBackground hands straight to sendDebugLog, and receivers for the DEBUG_LOG action
 * read the text from the "message" extra.
 */
package kr.co.cyviro.insight.lib.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kr.co.cyviro.insight.lib.config.Config;

/**
 * debugFlag 설정 시 디버그 로그 메시지를 브로드캐스트로 전송하는 태스크
 */
final class DebugLogTask extends AsyncTask<Void, Integer, Void> {
        final String message;
        final Context context;

        DebugLogTask(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        protected Void sendDebugLog(Void... params) {
            if ((Boolean) Config.getInstance(this.context).get("debugFlag", Boolean.class)) {
                // The pattern ends in "] " so that the message text follows the bracketed
                // timestamp after a space.
                SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd / HH:mm:ss ] ", Locale.KOREA);
                Long now = System.currentTimeMillis();

                Intent i = new Intent();
                i.setAction("cyviro.intent.action.DEBUG_LOG");
                // SimpleDateFormat.format(Object) treats a Number as epoch milliseconds, so the
                // boxed Long is formatted as the current time.
                i.putExtra("message", sdf.format(now) + message);
                this.context.sendBroadcast(i);
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendDebugLog(params);
        }
    }
