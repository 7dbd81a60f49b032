/*
 * Helpers shared by the test suites. setUp resets state before each test, and fix and networkOff
 * stage the device's conditions. start builds Main and drains the main looper. open and answer
 * replay a screen started for a result and return its result to the caller. Geocode is a
 * Robolectric shadow, active only in suites that list it in @Config.
 */
package com.selmebex.hopster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import webservices.MapsWebServices;

/**
 * Plays the device and the user for the tests: fixes, network state and the geocoder through
 * Robolectric's shadows, the web services through their stand-in, and the screens that Main
 * starts for a result run and answered back.
 */
class Drive {

	/**
	 * open sets this and answer reads it, so answer always reports on the request opened last.
	 */
	static Intent lastRequest;

	/** Called before each test: AsyncTasks run in line, and their results post to the main looper. */
	static void setUp() {
		MapsWebServices.install();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The address list is static, so without clearing it one test's addresses would carry into
		// the next.
		Geocode.addresses.clear();
	}

	static void idle() {
		// Runs every task queued on the main looper, including AsyncTask results and posted UI
		// work. Tests call it after anything that posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The provider must be enabled, or LocationService.getLocation returns null before it
		// reads this fix.
		shadowOf(lm).setProviderEnabled(provider, true);
		shadowOf(lm).setLastKnownLocation(provider, location);
	}

	static void networkOff() {
		// A null active network makes LocationService.isInternetEnabled answer false, which
		// NetworkChecker turns into RESULT_CANCELED.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static Main start(Intent intent) {
		// setup takes the activity from creation to visible, and idle then lets the work posted
		// during that finish.
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		idle();
		return main;
	}

	/** Starts Main on a network fix near the places of the web-services stand-in. */
	static Main start() {
		// Enables the network provider with this last fix, so LocationService.getLocation for that
		// provider returns these coordinates.
		fix(LocationManager.NETWORK_PROVIDER, 37.78, -122.41);
		return start(null);
	}

	static GoogleMap map(Main main) {
		return ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Runs the screen that the activity started last for a result, up to the user's turn. */
	@SuppressWarnings("unchecked")
	static <A extends Activity> A open(Activity caller) throws Exception {
		// The caller must have started a screen for a result; otherwise request is null and
		// reading its intent throws.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		lastRequest = request.intent;
		// The same start is also recorded as a plain started activity. Consuming it here keeps
		// later getNextStartedActivity checks from seeing it.
		shadowOf(caller).getNextStartedActivity();
		// The class comes from the intent's explicit component, so only explicitly addressed
		// screens can be opened.
		Class<A> screen = (Class<A>) Class.forName(request.intent.getComponent().getClassName());
		// The screen is built from the caller's own intent, so it sees the caller's extras.
		A started = Robolectric.buildActivity(screen, request.intent).setup().get();
		idle();
		return started;
	}

	/** Hands the screen's answer back to the activity that asked for it. */
	static void answer(Activity caller, Activity screen) {
		// Sends the screen's result code and data to the caller's onActivityResult, paired with
		// the request that open recorded. idle then lets any work posted in response finish.
		shadowOf(caller).receiveResult(lastRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** Runs a screen that answers by itself, such as NetworkChecker, and hands its answer back. */
	static void answerNext(Activity caller) throws Exception {
		// Nothing runs between open and answer, so the screen must have set its result during
		// setup.
		answer(caller, open(caller));
	}

	/** The device's geocoder: addresses by name, and the first of them for any position. */
	@Implements(Geocoder.class)
	public static class Geocode {
		/**
		 * Static so tests can fill it before the shadow instance exists. Drive.setUp empties it.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		static void add(String line, double lat, double lng) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, line);
			address.setLatitude(lat);
			address.setLongitude(lng);
			addresses.add(address);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Ignores the position and the limit: any reverse lookup returns the first added
			// address, or an empty list when none were added.
			return addresses.isEmpty() ? addresses : addresses.subList(0, 1);
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			// Matches the query as a case-sensitive prefix of the first address line. The limit is
			// ignored and results keep their insertion order.
			for (Address address : addresses)
				if (address.getAddressLine(0).startsWith(name))
					found.add(address);
			return found;
		}
	}
}
