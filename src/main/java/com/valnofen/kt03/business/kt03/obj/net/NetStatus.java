package com.valnofen.kt03.business.kt03.obj.net;

/**
 * The device status the cloud puts under "data" in /kt03/GetStatus.json: 1 online, else offline.
 */
public class NetStatus {

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "NetStatus{" +
                "status=" + status +
                '}';
    }
}
