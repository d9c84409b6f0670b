/*
 * Wraps one air-index reply: the status under result, the publish time as an unparsed string and
 * the readings under data. The same class also serves as the airinfo part of KT03AirInfo.
 */
package com.valnofen.kt03.business.kt03.obj.kt03;

/**
 * Reply of the device's /air/getAirIndex.json: {"result":{...},"pubtime":"...","data":{...}}.
 */
public class KT03AirIndexObject {

    private KT03Result result;
    private String pubtime;
    private KT03AirIndex data;

    public KT03Result getResult() {
        return result;
    }

    public void setResult(KT03Result result) {
        this.result = result;
    }

    public String getPubtime() {
        return pubtime;
    }

    public void setPubtime(String pubtime) {
        this.pubtime = pubtime;
    }

    public KT03AirIndex getData() {
        return data;
    }

    public void setData(KT03AirIndex data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "KT03AirIndexObject{" +
                "result=" + result +
                ", pubtime='" + pubtime + '\'' +
                ", data=" + data +
                '}';
    }
}
