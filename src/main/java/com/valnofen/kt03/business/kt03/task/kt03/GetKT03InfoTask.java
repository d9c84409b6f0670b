/*
 * Reads the device's info JSON from the host in Constant.URL_KT03, waiting at most 5 seconds, and
 * parses it into a KT03InfoObject. The phone's current Wi-Fi SSID, passed through Tools to handle
 * surrounding quotes, is added to it, and the version is forced into integer form. Any failure,
 * including a null body, is logged and yields null.
 */
package com.valnofen.kt03.business.kt03.task.kt03;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetKT03InfoTask extends SafeAsyncTask<KT03InfoObject> {

    private static final String TAG = GetKT03InfoTask.class.getSimpleName();
    //得到KT03网络信息
    private Context mContext;

    public GetKT03InfoTask(Context context) {
        mContext = context;
    }

    @Override
    public KT03InfoObject call() throws Exception {
        KT03InfoObject result = null;
        try {
            StringBuffer url = new StringBuffer();
            url.append("http://")
                    .append(Constant.URL_KT03)
                    .append("/device/getInfo.json");
            Log.d(TAG, url.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(url.toString()), null);
            String responseStr = future.get(5000, TimeUnit.MILLISECONDS);
            // Android's getSSID() wraps the network name in double quotes when it is valid UTF-8,
            // which is why the quote handling follows.
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String wifiSSID = wifiInfo.getSSID();
            wifiSSID = Tools.whetherToRemoveTheDoubleQuotationMarks(wifiSSID);
            // A null body parses to null, so the next line throws and the outer catch returns
            // null.
            result = new Gson().fromJson(responseStr, KT03InfoObject.class);
            result.setWifiSSID(wifiSSID);
            try {
                // normalize the version to a plain integer string, "100" if it isn't one
                int ver = Integer.parseInt(result.getVersion());
                result.setVersion(ver + "");
            } catch (Exception e) {
                // For example, a missing version or "1.2" cannot be parsed as an int, so it
                // becomes "100", while "0120" becomes "120".
                result.setVersion("100");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            result = null;
        }
        return result;
    }
}
