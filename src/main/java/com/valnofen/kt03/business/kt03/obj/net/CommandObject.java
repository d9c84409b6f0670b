/*
 * Describes one command addressed to a device by serial number; it is turned into JSON for the
 * cloud request and parsed back from the reply. type and data are plain strings, so any structure
 * inside data has to be encoded by the sender. Both dates are primitive longs, so an unset date
 * reads 0.
 */
package com.valnofen.kt03.business.kt03.obj.net;

/**
 * A command for the device sent through the cloud, as JSON in the "command" parameter of
 * /kt03/sendCommand.json, and echoed back in the reply. Dates are epoch seconds.
 */
public class CommandObject {

    private String type;
    private String appver;
    private String sn;
    private String data;
    private String creator;
    /**
     * Seconds, not milliseconds: a value from System.currentTimeMillis must be divided by 1000
     * first.
     */
    private long createdate;
    private long updatedate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppver() {
        return appver;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }

    public long getUpdatedate() {
        return updatedate;
    }

    public void setUpdatedate(long updatedate) {
        this.updatedate = updatedate;
    }

    @Override
    public String toString() {
        // Prints every field, with the dates as raw numbers.
        return "CommandObject{" +
                "type='" + type + '\'' +
                ", appver='" + appver + '\'' +
                ", sn='" + sn + '\'' +
                ", data='" + data + '\'' +
                ", creator='" + creator + '\'' +
                ", createdate=" + createdate +
                ", updatedate=" + updatedate +
                '}';
    }
}
