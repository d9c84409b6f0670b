/*
 * Holds one parsed reply that pairs a NetResultObject status with a NetAirIndexObject payload.
 * Both fields stay null until their setters are called, and toString prints both for logging.
 */
package com.valnofen.kt03.business.kt03.obj.net;

public class NetAirIndex {

    private NetResultObject result;
    private NetAirIndexObject data;

    public NetResultObject getResult() {
        return result;
    }

    public void setResult(NetResultObject result) {
        this.result = result;
    }

    public NetAirIndexObject getData() {
        return data;
    }

    public void setData(NetAirIndexObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "NetAirIndex{" +
                "result=" + result +
                ", data=" + data +
                '}';
    }
}
