/*
 * Sends a GET to /upgrade with cmd=start on the KT03 address in Constant.URL_KT03 and returns the
 * raw response text without parsing it. Any failure, including no reply within ten seconds, yields
 * null.
 */
package com.valnofen.kt03.business.kt03.task.kt03;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class UpgradeFirmwareTask extends SafeAsyncTask<String> {

    private static final String TAG = UpgradeFirmwareTask.class.getSimpleName();

    @Override
    public String call() throws Exception {
        String entity;
        try {
            StringBuffer sb = new StringBuffer("http://");
            sb.append(Constant.URL_KT03);
            sb.append("/upgrade?cmd=start");
            Log.d(TAG,sb.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(sb.toString()), null);
            // The body is returned as it arrives, so callers must read the string themselves; null
            // means the request failed or timed out.
            entity = future.get(10000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            entity = null;
        }
        return entity;
    }

}
