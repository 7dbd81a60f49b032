/*
 * Maps each kind of activity request to a fixed integer returned by getValue, and the values are
 * distinct, running from 1 to 70.
 */
package com.selmebex.hopster.constants;

public enum ActivityRequestCode {
    
    // Request codes
    
    INSTRUCTIONS_CODE(1),
    USER_PLACE_CHOOSER(5),
    FROM_OTHER_APP(10),
    USER_EXIT_CHOOSER(20),
    NETWORK_CHECKER(30),
    HOP_OPTIONS_DISPLAY(40),
    NETWORK_SETTINGS(50),
    NETWORK_CHK_CURRLOC(60),
    LOCATION_SETTINGS(70);

    private int value;

    private ActivityRequestCode(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
}
