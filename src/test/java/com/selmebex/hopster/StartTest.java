/*
 * Starts Main under Robolectric through the Drive helper and checks where start-up leaves things:
 * the map, the styled title, HopsterApp's shared UserCurrentLocation and any activity started for
 * a result. Fixes are seeded with Drive.fix before Drive.start. With no fix, Main starts
 * NetworkChecker for a result, and a fix added later counts only after Drive.answerNext replies.
 * NoMap, switched on per test by @Config, takes the map away, and the last test answers the exit
 * dialog both ways.
 */
package com.selmebex.hopster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.selmebex.hopster.utils.NetworkChecker;
import com.selmebex.hopster.utils.TypefaceSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.text.Spanned;

/**
 * The app's start: `mvn test -Dtest=StartTest` brings up Main as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Drive.setUp();
	}

	@Test
	public void startsWithTheMapOnTheNetworkFix() {
		Main main = Drive.start();

		assertNotNull(Drive.map(main));
		Spanned title = (Spanned) main.getActionBar().getTitle();
		assertEquals("Hopster", title.toString());
		// getSpans finds every TypefaceSpan across the whole title, and exactly one is expected; a
		// title that is not a Spanned already fails the cast above.
		assertEquals(1, title.getSpans(0, title.length(), TypefaceSpan.class).length);
		assertEquals(37.78, HopsterApp.getInstance().UserCurrentLocation.latitude, 1e-9);
		assertNotNull(main.findViewById(R.id.myLocation));
		assertNotNull(main.findViewById(R.id.otherLocation));
		// Nothing was started for a result: with a fix at hand, Main does not start the
		// NetworkChecker request.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void startsOnTheGpsFixWhenTheNetworkHasNone() {
		Drive.fix(LocationManager.GPS_PROVIDER, 1, 2);
		Main main = Drive.start(null);

		assertEquals(1, HopsterApp.getInstance().UserCurrentLocation.latitude, 1e-9);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void withoutAFixChecksTheNetworkAndTriesTheFusedLocation() throws Exception {
		Main main = Drive.start(null);
		assertNull(HopsterApp.getInstance().UserCurrentLocation);
		// peek leaves the NetworkChecker request pending, so Drive.answerNext below can still
		// reply to it.
		assertEquals(NetworkChecker.class.getName(),
				shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		// This fused fix is added after start, so it can reach UserCurrentLocation only through
		// the retry that follows the answer.
		Drive.fix(LocationManager.FUSED_PROVIDER, 3, 4);

		Drive.answerNext(main);

		assertEquals(3, HopsterApp.getInstance().UserCurrentLocation.latitude, 1e-9);
	}

	@Test
	public void withoutAnyFixOffersLocationSettings() throws Exception {
		Main main = Drive.start(null);

		Drive.answerNext(main);

		assertNull(HopsterApp.getInstance().UserCurrentLocation);
		assertEquals("Location Service Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Google Maps not available: the map fragment has no map. */
	@Implements(MapFragment.class)
	public static class NoMap {
		@Implementation
		protected GoogleMap getMap() {
			return null;
		}
	}

	/**
	 * instrumentedPackages lets Robolectric apply NoMap to the maps package, which it would not
	 * otherwise instrument.
	 */
	@Test
	@Config(shadows = NoMap.class, instrumentedPackages = "com.google.android.gms.maps")
	public void withoutAMapSaysSoAndStillStops() {
		Drive.fix(LocationManager.NETWORK_PROVIDER, 37.78, -122.41);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();

		assertEquals("Google Maps not available right now", ShadowToast.getTextOfLatestToast());
		// Running the rest of the lifecycle checks that pausing, stopping and destroying cope with
		// the missing map.
		controller.pause().stop().destroy();
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		Main main = Drive.start();

		main.onBackPressed();
		ExitConfirmation exit = Drive.open(main);
		exit.findViewById(R.id.exitNoBtn).performClick();
		Drive.answer(main, exit);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		exit = Drive.open(main);
		exit.findViewById(R.id.exitYesBtn).performClick();
		Drive.answer(main, exit);
		assertTrue(main.isFinishing());
	}
}
