/*
 * Sends a GET to /send/stopLearn.json on the KT03 address in Constant.URL_KT03 over plain HTTP and
 * turns the JSON reply into a KT03ResultObject with Gson. A timeout, network error or JSON that
 * Gson cannot parse all end as a null result, not an exception.
 */
package com.valnofen.kt03.business.kt03.task.kt03;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03ResultObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class StopLearnTask extends SafeAsyncTask<KT03ResultObject> {

    private static final String TAG = StopLearnTask.class.getSimpleName();

    @Override
    public KT03ResultObject call() throws Exception {
        KT03ResultObject entity;
        try {
            StringBuffer sb = new StringBuffer("http://");
            sb.append(Constant.URL_KT03);
            sb.append("/send/stopLearn.json");
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(sb.toString()), null);
            // get blocks this thread until the body arrives; after 10000 ms it throws
            // TimeoutException, which the catch below turns into a null result.
            String responseStr = future.get(10000L, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            entity = gson.fromJson(responseStr, KT03ResultObject.class);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            entity = null;
        }
        return entity;
    }

}
