/*
 * Carries only the status of a send request, which is result's ret.
 */
package com.valnofen.kt03.business.kt03.obj.kt03;

/**
 * Reply of the device's /send/... requests: {"result":{"ret":0}}.
 */
public class KT03ResultObject {

    private KT03Result result;

    public KT03Result getResult() {
        return result;
    }

    public void setResult(KT03Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "KT03ResultObject{" +
                "result=" + result +
                '}';
    }
}
