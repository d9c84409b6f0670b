/*
 * Reads the latest air readings for one KT03 from the service and normalises them before returning
 * them. After Gson parses the reply, each reading string in the data object is parsed as a number.
 * A reading that fails to parse becomes zero. Each value is then written back as text into a new
 * NetAirIndexObject that keeps the original update time. A reply without data, a timeout after ten
 * seconds or JSON that cannot be parsed all give null.
 */
package com.valnofen.kt03.business.kt03.task.net;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.net.NetAirIndex;
import com.valnofen.kt03.business.kt03.obj.net.NetAirIndexObject;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GetNetAirIndexTask extends SafeAsyncTask<NetAirIndex> {

    private static final String TAG = GetNetAirIndexTask.class.getSimpleName();
    private String mToken;
    private String mKT03Sn;

    public GetNetAirIndexTask(String token, String sn) {
        mToken = token;
        mKT03Sn = sn;
    }

    @Override
    public NetAirIndex call() throws Exception {
        NetAirIndex entity;
        try {
            StringBuffer sb = new StringBuffer(Constant.URL_NET);
            sb.append("/kt03/GetAirCondition.json");
            sb.append("?").append("token=").append(mToken).append("&sn=").append(mKT03Sn);
            Log.d(TAG, sb.toString());
            Future<String> future = AsyncHttpClient.getDefaultInstance()
                    .executeString(new AsyncHttpGet(sb.toString()), null);
            String responseStr = future.get(10000L, TimeUnit.MILLISECONDS);
            Gson gson = new Gson();
            entity = gson.fromJson(responseStr, NetAirIndex.class);
            // A parsed reply with no data object is treated like a failed request, so callers get
            // either null or a fully normalised set of readings.
            if (entity != null && entity.getData() != null) {
                NetAirIndexObject obj = entity.getData();
                // These defaults survive when a field is missing or not numeric. Each parse has
                // its own try, so one bad field does not zero the others.
                int co2 = 0;
                float formadehyde = 0;
                int humidity = 0;
                int noise = 0;
                int voc = 0;
                float temperature = 0;
                int pm25 = 0;
                float iaq = 0;
                // The integer fields reject decimals: a humidity of "45.5" fails parseInt and is
                // stored as "0", while "45" stays "45". A null field also falls back to zero.
                try { co2 = Integer.parseInt(obj.getCo2()); } catch (Exception e) { e.printStackTrace(); }
                try { formadehyde = Float.parseFloat(obj.getFormadehyde()); } catch (Exception e) { e.printStackTrace(); }
                try { humidity = Integer.parseInt(obj.getHumidity()); } catch (Exception e) { e.printStackTrace(); }
                try { noise = Integer.parseInt(obj.getNoise()); } catch (Exception e) { e.printStackTrace(); }
                try { voc = Integer.parseInt(obj.getVoc()); } catch (Exception e) { e.printStackTrace(); }
                try { temperature = Float.parseFloat(obj.getTemperature()); } catch (Exception e) { e.printStackTrace(); }
                try { pm25 = Integer.parseInt(obj.getPm25()); } catch (Exception e) { e.printStackTrace(); }
                try { iaq = Float.parseFloat(obj.getIaq()); } catch (Exception e) { e.printStackTrace(); }
                // Float readings come back in Java's float text form, so a formadehyde of "0.05"
                // stays "0.05", but a temperature of "26" becomes "26.0".
                NetAirIndexObject airIndex = new NetAirIndexObject();
                airIndex.setCo2(co2 + "");
                airIndex.setFormadehyde(formadehyde + "");
                airIndex.setHumidity(humidity + "");
                airIndex.setNoise(noise + "");
                airIndex.setPm25(pm25 + "");
                airIndex.setTemperature(temperature + "");
                airIndex.setVoc(voc + "");
                airIndex.setIaq(iaq + "");
                airIndex.setUpdateTime(entity.getData().getUpdateTime());
                entity.setData(airIndex);
            } else {
                entity = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        }
        return entity;
    }

}
