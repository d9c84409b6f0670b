/*
 * Asks the service for the status of a command sent to the KT03 with serial mKT03Sn. The command
 * object is serialised to JSON with Gson and passed, with sn and token, to Tools.getSignature. The
 * request is then sent as a GET, and its reply is parsed into a NetQueryCommand. Request and parse
 * failures give null, but the signing step runs before the try, so an exception there leaves
 * call().
 */
package com.valnofen.kt03.business.kt03.task.net;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.obj.net.CommandObject;
import com.valnofen.kt03.business.kt03.obj.net.NetQueryCommand;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class QueryCommandStatusTask extends SafeAsyncTask<NetQueryCommand> {

    private static final String TAG = QueryCommandStatusTask.class.getSimpleName();
    private String mToken;
    private String mKT03Sn;
    private String  mStatus;
    private String  mInfo;
    private String  mId;
    private CommandObject mCommandObject;

    public QueryCommandStatusTask(String token, String sn, CommandObject obj) {
        mToken = token;
        mKT03Sn = sn;
        mCommandObject = obj;
    }

    @Override
    public NetQueryCommand call() throws Exception {
        // The map holds the same command, sn and token values that go into the URL below, so the
        // two must be changed together.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("command", new Gson().toJson(mCommandObject));
        map.put("sn", mKT03Sn);
        map.put("token", mToken);
        String sign = Tools.getSignature(map, "YOUR_SIGN_KEY");
        Log.d(TAG,"sign="+ sign);
        NetQueryCommand entity;
        try {
            StringBuffer sb = new StringBuffer(Constant.URL_NET);
            sb.append("/kt03/queryCommandStatus.json");
            // The command JSON is built again and URL-encoded here, while the map above holds the
            // unencoded JSON. sign is appended last, without encoding.
            sb.append("?").append("token=").append(mToken).append("&sn=").append(mKT03Sn).append("&command=").append(URLEncoder.encode(new Gson().toJson(mCommandObject), Constant.CODE))
            .append("&sign=").append(sign);
            Log.d(TAG,sb.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(sb.toString()), null);
            String responseStr = future.get(10000L, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            entity = gson.fromJson(responseStr, NetQueryCommand.class);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            entity = null;
        }
        return entity;
    }

}
