/*
 * Carries one appliance with the same seven data fields as DbDeviceInfoObject, but without id or
 * mark. Here status is a boolean, while the stored row keeps it as a "1"/"0" string, so moving a
 * device between the two classes means converting that field.
 */
package com.valnofen.kt03.business.kt03.db.obj;

/**
 * An appliance as the screens and DeviceModule use it. deviceType "1" air conditioner, "2"
 * purifier, "3" other; status true means on.
 */
public class DeviceInfoObject {

    private String conditionerId;
    private String deviceName;
    private String deviceType;
    /**
     * Primitive, so a new object starts as off.
     */
    private boolean status;
    private String openCode;
    private String closeCode;
    private String conditionerStatus;

    public String getConditionerId() {
        return conditionerId;
    }

    public void setConditionerId(String conditionerId) {
        this.conditionerId = conditionerId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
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

    public String getConditionerStatus() {
        return conditionerStatus;
    }

    public void setConditionerStatus(String conditionerStatus) {
        this.conditionerStatus = conditionerStatus;
    }

    /**
     * equals and hashCode are not overridden, so two objects holding the same data still count as
     * different in lists and sets.
     */
    @Override
    public String toString() {
        return "DeviceInfoObject{" +
                "conditionerId='" + conditionerId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", status=" + status +
                ", openCode='" + openCode + '\'' +
                ", closeCode='" + closeCode + '\'' +
                ", conditionerStatus='" + conditionerStatus + '\'' +
                '}';
    }
}
