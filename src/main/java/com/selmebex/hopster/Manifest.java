/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.selmebex.hopster;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.selmebex.hopster.package.permission.MAPS_RECEIVE";
    }
}
