package com.valnofen.kt03.business.kt03.task.kt03;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03ResultObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URLEncoder;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Asks the device at Constant.URL_KT03 to send an IR code. The code is URL-encoded, as its text
 * is opaque. Returns the parsed result, or null on failure, on a timeout or on an empty body.
 */
public class SendIRCodeTask extends SafeAsyncTask<KT03ResultObject> {

    private final static String TAG = SendIRCodeTask.class.getSimpleName();

    private String mCode;

    public SendIRCodeTask(String code) {
        mCode = code;
    }

    @Override
    public KT03ResultObject call() throws Exception {
        KT03ResultObject result = null;
        try {
            StringBuffer url = new StringBuffer();
            url.append("http://")
                    .append(Constant.URL_KT03)
                    .append("/send/sendCode.json?code=")
                    .append(URLEncoder.encode(mCode, Constant.CODE));
            Log.d(TAG, url.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(url.toString()), null);
            String responseStr = future.get(10000, TimeUnit.MILLISECONDS);
            result = new Gson().fromJson(responseStr, KT03ResultObject.class);

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return result;
    }
}
