/*
 * Holds one quality word per reading, with the same field names as AirIndex so the indoor screen
 * can pair each value with its word, plus iaqQuality in place of iaq. The words are plain strings
 * with no fixed set, and any word that is left unset stays null.
 */
package com.valnofen.kt03.business.kt03.obj.ui;

/**
 * The quality words of an AirIndex, made by KT03Adapter.getAirIndexToAirQuality.
 */
public class AirQuality {

    /**
     * The indoor screen puts this word alone in its top line; because it is written as "" + value,
     * a null word appears as the text "null".
     */
    private String iaqQuality;
    private String co2;
    private String formadehyde;
    private String humidity;
    private String noise;
    private String voc;
    private String temperature;
    private String pm25;

    public String getIaqQuality() {
        return iaqQuality;
    }

    public void setIaqQuality(String iaqQuality) {
        this.iaqQuality = iaqQuality;
    }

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

    @Override
    public String toString() {
        // Prints iaqQuality first, followed by the seven reading words in the order that AirIndex
        // declares them.
        return "AirQuality{" +
                "iaqQuality='" + iaqQuality + '\'' +
                ", co2='" + co2 + '\'' +
                ", formadehyde='" + formadehyde + '\'' +
                ", humidity='" + humidity + '\'' +
                ", noise='" + noise + '\'' +
                ", voc='" + voc + '\'' +
                ", temperature='" + temperature + '\'' +
                ", pm25='" + pm25 + '\'' +
                '}';
    }
}
