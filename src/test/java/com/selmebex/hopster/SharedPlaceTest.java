/*
 * Starts Main from an ACTION_SEND text share and walks the screens it then opens for a result. The
 * first asks whose location the shared place is. If the geocoder finds no address, a second lists
 * the same-named places for the user to pick from. The Geocode shadow from @Config decides which
 * shared text resolves to an address.
 */
package com.selmebex.hopster;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A place shared into the app from another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.Geocode.class)
public class SharedPlaceTest {

	@Before
	public void setUp() {
		Drive.setUp();
	}

	/**
	 * Text and subject go in as the share's extras, and a network fix is staged before Main
	 * starts.
	 */
	static Main share(String text, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		Drive.fix(android.location.LocationManager.NETWORK_PROVIDER, 37.78, -122.41);
		return Drive.start(intent);
	}

	/** Checks the radio button at the row of the screen's list and hands the answer back. */
	static RadioButton choose(Main main, int layoutId, int row) throws Exception {
		Activity screen = Drive.open(main);
		// The screen's layout holds a RadioGroup as its first child, and row picks a button by
		// position.
		RadioGroup group = (RadioGroup) ((ViewGroup) screen.findViewById(layoutId)).getChildAt(0);
		RadioButton button = (RadioButton) group.getChildAt(row);
		button.performClick();
		// The answer goes back before any further screen is opened.
		Drive.answer(main, screen);
		return button;
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void sharedAddressBecomesTheChosenPersonsLocation() throws Exception {
		Drive.Geocode.add("120 Market St", 37.7925, -122.399);
		Main main = share("120 Market St\nSan Francisco", "Corner Cafe");

		// Row 1 assigns the place to the buddy, so TheirLocation is set and MyLocation stays null.
		RadioButton friends = choose(main, R.id.other_app_location, 1);

		assertEquals("12sp at density 1.5", 18f, friends.getTextSize(), 0.01);

		// The field and the marker show the share's subject, while the coordinates come from the
		// geocoded text.
		assertEquals("Corner Cafe", ((TextView) main.findViewById(R.id.otherLocation)).getText().toString());
		assertEquals(37.7925, HopsterApp.getInstance().TheirLocation.getLatitude(), 1e-9);
		assertEquals("Corner Cafe", main._otherLocMarker.getTitle());
		assertNull(HopsterApp.getInstance().MyLocation);
	}

	@Test
	public void unknownAddressIsSearchedByNameForTheUserToChoose() throws Exception {
		// No address was added, so the geocoder finds nothing and Main searches by the subject
		// instead.
		Main main = share("Somewhere\nElse", "Corner Cafe");
		// Row 0 assigns the place to the user, as the assertions below confirm.
		choose(main, R.id.other_app_location, 0);
		// Both same-named results are kept, each with its area added, as findPlaces names them.
		assertEquals("[Corner Cafe (45 Valencia St), Corner Cafe (120 Market St)]",
				HopsterApp.getInstance().PlaceNames.toString());

		// Picking row 1 of the chooser sets the user's location to that place and empties
		// PlaceNames.
		choose(main, R.id.place_select_layout, 1);

		assertEquals(37.7925, HopsterApp.getInstance().MyLocation.getLatitude(), 1e-9);
		assertEquals("Corner Cafe (120 Market St)", main._myLocMarker.getTitle());
		assertTrue(HopsterApp.getInstance().PlaceNames.isEmpty());
	}

	@Test
	public void nothingFoundByNameClosesTheChooser() throws Exception {
		// A name with no nearby results leaves nothing to choose, so the chooser finishes during
		// its own setup.
		Main main = share("Somewhere\nElse", "Nowhere Bar");
		choose(main, R.id.other_app_location, 1);

		UserPlaceSelection chooser = Drive.open(main);
		assertTrue(chooser.isFinishing());
		Drive.answer(main, chooser);

		// Closing without a choice leaves the buddy with no location and no marker.
		assertNull(HopsterApp.getInstance().TheirLocation);
		assertNull(main._otherLocMarker);
	}
}
