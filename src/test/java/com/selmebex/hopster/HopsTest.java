/*
 * Drives Main end to end through Robolectric, the way a user would. Each test builds Main with
 * Drive, sets locations by typing into the fields, and presses buttons and menu items. It then
 * checks the shared HopsterApp state, toasts, dialogs, map markers and the intents Main started.
 * Screens that Main starts for a result are run and answered through Drive in the order they were
 * started. Counts such as ten hop points come from the service replies installed by Drive.setUp.
 */
package com.selmebex.hopster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selmebex.hopster.constants.PersonPref;
import com.selmebex.hopster.constants.SearchType;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Preferences, the options menu, the hop searches and what a hop or location marker offers.
 */
@RunWith(RobolectricTestRunner.class)
public class HopsTest {

	@Before
	public void setUp() {
		Drive.setUp();
	}

	/** Main with the user at 45 Valencia St and the buddy at the Central Library, both typed in. */
	static Main withBothLocations() throws Exception {
		Main main = Drive.start();
		// These two clicks make Main start a screen for a result. answerNext runs that screen and
		// returns its answer before any text is typed.
		main.findViewById(R.id.meTabExpandBtn).performClick();
		main.findViewById(R.id.expandMyLocnTab).performClick();
		Drive.answerNext(main);
		// Types the prefix into the user's field and picks suggestion 1. The info-window test
		// below shows this becomes the user's titled location.
		TypingTest.pick(main, R.id.myLocation, "Corn", 1);
		main.findViewById(R.id.frndExpandTabBtn).performClick();
		// The buddy's tab also starts a screen for a result, and it is answered before the buddy's
		// text is typed.
		Drive.answerNext(main);
		TypingTest.pick(main, R.id.otherLocation, "Lib", 0);
		return main;
	}

	static Main findHops(Main main) throws Exception {
		// Find Hops first starts a screen for a result. answerNext runs it and returns its answer,
		// and only then does the search go on.
		main.findViewById(R.id.FindHopsBtn).performClick();
		Drive.answerNext(main);
		return main;
	}

	static int image(Main main, int viewId) {
		// Reads which drawable resource the button shows, so the tests can tell the on and off
		// icons apart.
		return shadowOf(((ImageView) main.findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void preferenceButtonsSetWhoseSideHopsLeanTo() {
		Main main = Drive.start();

		// Each preference click sets the shared preference and swaps icons so that only the chosen
		// one shows as on. The toast is checked only for ME.
		main.findViewById(R.id.preferMe).performClick();
		assertEquals(PersonPref.ME, HopsterApp.getInstance().personPreference);
		assertEquals("Aha! Hops will be closer to You..", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.me_on, image(main, R.id.preferMe));
		assertEquals(R.drawable.none_off, image(main, R.id.preferNone));

		// The clicks go round me, them, none, and each one checks that the option chosen before it
		// has turned off.
		main.findViewById(R.id.preferThem).performClick();
		assertEquals(PersonPref.OTHER, HopsterApp.getInstance().personPreference);
		assertEquals(R.drawable.them_on, image(main, R.id.preferThem));
		assertEquals(R.drawable.me_off, image(main, R.id.preferMe));

		main.findViewById(R.id.preferNone).performClick();
		assertEquals(PersonPref.NONE, HopsterApp.getInstance().personPreference);
		assertEquals(R.drawable.none_on, image(main, R.id.preferNone));
		assertEquals(R.drawable.them_off, image(main, R.id.preferThem));
	}

	@Test
	public void optionsMenuSetsSearchTypeFiltersAndOpensAbout() {
		Main main = Drive.start();
		// RoboMenu lets the options menu be built without a real action bar. Distance starts out
		// checked as the default.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.distanceFlag).isChecked());

		// clickMenuItem goes through Main's item handling, which writes the shared searchType.
		shadowOf(main).clickMenuItem(R.id.timeFlag);
		assertEquals(SearchType.BY_TIME, HopsterApp.getInstance().searchType);
		shadowOf(main).clickMenuItem(R.id.distanceFlag);
		assertEquals(SearchType.BY_DISTANCE, HopsterApp.getInstance().searchType);

		// A choice in a cancelled dialog is not carried into the next one.
		shadowOf(main).clickMenuItem(R.id.poiPrefs);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(main).clickMenuItem(R.id.poiPrefs);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = dialog.getListView();
		// Checking items 0 and 3 and confirming gives the four types below. Item 1, checked only
		// in the cancelled dialog, adds nothing.
		choices.performItemClick(null, 0, 0);
		choices.performItemClick(null, 3, 3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle lets any work posted by the confirm run before the types are read.
		Drive.idle();
		// getTypesString is built from the shared filter flags, so any PlacesService instance
		// reflects the dialog's choice.
		assertEquals("bakery|food|restaurant|cafe", new PlacesService("K").getTypesString());

		shadowOf(main).clickMenuItem(R.id.about);
		// About is started plainly, not for a result, so it is found among the plain started
		// activities.
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(KnowHopster.class.getName(), about.getComponent().getClassName());
		KnowHopster screen = Robolectric.buildActivity(KnowHopster.class, about).setup().get();
		// The first child of the content frame is the layout's root, which this test expects to be
		// the text.
		TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().contains("places to meet"));
	}

	@Test
	public void findHopsNeedsBothLocations() throws Exception {
		// start(null) skips Drive.fix, so no provider is enabled with a last fix.
		Main main = Drive.start(null);
		// Discards any for-result start made while Main was being created, so the final null check
		// sees only what the button started.
		shadowOf(main).getNextStartedActivityForResult();
		main.findViewById(R.id.FindHopsBtn).performClick();
		assertEquals("How about adding Your location?", ShadowToast.getTextOfLatestToast());

		// Sets only the user's location, so the second click asks for the buddy's.
		HopsterApp.getInstance().UpdateLocation(true, 37.78, -122.41, "Here");
		main.findViewById(R.id.FindHopsBtn).performClick();
		assertEquals("How about adding your Buddy's location?", ShadowToast.getTextOfLatestToast());
		// Neither click started a screen for a result, so a missing location stops the search
		// before any network check.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void findHopsByDistanceMarksAtMostSevenHops() throws Exception {
		Main main = withBothLocations();
		// Sets every filter flag, so the counts below are for a search with all of them.
		Arrays.fill(HopsterApp.getInstance().poiFilterFlags, true);

		findHops(main);

		// Ten hop points come back, but only seven get markers.
		assertEquals(10, HopsterApp.getInstance().HopPoints.size());
		assertEquals(7, main._hopMarkerList.size());
		// Nine map markers: the seven hops plus the user's and the buddy's location markers.
		assertEquals(9, Drive.map(main).markers.size());

		// A second search still leaves nine, so the earlier hop markers are removed before the new
		// ones are added.
		findHops(main);
		assertEquals(9, Drive.map(main).markers.size());
	}

	@Test
	public void findHopsWithoutNetworkOffersInternetSettings() throws Exception {
		Main main = withBothLocations();
		// The network goes off only after both locations are set, so the search's own check is the
		// first to see it.
		Drive.networkOff();

		findHops(main);

		// The failed check leads to the settings dialog, and HopPoints stays null because no
		// search ran.
		assertEquals("Internet Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(HopsterApp.getInstance().HopPoints);
	}

	@Test
	public void findHopsByTimeSearchesAroundThePointOfTheRoute() throws Exception {
		Main main = withBothLocations();
		shadowOf(main).clickMenuItem(R.id.timeFlag);

		findHops(main);

		assertFalse(main._hopMarkerList.isEmpty());
		// The marker count is the hop count capped at seven.
		assertEquals(main._hopMarkerList.size(), Math.min(7, HopsterApp.getInstance().HopPoints.size()));
	}

	@Test
	public void findHopsByTimeWithNoTripTimeAsksToTryAgain() throws Exception {
		Main main = withBothLocations();
		shadowOf(main).clickMenuItem(R.id.timeFlag);
		Place mine = HopsterApp.getInstance().MyLocation;
		// Moving the buddy onto the user's exact position leaves a trip with no time, so no
		// time-wise hop point is found.
		HopsterApp.getInstance().UpdateLocation(false, mine.getLatitude(), mine.getLongitude(), "Same");

		findHops(main);

		assertEquals("Please try again with another text", ShadowToast.getTextOfLatestToast());
		// With no result the marker list is never created; it stays null rather than empty.
		assertNull(main._hopMarkerList);
	}

	@Test
	public void tappedHopOffersNavigationAndSharing() throws Exception {
		Main main = findHops(withBothLocations());
		Marker hop = main._hopMarkerList.get(0);
		GoogleMap map = Drive.map(main);
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Viewer");
		// Registers an activity that handles VIEW intents for http data, so the navigation intent
		// has something to resolve to.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, web);

		// True means Main consumed the tap. Main then starts ShareHop with the marker's title and
		// snippet.
		assertTrue(map.onMarkerClickListener.onMarkerClick(hop));
		Intent tapped = shadowOf(main).getNextStartedActivity();
		// Each button gets a fresh ShareHop built from the same tapped intent.
		ShareHop share = Robolectric.buildActivity(ShareHop.class, tapped).setup().get();
		assertEquals(hop.getTitle(), ((TextView) share.findViewById(R.id.WindowTitleBar)).getText().toString());
		assertEquals(hop.getSnippet(), ((TextView) share.findViewById(R.id.WindowSnippetBar)).getText().toString());
		share.findViewById(R.id.startNavigatnBtn).performClick();
		// MarkerToPlaceMap links the marker id to its place, which supplies the destination
		// coordinates.
		Place place = HopsterApp.getInstance().MarkerToPlaceMap.get(hop.getId());
		// The start point is the user's picked location. The destination uses %f with an English
		// locale, giving six decimals with a dot separator.
		assertEquals(String.format(java.util.Locale.ENGLISH, "http://maps.google.com/maps?saddr=37.770500,-122.422200&daddr=%f,%f",
				place.getLatitude(), place.getLongitude()), shadowOf(share).getNextStartedActivity().getDataString());
		assertTrue(share.isFinishing());

		share = Robolectric.buildActivity(ShareHop.class, tapped).setup().get();
		share.findViewById(R.id.msgHopBtn).performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is the name, then a comma and a newline, then the vicinity.
		assertEquals(place.getName() + ",\n" + place.getVicinity(), sent.getStringExtra(Intent.EXTRA_TEXT));

		share = Robolectric.buildActivity(ShareHop.class, tapped).setup().get();
		share.findViewById(R.id.cancelShareBtn).performClick();
		assertTrue(share.isFinishing());
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void locationMarkersToggleTheirInfoWindows() throws Exception {
		Main main = withBothLocations();
		GoogleMap map = Drive.map(main);

		// The first tap opens the user's info window and leaves the buddy's closed; a second tap
		// closes it.
		map.onMarkerClickListener.onMarkerClick(main._myLocMarker);
		assertTrue(main._myLocMarker.isInfoWindowShown());
		assertFalse(main._otherLocMarker.isInfoWindowShown());
		// The custom window gives the user an opaque blue title and the me_feet badge. The buddy's
		// title, checked below, is opaque magenta.
		View window = map.infoWindowAdapter.getInfoWindow(main._myLocMarker);
		TextView title = (TextView) window.findViewById(R.id.marker_title);
		assertEquals("Corner Cafe", title.getText().toString());
		assertEquals(0xFF0000FF, title.getCurrentTextColor());
		assertEquals(R.drawable.me_feet,
				shadowOf(((ImageView) window.findViewById(R.id.badge)).getDrawable()).getCreatedFromResId());
		map.onMarkerClickListener.onMarkerClick(main._myLocMarker);
		assertFalse(main._myLocMarker.isInfoWindowShown());

		map.onMarkerClickListener.onMarkerClick(main._otherLocMarker);
		assertTrue(main._otherLocMarker.isInfoWindowShown());
		title = (TextView) map.infoWindowAdapter.getInfoWindow(main._otherLocMarker).findViewById(R.id.marker_title);
		assertEquals("Central Library", title.getText().toString());
		assertEquals(0xFFFF00FF, title.getCurrentTextColor());
	}
}
