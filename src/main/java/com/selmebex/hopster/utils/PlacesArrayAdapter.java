/*
 * Feeds a fixed array of places to a list or dropdown. ArrayAdapter fills each row with
 * Place.toString, which returns the place's name.
 */
package com.selmebex.hopster.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.selmebex.hopster.Place;

/**
 * Suggestion rows: each row layout is a TextView showing the place's text.
 */
public class PlacesArrayAdapter extends ArrayAdapter<Place> {

	public PlacesArrayAdapter(Context context, int rowLayout, Place[] places) {
		super(context, rowLayout, places);
	}
}
