/*
 * Collects instructions that share a section and level, in append or chosen order, and joins their
 * localized messages into one line through LocaleHelper. getInstructionList hands out the live
 * list, so callers can change the group's contents directly.
 */
package com.galvetro.sdk.data.model;

import android.content.Context;

import com.galvetro.sdk.LocaleHelper;

import java.util.ArrayList;

public class InstructionGroup {
    private int level;
    private ArrayList<Instruction> instructions = new ArrayList<>();
    private String section;

    /**
     * level is unboxed into an int, so a null level throws NullPointerException.
     */
    public InstructionGroup(String section, Integer level) {
        this.section = section;
        this.level = level;
    }

    public void appendInstruction(Instruction instruction) {
        appendInstruction(instruction, -1);
    }

    /**
     * Joins each instruction's localized text with single spaces, e.g. the texts Go straight and
     * Turn left give Go straight Turn left; an empty group yields an empty string.
     */
    public String getMessage(Context context) {
        String message = "";
        for (Instruction instruction : instructions) {
            if (!message.isEmpty()) {
                message += " ";
            }
            message += LocaleHelper.getName(context, instruction.getMessage());
        }
        return message;
    }

    /**
     * -1 appends; any other index inserts there and shifts later items, and ArrayList throws
     * IndexOutOfBoundsException for an index outside 0..size.
     */
    public void appendInstruction(Instruction instruction, int position) {
        if (position == -1) {
            instructions.add(instruction);
        } else {
            instructions.add(position, instruction);
        }
    }

    public ArrayList<Instruction> getInstructionList() {
        return instructions;
    }

    public int getLevel() {
        return level;
    }

    public String getSection() {
        return section;
    }
}
