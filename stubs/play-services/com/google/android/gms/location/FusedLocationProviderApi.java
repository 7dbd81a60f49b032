// Stand-in for the Play services type FusedLocationProviderApi.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    // The newest last known fix among the platform's providers, or null.
    public Location getLastLocation(GoogleApiClient client) {
        // Reads the platform LocationManager's providers, while the Play services fused provider
        // supplies its own fix.
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location fix = lm.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
        }
        return best;
    }
}
