/*
 * Holds one parsed reply that pairs a NetResultObject status with a NetStatus payload. Both fields
 * are null until set, and toString prints them for logging.
 */
package com.valnofen.kt03.business.kt03.obj.net;

public class NetKT03Status {

    private NetResultObject result;
    private NetStatus data;

    public NetResultObject getResult() {
        return result;
    }

    public void setResult(NetResultObject result) {
        this.result = result;
    }

    public NetStatus getData() {
        return data;
    }

    public void setData(NetStatus data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "NetKT03Status{" +
                "result=" + result +
                ", data=" + data +
                '}';
    }
}
