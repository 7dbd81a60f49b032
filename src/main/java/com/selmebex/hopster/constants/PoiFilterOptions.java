/*
 * Ten filter categories numbered 0 to 9 by getValue, in the same order they are declared.
 */
package com.selmebex.hopster.constants;

public enum PoiFilterOptions {
    
    EAT(0),
    SHOP(1), 
    MOVIE(2), 
    COFFEE(3),
    LOUNGE(4),
    PLAY(5),
    RELAX(6), 
    GROCERY(7), 
    READ(8), 
    STAY(9);

    private int value;

    private PoiFilterOptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
