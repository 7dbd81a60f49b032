/*
 * Holds app-wide state in the Application object, reachable from anywhere through getInstance once
 * onCreate has run. Public fields carry the searched place names, the chosen place index, the two
 * endpoints of a trip, hop points, marker lookups and the POI filter flags; DirectionsService
 * reads MyLocation and TheirLocation from here.
 */
package com.selmebex.hopster;

import android.app.Application;
import android.content.SharedPreferences;

import com.selmebex.hopster.constants.PersonPref;
import com.selmebex.hopster.constants.PoiFilterOptions;
import com.selmebex.hopster.constants.SearchType;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

public class HopsterApp extends Application {
    
    private static HopsterApp _instance;
    
    /**
     * Returns null until onCreate has stored the instance.
     */
    public static HopsterApp getInstance()
    {
        return _instance;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        _instance = (HopsterApp)getApplicationContext();
        // Mode 0 keeps the preferences file private to this app.
        settings = getSharedPreferences(PREFS_NAME, 0);
        // One flag per PoiFilterOptions value from 0 up to STAY's value, so STAY's value decides
        // the array length.
        int flag_size = PoiFilterOptions.STAY.getValue()+1;
        poiFilterFlags = new boolean[flag_size];
        for(int idx=0; idx< flag_size; idx++)
        {
            poiFilterFlags[idx] = false;
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        
    }
    
    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }


    /**
     * Does nothing if onCreate has not yet built the array.
     */
    public void ClearPoiFilterFlags(){
        if (poiFilterFlags != null){
            for(int idx=0; idx< poiFilterFlags.length; idx++){
                poiFilterFlags[idx] = false;
            }
        }
    }
    
    
    /**
     * The flag picks the endpoint: true updates MyLocation, false updates TheirLocation. An
     * existing Place is changed in place rather than replaced, so code holding that reference sees
     * the new values.
     */
    public void UpdateLocation(boolean updateMyLocation, Double latitd, Double longitd, String addr)
    {
        if (updateMyLocation)
        {
            if (MyLocation == null)
            {
                MyLocation = new Place(latitd, longitd, addr);
            }
            else
            {
                MyLocation.setLatitude(latitd);
                MyLocation.setLongitude(longitd);
                MyLocation.setFormattedAddr(addr);
            }
        }
        else
        {
            if (TheirLocation == null)
            {
                TheirLocation = new Place(latitd, longitd, addr);
            }
            else
            {
                TheirLocation.setLatitude(latitd);
                TheirLocation.setLongitude(longitd);
                TheirLocation.setFormattedAddr(addr);
            }
        }
    }

    final String PREFS_NAME = "HopsterPrefsFile";
    SharedPreferences settings;    
    
    public SearchType searchType = SearchType.BY_DISTANCE;
    public PersonPref personPreference = PersonPref.NONE;
    public ArrayList<String> PlaceNames = null;
    public int UserSelectedPlaceIdx = -1;
    public boolean[] poiFilterFlags;
    public LatLng UserCurrentLocation = null;
    public Place MyLocation = null;
    public Place TheirLocation = null;
    
    public ArrayList<Place> HopPoints = null;
    public HashMap<String, Place> MarkerToPlaceMap = null;

}
