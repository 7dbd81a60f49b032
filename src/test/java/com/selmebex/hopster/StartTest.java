package com.selmebex.hopster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.MapFragment;
import com.selmebex.hopster.utils.NetworkChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(provider, true);
		shadowOf(lm).setLastKnownLocation(provider, location);
		return location;
	}

	@Test
	public void startsOnTheNetworkFix() {
		fix(LocationManager.NETWORK_PROVIDER, 37.78, -122.41);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap());
		assertEquals("Hopster", main.getActionBar().getTitle().toString());
		assertEquals(37.78, HopsterApp.getInstance().UserCurrentLocation.latitude, 1e-9);
		assertNotNull(main.findViewById(R.id.myLocation));
		assertNotNull(main.findViewById(R.id.otherLocation));
	}
}
