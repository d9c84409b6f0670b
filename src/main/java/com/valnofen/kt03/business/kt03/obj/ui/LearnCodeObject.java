/*
 * Pairs the status of one learn-code poll with the learned code text.
 */
package com.valnofen.kt03.business.kt03.obj.ui;

import com.valnofen.kt03.business.kt03.obj.kt03.KT03Result;

/**
 * A learn-code poll as KT03Module reads it. getResult() is never null.
 */
public class LearnCodeObject {

    /**
     * Created together with the object, so getResult() has a value whenever nothing has replaced
     * it with another one.
     */
    private KT03Result result = new KT03Result();
    /**
     * Stays null until a code is set; only the result tells whether the poll succeeded.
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
        return "LearnCodeObject{" +
                "result=" + result +
                ", code='" + code + '\'' +
                '}';
    }
}
