/*
 * Asks the cloud service to set the status of one device and decodes its reply. The constructor
 * stores the fields and only call() reads them: it builds a GET URL under Constant.URL_NET, blocks
 * for the body and parses it with Gson into a NetResult. When building, sending, waiting or
 * parsing fails, callers get null, never an exception.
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

public class UpdateNetDeviceStatusTask extends SafeAsyncTask<NetResult> {
    private static final String TAG = UpdateNetDeviceStatusTask.class.getSimpleName();
    private String mUsername;
    private String mToken;
    private String mId;
    private int mStatus;

    public UpdateNetDeviceStatusTask(String token, String username, String id, int status) {
        mToken = token;
        mUsername = username;
        mId = id;
        mStatus = status;

    }

    @Override
    public NetResult call() throws Exception {
        NetResult results = null;
        try {
            StringBuffer strUrl = new StringBuffer(Constant.URL_NET);
            strUrl.append("/kt03/UpdateDeviceStatus.json");
            strUrl.append("?token=").append(mToken);
            strUrl.append("&username=").append(URLEncoder.encode(mUsername, Constant.CODE));
            // The server parameter here is deviceId, not id as in the rename request. The int
            // status is appended in decimal form, so 1 becomes "status=1".
            strUrl.append("&deviceId=").append(mId);
            strUrl.append("&status=").append(mStatus);

            Future<String> future = AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(strUrl.toString()), null);
            String responseStr = future.get(10 * 1000, TimeUnit.MILLISECONDS);
            results = new Gson().fromJson(responseStr, NetResult.class);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return results;
    }
}
