/*
 * One navigation step: coordinates, a Translatable message, a section code and a floor level given
 * at construction, plus origin coordinates attached later. The coordinate lists are stored by
 * reference, so changes made by the caller show through the getters.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Translatable;

import java.util.List;

@SuppressWarnings("unused")
public class Instruction {
    private List<Double> coordinates;
    private Translatable message;
    private String sectionCode;
    private int level;

    public Instruction(List<Double> coordinates, Translatable message, String sectionCode, int level) {
        this.coordinates = coordinates;
        this.message = message;
        this.sectionCode = sectionCode;
        this.level = level;
    }

    public List<Double> getCoordinates() {
        return coordinates;
    }

    public int getLevel() {
        return level;
    }

    public Translatable getMessage() {
        return message;
    }

    /**
     * Not set by the constructor, so it stays null until setOriginCoordinates is called.
     */
    private List<Double> originCoordinates;

    public List<Double> getOriginCoordinates() {
        return originCoordinates;
    }

    public String getSectionCode() {
        return sectionCode;
    }

    /**
     * Takes a boxed Integer that is unboxed into the int field, so passing null throws
     * NullPointerException.
     */
    public void setLevel(Integer newLevel) {
        level = newLevel;
    }

    public void setOriginCoordinates(List<Double> originCoordinates) {
        this.originCoordinates = originCoordinates;
    }
}
