/*
 * Holds one device row in the form DbDeviceInfo reads and writes, with value equality over its
 * seven data fields. equals and hashCode read the same fields, so equal objects always hash alike
 * and instances behave consistently in hash-based collections.
 */
package com.valnofen.kt03.business.kt03.db.obj;

/**
 * A row of the device table. status is "1" (on) or "0" (off); mark is the sync mark (0 normal,
 * 1 add, 2 delete, 3 update). Two objects are equal when their data fields are equal; id and mark
 * are left out, because an object made from a server entry has neither.
 */
public class DbDeviceInfoObject {

    /**
     * DbDeviceInfo fills this with the same value as conditionerId; it is not a column of its own.
     */
    private String id;
    private String conditionerId;
    private String deviceName;
    private String deviceType;
    private String status;
    private String openCode;
    private String closeCode;
    private String conditionerStatus;
    /**
     * Primitive, so it reads 0, the normal mark, until it is set.
     */
    private int mark;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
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

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    /**
     * Null-safe comparison: two nulls count as the same, but a null and a non-null do not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // DbDeviceInfoObject.
        if (o == null || getClass() != o.getClass()) return false;
        DbDeviceInfoObject that = (DbDeviceInfoObject) o;
        // Example: a row with mark 3 and an object holding the same seven strings but mark 0 are
        // equal, so a different mark or id alone never makes two objects differ.
        return same(conditionerId, that.conditionerId)
                && same(deviceName, that.deviceName)
                && same(deviceType, that.deviceType)
                && same(status, that.status)
                && same(openCode, that.openCode)
                && same(closeCode, that.closeCode)
                && same(conditionerStatus, that.conditionerStatus);
    }

    @Override
    public int hashCode() {
        String[] fields = {conditionerId, deviceName, deviceType, status, openCode, closeCode, conditionerStatus};
        int result = 1;
        for (String field : fields) {
            // The usual 31-multiplier fold over the fields, in the order equals lists them. A null
            // field adds 0, and int overflow simply wraps.
            result = 31 * result + (field == null ? 0 : field.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals, this text includes id and mark.
        return "DbDeviceInfoObject{" +
                "id='" + id + '\'' +
                ", conditionerId='" + conditionerId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", status='" + status + '\'' +
                ", openCode='" + openCode + '\'' +
                ", closeCode='" + closeCode + '\'' +
                ", conditionerStatus='" + conditionerStatus + '\'' +
                ", mark=" + mark +
                '}';
    }
}
