/*
 * Holds the device's address, serial number, version string and Wi-Fi network name, plus the reply
 * status. The same shape is kept as stored JSON, so renaming a field would leave it empty when
 * earlier stored info is read back.
 */
package com.valnofen.kt03.business.kt03.obj.kt03;

/**
 * Reply of the device's /device/getInfo.json, also stored as JSON in SPManager ("KT03ALLInfo").
 * The field names are that stored format: result, ip, sn, version, wifiSSID.
 */
public class KT03InfoObject {

    private KT03Result result;
    private String ip;
    private String sn;
    private String version;
    /**
     * The Wi-Fi network name the device reports, kept exactly as received.
     */
    private String wifiSSID;

    public KT03Result getResult() {
        return result;
    }

    public void setResult(KT03Result result) {
        this.result = result;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    @Override
    public String toString() {
        return "KT03InfoObject{" +
                "result=" + result +
                ", ip='" + ip + '\'' +
                ", sn='" + sn + '\'' +
                ", version='" + version + '\'' +
                ", wifiSSID='" + wifiSSID + '\'' +
                '}';
    }
}
