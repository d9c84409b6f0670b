package com.valnofen.kt03.business.kt03.obj.net;

/**
 * The status the cloud puts under "result" in every reply: {"result":true}.
 */
public class NetResultObject {

    private boolean result;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "NetResultObject{" +
                "result=" + result +
                '}';
    }
}
