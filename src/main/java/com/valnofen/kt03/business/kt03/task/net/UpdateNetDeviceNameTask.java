/*
 * Asks the cloud service to rename one device and decodes its reply. The constructor only stores
 * the token, username, device id and new name; call() builds a GET URL under Constant.URL_NET,
 * waits for the body and parses it with Gson into a NetResult. Any failure, including a null
 * username or name, ends in the catch and gives null instead of an exception.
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

public class UpdateNetDeviceNameTask extends SafeAsyncTask<NetResult> {
    private static final String TAG = UpdateNetDeviceNameTask.class.getSimpleName();
    private String mUsername;
    private String mToken;
    private String mId;
    private String mName;

    public UpdateNetDeviceNameTask(String token, String username, String id, String name) {
        mToken = token;
        mUsername = username;
        mId = id;
        mName = name;

    }

    @Override
    public NetResult call() throws Exception {
        NetResult results = null;
        try {
            StringBuffer strUrl = new StringBuffer(Constant.URL_NET);
            strUrl.append("/kt03/UpdateDeviceName.json");
            strUrl.append("?token=").append(mToken);
            // Username and name are URL-encoded with Constant.CODE so that spaces and non-ASCII
            // text survive in the query string.
            strUrl.append("&username=").append(URLEncoder.encode(mUsername, Constant.CODE));
            strUrl.append("&id=").append(mId);
            strUrl.append("&name=").append(URLEncoder.encode(mName, Constant.CODE));

            Future<String> future = AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(strUrl.toString()), null);
            // Waits at most 10 seconds (10 * 1000 ms). A slower reply makes get throw
            // TimeoutException, which is logged below and leaves the result null.
            String responseStr = future.get(10 * 1000, TimeUnit.MILLISECONDS);
            results = new Gson().fromJson(responseStr, NetResult.class);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return results;
    }
}
