package com.valnofen.kt03.business.kt03.obj.kt03;

/**
 * The status object the device puts under "result" in its replies, e.g. {"ret":0}.
 * For learning, ret 1 means still learning and ret 0 means the code is ready.
 */
public class KT03Result {

    private int ret;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    @Override
    public String toString() {
        return "KT03Result{" +
                "ret=" + ret +
                '}';
    }
}
