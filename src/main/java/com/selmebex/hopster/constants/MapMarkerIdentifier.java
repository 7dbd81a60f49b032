/*
 * Two marker kinds, MINE and THEIRS, with getValue returning 0 and 1.
 */
package com.selmebex.hopster.constants;

public enum MapMarkerIdentifier {
    
    MINE(0),
    THEIRS(1);

    private int value;

    private MapMarkerIdentifier(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }

}
