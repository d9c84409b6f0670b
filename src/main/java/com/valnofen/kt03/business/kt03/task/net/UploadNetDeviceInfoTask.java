/*
 * Uploads a device description for a user to the cloud service. The constructor keeps the token,
 * username and NetDeviceInfoObject. call() serializes that object to JSON, puts it in the query
 * string of a GET request under Constant.URL_NET and parses the reply into a NetResult. On any
 * exception the error is logged and null is returned.
 */
package com.valnofen.kt03.business.kt03.task.net;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.net.NetDeviceInfoObject;
import com.valnofen.kt03.business.kt03.obj.net.NetResult;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URLEncoder;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class UploadNetDeviceInfoTask extends SafeAsyncTask<NetResult> {
    private static final String TAG = UploadNetDeviceInfoTask.class.getSimpleName();
    private String mUsername;
    private NetDeviceInfoObject mNetDeviceInfoObject;
    private String mToken;

    public UploadNetDeviceInfoTask(String token, String username, NetDeviceInfoObject netDeviceInfoObject) {
        mToken = token;
        mUsername = username;
        mNetDeviceInfoObject = netDeviceInfoObject;
    }

    @Override
    public NetResult call() throws Exception {
        NetResult results = null;
        try {
            StringBuffer strUrl = new StringBuffer(Constant.URL_NET);
            strUrl.append("/kt03/postDevice.json");
            strUrl.append("?username=").append(URLEncoder.encode(mUsername, Constant.CODE));
            // The whole device object travels in the URL. Gson turns it into JSON text, then
            // URLEncoder escapes its braces, quotes and commas with Constant.CODE so the JSON
            // stays a single parameter value.
            strUrl.append("&deviceInfo=").append(URLEncoder.encode(new Gson().toJson(mNetDeviceInfoObject), Constant.CODE));
            strUrl.append("&token=").append(mToken);
            Future<String> future = AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(strUrl.toString()), null);
            String responseStr = future.get(10 * 1000, TimeUnit.MILLISECONDS);
            results = new Gson().fromJson(responseStr, NetResult.class);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return results;
    }
}
