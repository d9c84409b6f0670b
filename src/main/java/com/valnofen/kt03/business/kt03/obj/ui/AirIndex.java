/*
 * Holds one air reading as eight strings, so each value is kept as the device or cache gave it,
 * with no number parsing and no units. The indoor screen appends units itself and passes the whole
 * object to KT03Adapter to get the matching AirQuality words.
 */
package com.valnofen.kt03.business.kt03.obj.ui;

/**
 * An air reading as the screens use it. Stored as JSON in SPManager ("KT03AirIndex"), so the field
 * names are that stored format: co2, formadehyde, humidity, noise, voc, temperature, pm25, iaq.
 */
public class AirIndex {

    private String co2;
    /**
     * The misspelling is part of the stored key, so renaming this field would stop previously
     * cached JSON from filling it.
     */
    private String formadehyde;
    private String humidity;
    private String noise;
    private String voc;
    private String temperature;
    /**
     * Shown as a bare number by the screen, which adds " μg/m³"; a null value therefore appears as
     * "null μg/m³".
     */
    private String pm25;
    /**
     * The only reading without a value row of its own on the indoor screen, where only its quality
     * word is shown.
     */
    private String iaq;

    public String getCo2() {
        return co2;
    }

    public void setCo2(String co2) {
        this.co2 = co2;
    }

    public String getFormadehyde() {
        return formadehyde;
    }

    public void setFormadehyde(String formadehyde) {
        this.formadehyde = formadehyde;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getNoise() {
        return noise;
    }

    public void setNoise(String noise) {
        this.noise = noise;
    }

    public String getVoc() {
        return voc;
    }

    public void setVoc(String voc) {
        this.voc = voc;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getPm25() {
        return pm25;
    }

    public void setPm25(String pm25) {
        this.pm25 = pm25;
    }

    public String getIaq() {
        return iaq;
    }

    public void setIaq(String iaq) {
        this.iaq = iaq;
    }

    @Override
    public String toString() {
        return "AirIndex{" +
                "co2='" + co2 + '\'' +
                ", formadehyde='" + formadehyde + '\'' +
                ", humidity='" + humidity + '\'' +
                ", noise='" + noise + '\'' +
                ", voc='" + voc + '\'' +
                ", temperature='" + temperature + '\'' +
                ", pm25='" + pm25 + '\'' +
                ", iaq='" + iaq + '\'' +
                '}';
    }
}
