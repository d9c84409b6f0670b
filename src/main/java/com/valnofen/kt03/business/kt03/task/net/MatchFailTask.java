/*
 * Reports a device that could not be matched to /KT03/unabledevice.json. The device is described
 * by brand, series and a free-text description, sent with the user's name and token, and the reply
 * is parsed into a NetResult. All five values go through encode(), so any of them may be null. The
 * call waits up to ten seconds and yields null on a network error, a timeout or JSON that cannot
 * be parsed.
 */
package com.valnofen.kt03.business.kt03.task.net;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.net.NetResult;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URLEncoder;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MatchFailTask extends SafeAsyncTask<NetResult> {

    private static final String TAG = MatchFailTask.class.getSimpleName();
    private String mBrand;
    private String mSeries;
    private String mDescription;
    private String mUsername;
    private String mToken;

    public MatchFailTask(String brand, String series, String description, String username, String token) {
        mBrand = brand;
        mSeries = series;
        mDescription = description;
        mUsername = username;
        mToken = token;

    }

    @Override
    public NetResult call() throws Exception {
        NetResult entity;
        try {
            StringBuffer sb = new StringBuffer(Constant.URL_NET);
            sb.append("/KT03/unabledevice.json");
            // Values are sent in the order brand, series, description, username, token. A brand of
            // "A&B" is encoded as "A%26B", so the ampersand cannot split the query.
            sb.append("?").append("brand=").append(encode(mBrand))
                    .append("&series=").append(encode(mSeries)).append("&description=").append(encode(mDescription))
                    .append("&username=").append(encode(mUsername)).append("&token=").append(encode(mToken));
            Log.d(TAG, sb.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(sb.toString()), null);
            String responseStr = future.get(10000L, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            entity = gson.fromJson(responseStr, NetResult.class);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            entity = null;
        }
        return entity;
    }

    /**
     * Null becomes an empty parameter value instead of a NullPointerException from URLEncoder.
     */
    private static String encode(String value) throws Exception {
        return value == null ? "" : URLEncoder.encode(value, Constant.CODE);
    }

}
