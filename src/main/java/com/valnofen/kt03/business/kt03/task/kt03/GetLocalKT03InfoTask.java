/*
 * Sends the same info request and adds the same Wi-Fi SSID as GetKT03InfoTask, but to an IP given
 * by the caller instead of Constant.URL_KT03. The version string is kept as received, and any
 * failure within the 5-second wait yields null.
 */
package com.valnofen.kt03.business.kt03.task.kt03;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetLocalKT03InfoTask extends SafeAsyncTask<KT03InfoObject> {

    private static final String TAG = GetLocalKT03InfoTask.class.getSimpleName();

    private Context mContext;
    private String mIP;

    public GetLocalKT03InfoTask(Context context, String ip) {
        mContext = context;
        mIP = ip;
    }

    @Override
    public KT03InfoObject call() throws Exception {
        KT03InfoObject result = null;
        try {
            StringBuffer url = new StringBuffer();
            url.append("http://")
                    .append(mIP)
                    .append("/device/getInfo.json");
            Log.d(TAG, url.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(url.toString()), null);
            String responseStr = future.get(5000, TimeUnit.MILLISECONDS);
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String wifiSSID = wifiInfo.getSSID();
            wifiSSID = Tools.whetherToRemoveTheDoubleQuotationMarks(wifiSSID);
            // A null body gives a null result here, and the exception on the next line makes the
            // task return null.
            result = new Gson().fromJson(responseStr, KT03InfoObject.class);
            result.setWifiSSID(wifiSSID);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            result = null;
        }
        return result;
    }
}
