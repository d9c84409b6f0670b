package com.valnofen.kt03.business.kt03.obj.kt03;

/**
 * The other shape of /air/getAirIndex.json, where status and pubtime sit under "airinfo":
 * {"airinfo":{"result":{...},"pubtime":"..."},"data":{...}}.
 */
public class KT03AirInfo {

    private KT03AirIndexObject airinfo;

    public KT03AirIndexObject getAirinfo() {
        return airinfo;
    }

    public void setAirinfo(KT03AirIndexObject airinfo) {
        this.airinfo = airinfo;
    }

    @Override
    public String toString() {
        return "KT03AirInfo{" +
                "airinfo=" + airinfo +
                '}';
    }
}
