/*
 * Carries one poll of the learning state: result holds ret, and code holds the learned key.
 */
package com.valnofen.kt03.business.kt03.obj.kt03;

/**
 * Reply of the device's /ir/getLearnCode.json: {"result":{"ret":1}} while learning,
 * {"result":{"ret":0},"code":"..."} once a key was learned.
 */
public class KT03GetLearnCodeObject {

    private KT03Result result;
    /**
     * Kept as an opaque string and left null while ret is 1.
     */
    private String code;

    public KT03Result getResult() {
        return result;
    }

    public void setResult(KT03Result result) {
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "KT03GetLearnCodeObject{" +
                "result=" + result +
                ", code='" + code + '\'' +
                '}';
    }
}
