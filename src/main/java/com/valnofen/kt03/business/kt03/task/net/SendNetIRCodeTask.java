/*
 * Sends a command object to the KT03 with serial mKT03Sn through the service's
 * /kt03/sendCommand.json endpoint and parses the reply into a NetSendCommand. Before the request,
 * appver, the command JSON, sn and token are put in a map and passed with a key to
 * Tools.getSignature. The resulting sign is appended to the query. Request and parse failures
 * become null, but errors while building the signature happen outside the try and leave call().
 */
package com.valnofen.kt03.business.kt03.task.net;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.obj.net.CommandObject;
import com.valnofen.kt03.business.kt03.obj.net.NetSendCommand;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SendNetIRCodeTask extends SafeAsyncTask<NetSendCommand> {

    private static final String TAG = SendNetIRCodeTask.class.getSimpleName();
    private String mToken;
    private String  mAppver;
    private String  mKT03Sn;
    private CommandObject mCommand;

    public SendNetIRCodeTask(String token, String sn, CommandObject obj, String appver) {
        mToken = token;
        mKT03Sn = sn;
        mCommand = obj;
        mAppver = appver;
    }


    @Override
    public NetSendCommand call() throws Exception {

        // These four entries mirror the four values sent in the query below, with command in its
        // unencoded JSON form.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("appver", mAppver);
        map.put("command", new Gson().toJson(mCommand));
        map.put("sn", mKT03Sn);
        map.put("token", mToken);
        String sign = Tools.getSignature(map, "YOUR_SIGN_KEY");
        Log.d(TAG,"sign="+ sign);
        NetSendCommand entity;
        try {
            StringBuffer sb = new StringBuffer(Constant.URL_NET);
            sb.append("/kt03/sendCommand.json");
            // Only command is URL-encoded. sn, token, appver and sign are appended as given, and
            // StringBuffer would write a null appver as the text null.
            sb.append("?").append("sn=").append(mKT03Sn).append("&token=").append(mToken).append("&command=").append(URLEncoder.encode(new Gson().toJson(mCommand), Constant.CODE))
                    .append("&appver=").append(mAppver).append("&sign=").append(sign);
            Log.d(TAG,sb.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(sb.toString()), null);
            String responseStr = future.get(10000L, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            entity = gson.fromJson(responseStr, NetSendCommand.class);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            entity = null;
        }
        return entity;
    }


}
