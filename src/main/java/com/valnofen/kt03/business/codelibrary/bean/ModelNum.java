package com.valnofen.kt03.business.codelibrary.bean;

/**
 * One model (template) of a brand. Its id is the remote id of the code library, the same id that an
 * air conditioner device stores as conditionerId.
 */
public class ModelNum {

    private int id;

    public ModelNum() {
    }

    public ModelNum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ModelNum{" +
                "id=" + id +
                '}';
    }
}
