/*
 * Fetches the device information the service holds for a user, identified by token and username,
 * and parses the reply into a NetDeviceInfo. call() waits up to ten seconds, and any failure while
 * building the URL, sending the request or parsing the reply returns null. The request URL is not
 * logged.
 */
package com.valnofen.kt03.business.kt03.task.net;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.net.NetDeviceInfo;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URLEncoder;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetNetDeviceInfoTask extends SafeAsyncTask<NetDeviceInfo> {

    private static final String TAG = GetNetDeviceInfoTask.class.getSimpleName();
    private String mToken;
    private String  mUsername;

    public GetNetDeviceInfoTask(String token, String username) {
        mToken = token;
        mUsername = username;
    }

    @Override
    public NetDeviceInfo call() throws Exception {
        NetDeviceInfo entity;
        try {
            StringBuffer sb = new StringBuffer(Constant.URL_NET);
            sb.append("/kt03/GetDevice.json");
            // Only username is URL-encoded. A null username makes URLEncoder throw and the task
            // returns null, while token is sent as given.
            sb.append("?").append("token=").append(mToken).append("&username=").append(URLEncoder.encode(mUsername, Constant.CODE));
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(sb.toString()), null);
            String responseStr = future.get(10000L, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            entity = gson.fromJson(responseStr, NetDeviceInfo.class);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            entity = null;
        }
        return entity;
    }

}
