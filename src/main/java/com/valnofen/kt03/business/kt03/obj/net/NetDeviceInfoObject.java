/*
 * Holds one appliance record as plain strings, with one getter and one setter per field and no
 * checks or conversions of its own. Every value is kept exactly as given, so status has to be
 * compared as the text "1" or "0", and an unset field stays null.
 */
package com.valnofen.kt03.business.kt03.obj.net;

/**
 * One appliance as the cloud keeps it: an entry of /kt03/GetDevice.json "data", and the JSON of the
 * "deviceInfo" parameter of /kt03/postDevice.json. status is "1" (on) or "0" (off).
 */
public class NetDeviceInfoObject {

    /**
     * When the record is turned to or from JSON by field name, as Gson does by default, these
     * field names are the keys, so renaming a field changes the format on the wire.
     */
    private String conditionerId;
    private String deviceType;
    private String deviceName;
    /**
     * Free text, not a boolean, because the setter accepts anything and passes it through
     * unchanged.
     */
    private String status;
    private String conditionerStatus;
    private String openCode;
    private String closeCode;

    public String getConditionerId() {
        return conditionerId;
    }

    public void setConditionerId(String conditionerId) {
        this.conditionerId = conditionerId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConditionerStatus() {
        return conditionerStatus;
    }

    public void setConditionerStatus(String conditionerStatus) {
        this.conditionerStatus = conditionerStatus;
    }

    public String getOpenCode() {
        return openCode;
    }

    public void setOpenCode(String openCode) {
        this.openCode = openCode;
    }

    public String getCloseCode() {
        return closeCode;
    }

    public void setCloseCode(String closeCode) {
        this.closeCode = closeCode;
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order, and a null field prints inside its quotes, for
        // example deviceName='null'.
        return "NetDeviceInfoObject{" +
                "conditionerId='" + conditionerId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", status='" + status + '\'' +
                ", conditionerStatus='" + conditionerStatus + '\'' +
                ", openCode='" + openCode + '\'' +
                ", closeCode='" + closeCode + '\'' +
                '}';
    }
}
