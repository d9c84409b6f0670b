/*
 * Holds a reply that carries only a NetResultObject status. The field is null until setResult is
 * called.
 */
package com.valnofen.kt03.business.kt03.obj.net;

public class NetResult {

    private NetResultObject result;

    public NetResultObject getResult() {
        return result;
    }

    public void setResult(NetResultObject result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "NetResult{" +
                "result=" + result +
                '}';
    }
}
