/*
 * Turns the KT03's own air readings and the cloud's readings into one screen AirIndex, then grades
 * that AirIndex into AirQuality words by fixed thresholds. Device records pass from the screen
 * form DeviceInfoObject to the database row and on to the cloud record, and back from either of
 * those to the screen form. The screen form holds power as a boolean, while the row and the cloud
 * record hold it as text. Learn-code replies are wrapped into a LearnCodeObject with a fallback
 * result. No state is shared between calls: each method builds a new object from its argument
 * alone.
 */
package com.valnofen.kt03.business.kt03;

import com.valnofen.kt03.business.kt03.db.obj.DbDeviceInfoObject;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03AirIndex;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03AirIndexObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03GetLearnCodeObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03Result;
import com.valnofen.kt03.business.kt03.obj.net.NetAirIndexObject;
import com.valnofen.kt03.business.kt03.obj.net.NetDeviceInfoObject;
import com.valnofen.kt03.business.kt03.obj.ui.AirIndex;
import com.valnofen.kt03.business.kt03.obj.ui.AirQuality;
import com.valnofen.kt03.business.kt03.obj.ui.LearnCodeObject;

/**
 * Converts between the device, cloud, database and screen objects.
 */
public class KT03Adapter {

    /**
     * Made on the first getInstance call and then reused; it carries no fields of its own, so one
     * instance serves every caller.
     */
    private static KT03Adapter adapter;

    public static KT03Adapter getInstance() {
        if (adapter == null) {
            adapter = new KT03Adapter();
        }
        return adapter;
    }

    /**
     * Copies the eight readings of the device's data.
     */
    public AirIndex getAirIndex(KT03AirIndexObject object) {
        // The device wraps its readings in a data object, while the cloud gives them flat. Both
        // paths copy the same eight values unparsed, so a malformed reading only turns into 0 when
        // it is graded.
        KT03AirIndex data = object.getData();
        AirIndex airIndex = new AirIndex();
        airIndex.setCo2(data.getCo2());
        airIndex.setFormadehyde(data.getFormadehyde());
        airIndex.setHumidity(data.getHumidity());
        airIndex.setNoise(data.getNoise());
        airIndex.setVoc(data.getVoc());
        airIndex.setTemperature(data.getTemperature());
        airIndex.setPm25(data.getPm25());
        airIndex.setIaq(data.getIaq());
        return airIndex;
    }

    /**
     * Copies the eight readings of the cloud's data.
     */
    public AirIndex getAirIndex(NetAirIndexObject data) {
        AirIndex airIndex = new AirIndex();
        airIndex.setCo2(data.getCo2());
        airIndex.setFormadehyde(data.getFormadehyde());
        airIndex.setHumidity(data.getHumidity());
        airIndex.setNoise(data.getNoise());
        airIndex.setVoc(data.getVoc());
        airIndex.setTemperature(data.getTemperature());
        airIndex.setPm25(data.getPm25());
        airIndex.setIaq(data.getIaq());
        return airIndex;
    }

    /**
     * The quality words of a reading. A null reading, or a value that is not a number, counts as 0.
     * iaq: below 0.5 "优", below 1.5 "良", below 3 "中", else "差".
     * pm25 ≤ 150, formadehyde ≤ 0.125, voc < 2, co2 ≤ 1000, noise < 4: "正常", else "超标".
     * temperature: below 18 "偏冷", above 28 "偏热", else "舒适".
     * humidity: below 30 "干燥", above 70 "潮湿", else "舒适".
     */
    public AirQuality getAirIndexToAirQuality(AirIndex airIndex) {
        // Zero is also the grade input when airIndex is null, which gives 优, 正常 for all five
        // limits, 偏冷 and 干燥.
        float iaq = 0;
        float pm25 = 0;
        float formadehyde = 0;
        float voc = 0;
        float co2 = 0;
        float noise = 0;
        float temperature = 0;
        float humidity = 0;
        if (airIndex != null) {
            iaq = parse(airIndex.getIaq());
            pm25 = parse(airIndex.getPm25());
            formadehyde = parse(airIndex.getFormadehyde());
            voc = parse(airIndex.getVoc());
            co2 = parse(airIndex.getCo2());
            noise = parse(airIndex.getNoise());
            temperature = parse(airIndex.getTemperature());
            humidity = parse(airIndex.getHumidity());
        }
        AirQuality airQuality = new AirQuality();
        // Each band's upper edge belongs to the next band: iaq 0.5 gives 良, iaq 1.5 gives 中 and
        // iaq 3 gives 差.
        if (iaq < 0.5) {
            airQuality.setIaqQuality("优");
        } else if (iaq < 1.5) {
            airQuality.setIaqQuality("良");
        } else if (iaq < 3) {
            airQuality.setIaqQuality("中");
        } else {
            airQuality.setIaqQuality("差");
        }
        // The pm25, formadehyde and co2 limits are inclusive (≤), while voc and noise are strict
        // (<). So pm25 150 is 正常, but voc 2 is 超标.
        airQuality.setPm25(pm25 <= 150 ? "正常" : "超标");
        airQuality.setFormadehyde(formadehyde <= 0.125 ? "正常" : "超标");
        airQuality.setVoc(voc < 2 ? "正常" : "超标");
        airQuality.setCo2(co2 <= 1000 ? "正常" : "超标");
        airQuality.setNoise(noise < 4 ? "正常" : "超标");
        // Strict comparisons keep both edges comfortable: 18 and 28 degrees give 舒适, as do
        // humidity 30 and 70.
        if (temperature < 18) {
            airQuality.setTemperature("偏冷");
        } else if (temperature > 28) {
            airQuality.setTemperature("偏热");
        } else {
            airQuality.setTemperature("舒适");
        }
        if (humidity < 30) {
            airQuality.setHumidity("干燥");
        } else if (humidity > 70) {
            airQuality.setHumidity("潮湿");
        } else {
            airQuality.setHumidity("舒适");
        }
        return airQuality;
    }

    private static float parse(String value) {
        try {
            // Float.parseFloat throws NullPointerException on null and NumberFormatException on
            // text such as "--". Both fall back to 0, so "35.2" grades as 35.2 and an unreadable
            // reading grades as 0.
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A reply without a result gets ret -1, which the learn polling ignores.
     */
    public LearnCodeObject getLearnCodeObject(KT03GetLearnCodeObject object) {
        LearnCodeObject learnCodeObject = new LearnCodeObject();
        KT03Result result = object.getResult();
        // The code is still copied from the reply whatever its result was.
        if (result == null) {
            result = new KT03Result();
            result.setRet(-1);
        }
        learnCodeObject.setResult(result);
        learnCodeObject.setCode(object.getCode());
        return learnCodeObject;
    }

    /**
     * Used when storing a device: the screen object's fields go unchanged into the row, except
     * power, which changes form below.
     */
    public DbDeviceInfoObject getDbDeviceInfoObject(DeviceInfoObject object) {
        DbDeviceInfoObject dbObject = new DbDeviceInfoObject();
        dbObject.setConditionerId(object.getConditionerId());
        dbObject.setDeviceName(object.getDeviceName());
        dbObject.setDeviceType(object.getDeviceType());
        // Power becomes the text "1" or "0" for the row. getDeviceInfoObject reads it back with
        // "1".equals, so true becomes "1" and then true again, while null or any other stored text
        // reads as off.
        dbObject.setStatus(object.isStatus() ? "1" : "0");
        dbObject.setOpenCode(object.getOpenCode());
        dbObject.setCloseCode(object.getCloseCode());
        dbObject.setConditionerStatus(object.getConditionerStatus());
        return dbObject;
    }

    public NetDeviceInfoObject getNetDeviceInfoObject(DbDeviceInfoObject object) {
        NetDeviceInfoObject netObject = new NetDeviceInfoObject();
        netObject.setConditionerId(object.getConditionerId());
        netObject.setDeviceName(object.getDeviceName());
        netObject.setDeviceType(object.getDeviceType());
        // Status is passed on as the row's text, so the cloud record uses the same "1"/"0" form.
        netObject.setStatus(object.getStatus());
        netObject.setOpenCode(object.getOpenCode());
        netObject.setCloseCode(object.getCloseCode());
        netObject.setConditionerStatus(object.getConditionerStatus());
        return netObject;
    }

    /**
     * Status "1" is on. A null row gives null.
     */
    public DeviceInfoObject getDeviceInfoObject(DbDeviceInfoObject object) {
        // Lets a lookup that found no row pass straight through as null.
        if (object == null) {
            return null;
        }
        DeviceInfoObject deviceInfoObject = new DeviceInfoObject();
        deviceInfoObject.setConditionerId(object.getConditionerId());
        deviceInfoObject.setDeviceName(object.getDeviceName());
        deviceInfoObject.setDeviceType(object.getDeviceType());
        deviceInfoObject.setStatus("1".equals(object.getStatus()));
        deviceInfoObject.setOpenCode(object.getOpenCode());
        deviceInfoObject.setCloseCode(object.getCloseCode());
        deviceInfoObject.setConditionerStatus(object.getConditionerStatus());
        return deviceInfoObject;
    }

    /**
     * Status "1" is on.
     */
    public DeviceInfoObject getDeviceInfoObject(NetDeviceInfoObject object) {
        DeviceInfoObject deviceInfoObject = new DeviceInfoObject();
        deviceInfoObject.setConditionerId(object.getConditionerId());
        deviceInfoObject.setDeviceName(object.getDeviceName());
        deviceInfoObject.setDeviceType(object.getDeviceType());
        deviceInfoObject.setStatus("1".equals(object.getStatus()));
        deviceInfoObject.setOpenCode(object.getOpenCode());
        deviceInfoObject.setCloseCode(object.getCloseCode());
        deviceInfoObject.setConditionerStatus(object.getConditionerStatus());
        return deviceInfoObject;
    }
}
