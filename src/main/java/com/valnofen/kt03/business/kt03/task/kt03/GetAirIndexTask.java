/*
 * Fetches the device's air readings over HTTP from the host in Constant.URL_KT03 and parses the
 * JSON into a KT03AirIndexObject. call() blocks for up to 10 seconds waiting for the body, then
 * parses each reading into a number, so a bad reading falls back to zero. When the parsed object
 * has no status, the same body is read again as KT03AirInfo to fill in the status, the readings
 * and pubtime. Any failure along the way is logged and returned as null.
 */
package com.valnofen.kt03.business.kt03.task.kt03;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03AirIndex;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03AirIndexObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03AirInfo;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetAirIndexTask extends SafeAsyncTask<KT03AirIndexObject> {

    private final static String TAG = GetAirIndexTask.class.getSimpleName();

    public GetAirIndexTask() {
    }

    @Override
    public KT03AirIndexObject call() throws Exception {
        KT03AirIndexObject result;
        try {
            StringBuffer url = new StringBuffer();
            url.append("http://")
                    .append(Constant.URL_KT03)
                    .append("/air/getAirIndex.json");
            Log.d(TAG, url.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(url.toString()), null);
            // Blocks this worker thread until the body arrives. After 10000 ms a TimeoutException
            // is thrown, and the outer catch turns it into a null result.
            String responseStr = future.get(10000, TimeUnit.MILLISECONDS);
            Log.d(TAG, responseStr + "");
            // Gson returns null for a null body, which then takes the else branch below.
            result = new Gson().fromJson(responseStr, KT03AirIndexObject.class);
            // These defaults stay in place when a field is missing or cannot be parsed. The float
            // ones are written back as "0.0" and the int ones as "0".
            float temperature = 0;
            int pm25 = 0;
            int co2 = 0;
            int voc = 0;
            int humidity = 0;
            float formadehyde = 0;
            int noise = 0;
            float iaq = 0;
            if (result != null && result.getData() != null) {
                KT03AirIndex air = result.getData();
                // Each field is parsed on its own. A bad field stays 0 and the others keep their
                // values. For example, if humidity is "n/a", it becomes "0" and the rest are kept.
                try { co2 = Integer.parseInt(air.getCo2()); } catch (Exception e) { e.printStackTrace(); }
                try { formadehyde = Float.parseFloat(air.getFormadehyde()); } catch (Exception e) { e.printStackTrace(); }
                try { humidity = Integer.parseInt(air.getHumidity()); } catch (Exception e) { e.printStackTrace(); }
                try { noise = Integer.parseInt(air.getNoise()); } catch (Exception e) { e.printStackTrace(); }
                try { voc = Integer.parseInt(air.getVoc()); } catch (Exception e) { e.printStackTrace(); }
                try { temperature = Float.parseFloat(air.getTemperature()); } catch (Exception e) { e.printStackTrace(); }
                try { pm25 = Integer.parseInt(air.getPm25()); } catch (Exception e) { e.printStackTrace(); }
                try { iaq = Float.parseFloat(air.getIaq()); } catch (Exception e) { e.printStackTrace(); }
                // Rebuilds the readings from the parsed numbers, so each string comes out in one
                // fixed form: "045" as pm25 becomes "45", and "23.50" as temperature becomes
                // "23.5".
                KT03AirIndex airIndex = new KT03AirIndex();
                airIndex.setCo2(co2 + "");
                airIndex.setFormadehyde(formadehyde + "");
                airIndex.setHumidity(humidity + "");
                airIndex.setNoise(noise + "");
                airIndex.setPm25(pm25 + "");
                airIndex.setTemperature(temperature + "");
                airIndex.setVoc(voc + "");
                airIndex.setIaq(iaq + "");

                // Inside this branch only the status check can be true. The rebuilt readings are
                // stored into result only here; when a status was parsed, the readings keep the
                // strings exactly as received.
                if (result == null || result.getData() == null || result.getResult() == null) {
                    KT03AirInfo kt03AirInfo = new Gson().fromJson(responseStr, KT03AirInfo.class);
                    // Throws if the body has no airinfo object, and the outer catch then makes the
                    // whole call return null.
                    result.setResult(kt03AirInfo.getAirinfo().getResult());
                    result.setData(airIndex);
                    result.setPubtime(kt03AirInfo.getAirinfo().getPubtime());
                }
            } else {
                result = null;
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            result = null;
        }
        return result;
    }
}
