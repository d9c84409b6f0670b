/*
 * Asks the device for its learned IR code with a GET to /ir/getLearnCode.json on
 * Constant.URL_KT03. It waits up to 10 seconds and parses the reply into a KT03GetLearnCodeObject.
 */
package com.valnofen.kt03.business.kt03.task.kt03;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03GetLearnCodeObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetLearnCodeTask extends SafeAsyncTask<KT03GetLearnCodeObject> {

    private final static String TAG = GetLearnCodeTask.class.getSimpleName();

    public GetLearnCodeTask() {
    }

    @Override
    public KT03GetLearnCodeObject call() throws Exception {
        // Starts as null and the catch does not reset it. A timeout or bad JSON leaves it null
        // because the assignment never completes.
        KT03GetLearnCodeObject result = null;
        try {
            StringBuffer url = new StringBuffer();
            url.append("http://")
                    .append(Constant.URL_KT03)
                    .append("/ir/getLearnCode.json");
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(url.toString()), null);
            String responseStr = future.get(10000, TimeUnit.MILLISECONDS);

            result = new Gson().fromJson(responseStr, KT03GetLearnCodeObject.class);

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return result;
    }
}
