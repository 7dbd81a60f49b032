/*
 * NONE gives the plain midpoint, while ME and OTHER shift the hop toward one end.
 */
package com.selmebex.hopster.constants;

/**
 * Whose side the hops lean to: nobody's, the user's own or the buddy's.
 */
public enum PersonPref {
	NONE,
	ME,
	OTHER
}
