package com.valnofen.kt03.business.codelibrary.bean;

import java.io.Serializable;

/**
 * A brand of the IR code library. Passed between screens as the Serializable extra "brand", so it
 * must stay Serializable only (a Parcelable too would make putExtra ambiguous).
 * The field names are the JSON keys of the code library.
 */
public class Brand implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String brand;
    private String brand_tra;
    private String sortLetters;

    public Brand() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrand_tra() {
        return brand_tra;
    }

    public void setBrand_tra(String brand_tra) {
        this.brand_tra = brand_tra;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    @Override
    public String toString() {
        return "Brand{" +
                "id=" + id +
                ", brand='" + brand + '\'' +
                ", brand_tra='" + brand_tra + '\'' +
                ", sortLetters='" + sortLetters + '\'' +
                '}';
    }
}
