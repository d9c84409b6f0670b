/*
 * Fetches a user's link record from /kt03/GetUserLink.json, parses it into a NetUserLinkObject and
 * normalises its version field. The request waits up to ten seconds, and a failure of the request
 * or the parse gives null.
 */
package com.valnofen.kt03.business.kt03.task.net;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.net.NetUserLinkObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URLEncoder;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetUserLinkTask extends SafeAsyncTask<NetUserLinkObject> {

    private static final String TAG = GetUserLinkTask.class.getSimpleName();
    private String mToken;
    private String mUsername;

    public GetUserLinkTask(String token, String username) {
        mToken = token;
        mUsername = username;
    }

    @Override
    public NetUserLinkObject call() throws Exception {
        NetUserLinkObject entity;
        try {
            StringBuffer sb = new StringBuffer(Constant.URL_NET);
            sb.append("/kt03/GetUserLink.json");
            sb.append("?").append("token=").append(mToken).append("&username=").append(URLEncoder.encode(mUsername, Constant.CODE));
            Log.d(TAG, sb.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(sb.toString()), null);
            String responseStr = future.get(10000L, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            entity = gson.fromJson(responseStr, NetUserLinkObject.class);
            // The version string is rewritten in integer form, so "0102" becomes "102". A missing
            // or non-numeric version such as "1.2" falls back to "101".
            try {
                int version = Integer.parseInt(entity.getVersion());
                entity.setVersion(version + "");
            } catch (Exception e) {
                // If Gson returned null, getVersion above throws, this setVersion throws again,
                // and the outer catch turns the result into null.
                entity.setVersion("101");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            entity = null;
        }
        return entity;
    }

}
