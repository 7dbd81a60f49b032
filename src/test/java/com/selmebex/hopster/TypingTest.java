/*
 * Drives Main's two location fields, the user's own and the buddy's, and checks the results in
 * HopsterApp's MyLocation and TheirLocation, Main's two marker fields and the stub map's marker
 * list. pick types a prefix one character at a time, opens the suggestion list and completes a
 * chosen row, and tapClear touches the field's right end. Panels are opened with their expand
 * buttons before a field is used. The Drive.Geocode shadow set on the class gives the addresses
 * seeded with Drive.Geocode.add.
 */
package com.selmebex.hopster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selmebex.hopster.utils.PlacesAutoCompleteView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Setting, clearing and locating the two locations, and the panels that hold their fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.Geocode.class)
public class TypingTest {

	@Before
	public void setUp() {
		Drive.setUp();
	}

	/** Types the text a character at a time and picks the suggestion at the given row. */
	static PlacesAutoCompleteView pick(Main main, int fieldId, String text, int row) {
		PlacesAutoCompleteView field = (PlacesAutoCompleteView) main.findViewById(fieldId);
		// Each prefix is set in turn, so for "Corn" the field passes through lengths 1 to 4,
		// including 3; the first test checks that the two-letter "Co" alone brings no suggestions.
		for (int i = 1; i <= text.length(); i++)
			field.setText(text.substring(0, i));
		Drive.idle();
		// Focus comes before showDropDown, and the list must be showing for setListSelection to
		// take the row; performCompletion then uses that selected row.
		field.requestFocus();
		field.showDropDown();
		Drive.idle();
		field.setListSelection(row);
		Drive.idle();
		// Completion fires the field's item-click listener, and the tests' assertions show the
		// location and marker being set after this step.
		field.performCompletion();
		Drive.idle();
		return field;
	}

	static void tapClear(PlacesAutoCompleteView field) {
		// The touch lands one pixel inside the right edge at y 5, as a down event then an up
		// event. The field must already be laid out, since a width of 0 would put x at -1.
		float x = field.getWidth() - 1;
		long now = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
	}

	@Test
	public void typingOwnLocationSuggestsEveryThirdCharacterAndSetsThePick() {
		Main main = Drive.start();
		main.findViewById(R.id.meTabExpandBtn).performClick();
		main.findViewById(R.id.expandMyLocnTab).performClick();
		PlacesAutoCompleteView field = (PlacesAutoCompleteView) main.findViewById(R.id.myLocation);
		field.setText("Co");
		Drive.idle();
		assertEquals(0, field.getAdapter().getCount());

		// Row 1 is the second suggestion, which the checks below name Corner Cafe.
		pick(main, R.id.myLocation, "Corn", 1);

		Place me = HopsterApp.getInstance().MyLocation;
		assertEquals("Corner Cafe", me.getFormattedAddr());
		assertEquals(37.7705, me.getLatitude(), 1e-9);
		assertEquals("Corner Cafe", main._myLocMarker.getTitle());
		// contains compares by identity here, because the stub Marker has no equals, so the very
		// marker Main holds must be on the map.
		assertTrue(Drive.map(main).markers.contains(main._myLocMarker));
		// Completing a pick also collapses the search table.
		assertEquals(View.GONE, main.findViewById(R.id.SearchMyLocationTbl).getVisibility());
	}

	@Test
	public void typingBuddysLocationSetsTheirs() {
		Main main = Drive.start();
		main.findViewById(R.id.frndExpandTabBtn).performClick();

		pick(main, R.id.otherLocation, "Lib", 0);

		assertEquals(37.7790, HopsterApp.getInstance().TheirLocation.getLatitude(), 1e-9);
		assertEquals("Central Library", main._otherLocMarker.getTitle());
		// Picking the buddy's place adds no marker for the user's own place.
		assertNull(main._myLocMarker);
		assertEquals(View.GONE, main.findViewById(R.id.SearchOtherLocationTbl).getVisibility());
	}

	@Test
	public void clearingAFieldDropsTextMarkerAndLocation() {
		Main main = Drive.start();
		main.findViewById(R.id.frndExpandTabBtn).performClick();
		PlacesAutoCompleteView field = pick(main, R.id.otherLocation, "Lib", 0);
		main.findViewById(R.id.frndExpandTabBtn).performClick();

		tapClear(field);

		// Clearing has to undo all three effects of the pick: the text, TheirLocation and the
		// marker on the map.
		assertEquals("", field.getText().toString());
		assertNull(HopsterApp.getInstance().TheirLocation);
		assertFalse(Drive.map(main).markers.contains(main._otherLocMarker));
	}

	@Test
	public void locateMeWritesTheAddressOfTheFixAndMarksIt() {
		// Seeds the Geocode shadow's address for 37.78, -122.41. StartTest shows that
		// Drive.start() yields latitude 37.78, and the address the locate button writes comes from
		// this entry.
		Drive.Geocode.add("1 Market St", 37.78, -122.41);
		Main main = Drive.start();
		main.findViewById(R.id.meTabExpandBtn).performClick();

		main.findViewById(R.id.locateCurrentPosMe).performClick();

		assertEquals("1 Market St", ((PlacesAutoCompleteView) main.findViewById(R.id.myLocation)).getText().toString());
		assertEquals("1 Market St", HopsterApp.getInstance().MyLocation.getFormattedAddr());
		assertEquals("1 Market St", main._myLocMarker.getTitle());
		// Locating also hides otherBtnsView, the row that the me-tab press had shown.
		assertEquals(View.GONE, main.findViewById(R.id.otherBtnsView).getVisibility());
	}

	@Test
	public void locateMeWithoutAFixOffersLocationSettings() throws Exception {
		Drive.fix(LocationManager.GPS_PROVIDER, 37.78, -122.41);
		Main main = Drive.start(null);

		// StartTest shows start(null) taking this same GPS fix as the current location, yet the
		// locate button still ends in the settings dialog and leaves MyLocation unset.
		main.findViewById(R.id.locateCurrentPosMe).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location Service Settings", shadowOf(alert).getTitle().toString());
		assertNull(HopsterApp.getInstance().MyLocation);
	}

	@Test
	public void panelsToggleAndCollapseWithoutNetwork() throws Exception {
		Main main = Drive.start();
		main.findViewById(R.id.meTabExpandBtn).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.otherBtnsView).getVisibility());
		main.findViewById(R.id.expandMyLocnTab).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.SearchMyLocationTbl).getVisibility());
		Drive.answerNext(main);
		// With the network on, the answer leaves the panel as the press left it: open here, and
		// closed after the next press.
		assertEquals(View.VISIBLE, main.findViewById(R.id.SearchMyLocationTbl).getVisibility());

		main.findViewById(R.id.expandMyLocnTab).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.SearchMyLocationTbl).getVisibility());
		Drive.answerNext(main);

		Drive.networkOff();
		main.findViewById(R.id.expandMyLocnTab).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.SearchMyLocationTbl).getVisibility());
		Drive.answerNext(main);
		// With the network off, the press still opens the panel, but the answer closes it again
		// and brings up the Internet Settings dialog.
		assertEquals(View.GONE, main.findViewById(R.id.SearchMyLocationTbl).getVisibility());
		assertEquals("Internet Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		main.findViewById(R.id.frndExpandTabBtn).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.SearchOtherLocationTbl).getVisibility());
		Drive.answerNext(main);
		assertEquals(View.GONE, main.findViewById(R.id.SearchOtherLocationTbl).getVisibility());
	}
}
