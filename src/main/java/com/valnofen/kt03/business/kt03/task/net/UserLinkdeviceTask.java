/*
 * Tells the cloud service that a user is linked to a device, sending the device serial, version,
 * IP address and Wi-Fi SSID. The constructor stores the six values. call() builds the GET URL
 * under Constant.URL_NET, waits up to 10 seconds and parses the body into a NetResult. Failures
 * print a stack trace and return null.
 */
package com.valnofen.kt03.business.kt03.task.net;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.net.NetResult;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.net.URLEncoder;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class UserLinkdeviceTask extends SafeAsyncTask<NetResult> {
    private static final String TAG = UserLinkdeviceTask.class.getSimpleName();
    private String mToken;
    private String mUsername;
    private String mKT03Sn;
    private String mVersion;
    private String mIP;
    private String mWifissid;

    public UserLinkdeviceTask(String token, String username, String sn, String version, String IP, String wifissid) {
        mToken = token;
        mUsername = username;
        mKT03Sn = sn;
        mVersion = version;
        mIP = IP;
        mWifissid = wifissid;
    }

    @Override
    public NetResult call() throws Exception {
        NetResult results = null;
        try {
            StringBuffer strUrl = new StringBuffer(Constant.URL_NET);
            strUrl.append("/kt03/UserLinkKT03.json");
            strUrl.append("?token=").append(mToken);
            strUrl.append("&username=").append(URLEncoder.encode(mUsername, Constant.CODE));
            strUrl.append("&sn=").append(mKT03Sn);
            strUrl.append("&version=").append(mVersion);
            strUrl.append("&ip=").append(mIP);
            // String.valueOf turns a null SSID into the text "null" before encoding, so a missing
            // SSID is still sent instead of throwing. The username is encoded directly, so a null
            // username ends in the catch.
            strUrl.append("&wifissid=").append(URLEncoder.encode(String.valueOf(mWifissid), Constant.CODE));
            Future<String> futureAqi = AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(strUrl.toString()), null);
            String sAqi = futureAqi.get(1000 * 10, TimeUnit.MILLISECONDS);
            results = new Gson().fromJson(sAqi, NetResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }
}
