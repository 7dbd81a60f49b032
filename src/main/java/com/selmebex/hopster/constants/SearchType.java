/*
 * Picked from the options menu and kept in the app's shared searchType field.
 */
package com.selmebex.hopster.constants;

/**
 * How the hop point is found: half the distance, or half the travel time.
 */
public enum SearchType {
	BY_DISTANCE,
	BY_TIME
}
