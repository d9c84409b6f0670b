/*
 * Holds the link reply as a nested status object plus four strings that are kept as sent. Nothing
 * here parses ip or version, and any key absent from the reply leaves its field null.
 */
package com.valnofen.kt03.business.kt03.obj.net;

/**
 * Reply of /kt03/GetUserLink.json: the device linked to the account,
 * {"result":{...},"sn":"...","ip":"...","version":"...","wifissid":"..."}.
 */
public class NetUserLinkObject {

    /**
     * A nested object rather than a flag, so getResult() is null when the reply has no "result"
     * key and has to be checked before getResult().getResult() is read.
     */
    private NetResultObject result;
    private String sn;
    private String ip;
    private String version;
    private String wifissid;

    public NetResultObject getResult() {
        return result;
    }

    public void setResult(NetResultObject result) {
        this.result = result;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getWifissid() {
        return wifissid;
    }

    public void setWifissid(String wifissid) {
        this.wifissid = wifissid;
    }

    @Override
    public String toString() {
        // The result is printed through NetResultObject.toString, giving for example
        // result=NetResultObject{result=true}.
        return "NetUserLinkObject{" +
                "result=" + result +
                ", sn='" + sn + '\'' +
                ", ip='" + ip + '\'' +
                ", version='" + version + '\'' +
                ", wifissid='" + wifissid + '\'' +
                '}';
    }
}
