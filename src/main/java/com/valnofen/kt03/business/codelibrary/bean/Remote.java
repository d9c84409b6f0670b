package com.valnofen.kt03.business.codelibrary.bean;

import java.util.List;

/**
 * A remote of the IR code library. The id is text holding an integer; type 5 is an air
 * conditioner. The field names are the JSON keys of the code library.
 */
public class Remote {

    private String id;
    private int type;
    private String model;
    private Brand brand;
    private List<IRKey> keys;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public List<IRKey> getKeys() {
        return keys;
    }

    public void setKeys(List<IRKey> keys) {
        this.keys = keys;
    }

    @Override
    public String toString() {
        return "Remote{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", model='" + model + '\'' +
                ", brand=" + brand +
                ", keys=" + (keys == null ? 0 : keys.size()) +
                '}';
    }
}
