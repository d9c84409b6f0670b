/*
 * Stores a new status for one air conditioner device of a user on the service and parses the reply
 * into a NetResult. The constructor takes token, username, device id and status. call() sends them
 * as a GET, waits up to ten seconds and returns null on any request or parse failure.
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

public class UpdateAirConditionerStatusTask extends SafeAsyncTask<NetResult> {

    private static final String TAG = UpdateAirConditionerStatusTask.class.getSimpleName();
    private String mToken, mUsername, mId, mAirStatus;

    public UpdateAirConditionerStatusTask(String token, String username, String id, String airStatus) {
        mToken = token;
        mUsername = username;
        mId = id;
        mAirStatus = airStatus;

    }

    @Override
    public NetResult call() throws Exception {
        NetResult entity;
        try {
            StringBuffer sb = new StringBuffer(Constant.URL_NET);
            sb.append("/kt03/UpdateConditionerStatus.json");
            // username and status are URL-encoded; token and deviceId are not. String.valueOf
            // turns a null status into the text "null", which is then sent, whereas a null
            // username makes URLEncoder throw and the result null.
            sb.append("?").append("token=").append(mToken).append("&username=").append(URLEncoder.encode(mUsername, Constant.CODE)).append("&deviceId=").append(mId).append("&conditionerStatus=").append(URLEncoder.encode(String.valueOf(mAirStatus), Constant.CODE));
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

}
