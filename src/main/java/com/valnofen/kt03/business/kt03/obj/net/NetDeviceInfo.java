/*
 * Holds one parsed reply made of a NetResultObject status and an array of NetDeviceInfoObject
 * entries. toString uses Arrays.toString, so the entries print by content, and a null array prints
 * as "null".
 */
package com.valnofen.kt03.business.kt03.obj.net;

import java.util.Arrays;

public class NetDeviceInfo {

    private NetResultObject result;
    private NetDeviceInfoObject[] data;

    public NetDeviceInfoObject[] getData() {
        return data;
    }

    public void setData(NetDeviceInfoObject[] data) {
        this.data = data;
    }

    public NetResultObject getResult() {
        return result;
    }

    public void setResult(NetResultObject result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "NetDeviceInfo{" +
                "result=" + result +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
