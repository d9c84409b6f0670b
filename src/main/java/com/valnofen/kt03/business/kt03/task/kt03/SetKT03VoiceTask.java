/*
 * Sends a GET to /device/setDeviceVoice.json on Constant.URL_KT03 with no parameters. It returns
 * the raw reply body, or null on any error or after 10 seconds.
 */
package com.valnofen.kt03.business.kt03.task.kt03;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SetKT03VoiceTask extends SafeAsyncTask<String> {

    private final static String TAG = SetKT03VoiceTask.class.getSimpleName();

    public SetKT03VoiceTask() {
    }

    @Override
    public String call() throws Exception {
        String result = null;
        try {
            StringBuffer url = new StringBuffer();
            url.append("http://")
                    .append(Constant.URL_KT03)
                    .append("/device/setDeviceVoice.json");
            Log.d(TAG, "=code=" + url.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(url.toString()), null);
            // The body comes back unparsed, so reading the reply is left to the caller.
            result = future.get(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            result = null;
        }
        return result;
    }
}
