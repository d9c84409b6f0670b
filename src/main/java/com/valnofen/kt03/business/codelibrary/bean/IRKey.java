package com.valnofen.kt03.business.codelibrary.bean;

/**
 * One key of a remote: its name (for air conditioners "POWERON", "POWEROFF", "SC21F1", "SH21F1",
 * "SH20F1") and the infrared code sent as-is to the KT03.
 */
public class IRKey {

    private String name;
    private String infraredCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfraredCode() {
        return infraredCode;
    }

    public void setInfraredCode(String infraredCode) {
        this.infraredCode = infraredCode;
    }

    @Override
    public String toString() {
        return "IRKey{" +
                "name='" + name + '\'' +
                ", infraredCode='" + infraredCode + '\'' +
                '}';
    }
}
