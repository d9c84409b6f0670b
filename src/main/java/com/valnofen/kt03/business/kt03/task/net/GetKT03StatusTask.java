/*
 * Fetches the status of the KT03 with serial mSN from the service at Constant.URL_NET and parses
 * it into a NetKT03Status. Unlike the other requests here, it waits only five seconds. It reports
 * failures with printStackTrace, not under the log tag.
 */
package com.valnofen.kt03.business.kt03.task.net;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.net.NetKT03Status;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetKT03StatusTask extends SafeAsyncTask<NetKT03Status> {

    private static final String TAG = GetKT03StatusTask.class.getSimpleName();
    private String mToken;
    private String mSN;

    public GetKT03StatusTask(String token, String sn) {
        mToken = token;
        mSN = sn;
    }

    @Override
    public NetKT03Status call() throws Exception {
        NetKT03Status entity;
        try {
            StringBuffer sb = new StringBuffer(Constant.URL_NET);
            sb.append("/kt03/GetStatus.json");
            // token and sn go into the URL unencoded, so they are sent exactly as given.
            sb.append("?").append("token=").append(mToken).append("&sn=").append(mSN);
            Log.d(TAG, sb.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(sb.toString()), null);
            // A reply slower than 5000 ms raises TimeoutException, which the catch turns into a
            // null status.
            String responseStr = future.get(5000L, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            entity = gson.fromJson(responseStr, NetKT03Status.class);
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        }
        return entity;
    }

}
