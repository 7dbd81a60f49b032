/*
 * Runs the main map screen: the user sets their own location and a buddy's, then searches for
 * meeting places ("hops") between them, which are pinned on the map. A location comes from one of
 * three sources: typed autocomplete, the device's current position, or text shared by another app.
 * For autocomplete, GetCompleteAddress fills the suggestion list and GetPlaceDetails resolves the
 * picked entry. Every path ends by writing the location into the HopsterApp singleton and placing
 * a marker through zoomInAllPoints or handleSharedLocation. Steps that need the network first
 * launch NetworkChecker for a result; onActivityResult dispatches on the request code, and
 * _callingPerson records which control asked. The hop search reads the singleton's two locations,
 * preference and search type, runs GetHops or GetTimewiseHops off the UI thread, and draws at most
 * MAX_HOPS_TO_DISPLAY hop markers, each of which opens ShareHop when tapped.
 */
package com.selmebex.hopster;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmebex.hopster.constants.ActivityRequestCode;
import com.selmebex.hopster.constants.PersonPref;
import com.selmebex.hopster.constants.SearchType;
import com.selmebex.hopster.utils.LocationService;
import com.selmebex.hopster.utils.NetworkChecker;
import com.selmebex.hopster.utils.PlacesArrayAdapter;
import com.selmebex.hopster.utils.PlacesAutoCompleteView;
import com.selmebex.hopster.utils.TypefaceSpan;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own connection callback for both client interfaces and its own marker-click
 * listener; of the client callbacks, only GoogleApiClient's are wired, by the builder in onCreate,
 * and onLocationChanged is empty.
 */
public class Main extends FragmentActivity implements
					GooglePlayServicesClient.ConnectionCallbacks,
					GooglePlayServicesClient.OnConnectionFailedListener,
					GoogleApiClient.ConnectionCallbacks,
					GoogleApiClient.OnConnectionFailedListener,
					LocationListener,
					OnMarkerClickListener
{

	/**
	 * Extras of the launching intent. Non-null means another app shared a place: onCreate then
	 * opens LocationFromOtherApp, and onConnected skips centring on the current position.
	 */
	Bundle _extrasFromOtherApps = null;
	/**
	 * Which side a lookup or network check belongs to. SELF and FRIEND pick the input, marker and
	 * table to update; HOPSTER marks a pending hop search.
	 */
	enum LocationPerson {SELF, FRIEND, HOPSTER};
	GoogleMap map = null;
	/**
	 * Key handed to every PlacesService and DirectionsService that the background tasks build.
	 */
	private String BROWSER_API_KEY = "YOUR_BROWSER_API_KEY";
	LocationService _locationSvc = null;
	
	/**
	 * Current pin for the user's own location. Each new own-location pin removes the previous one,
	 * so at most one exists; _otherLocMarker follows the same rule for the buddy.
	 */
	Marker _myLocMarker = null;
	Marker _otherLocMarker = null;
	/**
	 * Hop pins currently on the map. The list is created lazily by addToHopMarkerList and emptied
	 * by clearPreviousHopMarkers before each new result; onMarkerClick scans it to tell hop pins
	 * from location pins.
	 */
	ArrayList<Marker> _hopMarkerList = null;
	
	/**
	 * Results of the shared-place search. UserSelectedPlaceIdx indexes into this list when the
	 * chooser returns, so it must stay unchanged until then.
	 */
	ArrayList<Place> _placeSearchResult = null;
	
	/**
	 * Suggestion adapter of the own-location input. GetCompleteAddress replaces it with a fresh
	 * adapter on each non-empty result, so this field and the view's adapter are always swapped
	 * together.
	 */
	ArrayAdapter<Place> _myLocAdapter = null;
	PlacesAutoCompleteView _myLocinput;
	GetCompleteAddress _myLocCmpltTask = null;
	
	/**
	 * Buddy-input counterpart of _myLocAdapter, replaced the same way by GetCompleteAddress for
	 * FRIEND.
	 */
	ArrayAdapter<Place> adapter = null;
	PlacesAutoCompleteView _otherLocinput;
	
	ImageView expandMeLayout;
	LinearLayout _myLocationBtnsContainer;
	
	ImageView _expandMyLocTbl;
	TableLayout _myLocTbl;
	
	ImageView expandFrndLayout;
	TableLayout _otherLocTbl;
	
	private GoogleApiClient _googleApiClient;
	/**
	 * Static, so it outlives this activity instance. True sends a shared place to the user's own
	 * location, false to the buddy's. It is set from the LocationFromOtherApp result and put back
	 * to true once the place chooser finishes.
	 */
	static volatile boolean _sharedMyLocn = false;
	/**
	 * Display names of the two locations; zoomInAllPoints uses them as marker titles.
	 */
	String _myLocation = "";
	String _otherLocation = "";
	
	/**
	 * Set when the user leaves for system settings from the internet alert; onResume only clears
	 * it.
	 */
	private boolean _returnedFrmSetts = false;
	
	/**
	 * Wait spinners next to the two inputs. GetCompleteAddress shows them while suggestions load;
	 * GetPlaceDetails or a cancelled lookup hides them.
	 */
	public ProgressBar myWaitPb;
	public ProgressBar otherWaitPb;
	
	/**
	 * Upper bound on hop pins drawn; HopPoints still keeps the full result list.
	 */
	int MAX_HOPS_TO_DISPLAY = 7;
	
	/**
	 * Filter categories shown in the plan dialog. The index of each entry is the same index used
	 * in itemsChecked and in HopsterApp.poiFilterFlags.
	 */
	final CharSequence[] items = {"EAT", 
            "SHOP", 
            "MOVIE",
            "COFFEE",
            "LOUNGE",
            "PLAY",
            "RELAX/BEAUTIFY",
            "GROCERY",
            "READ",
            "STAY"
    };
	
	/**
	 * Choices ticked in the open filter dialog, parallel to items; they are copied to the app
	 * flags only when the user presses OK.
	 */
	boolean[] itemsChecked = new boolean[items.length];
	/**
	 * Which control launched the last NETWORK_CHECKER request; handleNwCheckerResult reads it to
	 * decide what to run or collapse.
	 */
	LocationPerson _callingPerson;
	
	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Overlay mode lets the map draw under the translucent action bar. Window features must be
		// requested before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		setContentView(R.layout.activity_main);
		
		ActionBar actionBar = getActionBar();
		// An alpha of 100 out of 255 makes the bar a partly see-through black over the map.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
		
		// The title is wrapped in a span so the whole app name is drawn in the Purisa typeface
		// through TypefaceSpan.
		SpannableString s = new SpannableString(getResources().getString(R.string.app_name));
        s.setSpan(new TypefaceSpan(this, "Purisa.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(s);
		
		expandMeLayout = (ImageView) findViewById(R.id.meTabExpandBtn);
		expandFrndLayout = (ImageView) findViewById(R.id.frndExpandTabBtn);
		
		_myLocationBtnsContainer = (LinearLayout) findViewById(R.id.otherBtnsView);
		
		_myLocTbl = (TableLayout) findViewById(R.id.SearchMyLocationTbl);
		_expandMyLocTbl = (ImageView) findViewById(R.id.expandMyLocnTab);
		_otherLocTbl = (TableLayout) findViewById(R.id.SearchOtherLocationTbl);
		
		myWaitPb = (ProgressBar) findViewById(R.id.myAutoCmpletePB);
		otherWaitPb = (ProgressBar) findViewById(R.id.autoCmpleteProgressBar);
		
		//Get a Map Instance..
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		
		// Without a map nothing else is wired up (no inputs, listeners or location client), so the
		// screen shows only the toast.
		if (map == null) {
			Toast.makeText(this, "Google Maps not available right now", Toast.LENGTH_LONG).show();
		} else {
			
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	        map.getUiSettings().setZoomControlsEnabled(true);
	        map.getUiSettings().setMyLocationButtonEnabled(false);
	        map.setMyLocationEnabled(true);  
	        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	        
	        // Any extras on the launch intent are treated as a shared place. The user first says
	        // in LocationFromOtherApp whether it is their own location or the buddy's, and the
	        // answer comes back as FROM_OTHER_APP.
	        Intent i = getIntent();
			if (i != null) {
				_extrasFromOtherApps = i.getExtras();
				if (_extrasFromOtherApps != null) {
					Intent placeChoice = new Intent(this, LocationFromOtherApp.class);
					startActivityForResult(placeChoice, ActivityRequestCode.FROM_OTHER_APP.getValue());
				}
			}
			
			// Building the client is guarded, so a failure only leaves _googleApiClient null;
			// onStart, onStop and the fused-location reads all check for null.
			try {
				_googleApiClient = new GoogleApiClient.Builder(this)
			    .addApi(LocationServices.API)
			    .addConnectionCallbacks(this)
			    .addOnConnectionFailedListener(this)
			    .build();
			} catch(Exception ex) {
				System.out.println("Caught exception: " + ex.getMessage());
			}
			
			// Inputs are set up before the listeners and the initial camera move, because several
			// listeners read the input fields and their adapters.
			initSelfLocationInput();
			initOtherLocationInput();
	        
	        //Setup marker click listener..
	        map.setOnMarkerClickListener(this);
	        
	        addListenersForExpandTabs();
	        addListenersForPreferenceBtns();
	        addListenersForCurrentLocn();
	        addListenerOnFindHopsBtn();
	        // Last step: centres on a cached location, or starts the network check for the current
	        // position.
	        initMapOnCurrLocation();
		}
	}
	
	/**
	 * Wires the own-location field. Typing fetches suggestions, picking one resolves its
	 * coordinates, and the clear button removes the pin and the stored location.
	 */
	void initSelfLocationInput() {
		_myLocinput = (PlacesAutoCompleteView) findViewById(R.id.myLocation);
		_myLocinput.setHintTextColor(Color.WHITE);
		
		// Only onTextChanged does any work; the other two callbacks are required by the interface.
		_myLocinput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				if (_myLocinput.isPerformingCompletion()) {
                    // An item has been selected from the list. Ignore.
                    return;
                }
				
				String input = _myLocinput.getText().toString();
				// A lookup runs only when the length is a multiple of three. Typing "abcdef"
				// starts requests at "abc" and "abcdef" but not at the other four lengths;
				// deleting back down to such a length starts one too.
				if (input.length() != 0 && (input.length() % 3 == 0)) {
					
					// Old suggestions are cleared at once, so stale entries are not offered while
					// the new request is in flight.
					if (_myLocAdapter != null)
						_myLocAdapter.clear();
					_myLocCmpltTask = new GetCompleteAddress(com.selmebex.hopster.Main.this, input, LocationPerson.SELF);
	                _myLocCmpltTask.execute();
				}
			}
		});
		
		// Starts with an empty adapter so the view has one before the first lookup returns.
		Place[] placeData = new Place[] {};
        _myLocAdapter = new PlacesArrayAdapter(this, R.layout.self_list_view_row, placeData);
        _myLocAdapter.setNotifyOnChange(true);
        _myLocinput.setAdapter(_myLocAdapter);
        
        // Picking a suggestion fetches its details by place id; coordinates come only from that
        // second request, not from the suggestion itself.
        _myLocinput.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				Place acPlace = (Place) parent.getAdapter().getItem(position);
				
				GetPlaceDetails task = new GetPlaceDetails(com.selmebex.hopster.Main.this, acPlace.getPlaceId(), LocationPerson.SELF);
                task.execute();
			}
        });
        
        // Clearing also drops MyLocation, so the hop search button then falls back to the current
        // position or asks for a location again.
        _myLocinput.setOnClearListener(new PlacesAutoCompleteView.OnClearListener() {

			@Override
			public void onClear() {
				_myLocinput.setText("");
				//Clear MyLocation var..
		        if (_myLocMarker != null) _myLocMarker.remove();
		        HopsterApp.getInstance().MyLocation = null;
			}
         });
	}
	
	/**
	 * Same wiring as initSelfLocationInput, but for the buddy field. It uses the adapter field and
	 * FRIEND, so results land on the buddy's pin and in TheirLocation.
	 */
	void initOtherLocationInput() {
	
        _otherLocinput = (PlacesAutoCompleteView) findViewById(R.id.otherLocation);
        _otherLocinput.setHintTextColor(Color.WHITE);
        _otherLocinput.addTextChangedListener(new TextWatcher() {
            
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				if (_otherLocinput.isPerformingCompletion()) {
                    // An item has been selected from the list. Ignore.
                    return;
                }
				
				String input = _otherLocinput.getText().toString();
				// Same multiple-of-three rule as the own-location field; unlike there, this task
				// is not kept in a field.
				if (input.length() != 0 && (input.length() % 3 == 0)) {
					
					if (adapter != null)
						adapter.clear();
					GetCompleteAddress task = new GetCompleteAddress(com.selmebex.hopster.Main.this, input, LocationPerson.FRIEND);
	                task.execute();
				}
			}
        });
        
        // Starts with an empty buddy adapter so the view has one before the first lookup returns.
        Place[] placeData = new Place[] {};
        adapter = new PlacesArrayAdapter(this, R.layout.list_view_row, placeData);
        adapter.setNotifyOnChange(true);
        _otherLocinput.setAdapter(adapter);
        
        _otherLocinput.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				Place acPlace = (Place) parent.getAdapter().getItem(position);
				GetPlaceDetails task = new GetPlaceDetails(com.selmebex.hopster.Main.this, acPlace.getPlaceId(), LocationPerson.FRIEND);
                task.execute();
			}
        });
        
        // Clearing drops TheirLocation, which the hop search button requires before it searches.
        _otherLocinput.setOnClearListener(new PlacesAutoCompleteView.OnClearListener() {

			@Override
			public void onClear() {
				_otherLocinput.setText("");
				//Clear OtherLocation var..
		        if (_otherLocMarker != null) _otherLocMarker.remove();
		        HopsterApp.getInstance().TheirLocation = null;
			}
         });
	}
	
	/**
	 * Tries the network provider first and GPS second. With a fix it stores UserCurrentLocation
	 * and animates there. With none it asks NetworkChecker, whose NETWORK_CHK_CURRLOC result
	 * retries through the fused provider.
	 */
	void initMapOnCurrLocation() {
		_locationSvc = new LocationService(com.selmebex.hopster.Main.this);
		Location _lastknown = _locationSvc.getLocation(LocationManager.NETWORK_PROVIDER);
		if (_lastknown == null) 
			_lastknown = _locationSvc.getLocation(LocationManager.GPS_PROVIDER);
		
		if (_lastknown != null) {
			HopsterApp.getInstance().UserCurrentLocation = new LatLng(_lastknown.getLatitude(), _lastknown.getLongitude());
				
			// Zoom 15 with bearing 90 and tilt 30 is the same camera used for every
			// current-position view in this screen.
			CameraPosition currPos = new CameraPosition.Builder()
								.target(HopsterApp.getInstance().UserCurrentLocation)
								.zoom(15.0f).bearing(90.0f).tilt(30.0f).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(currPos));
		} else {
			Intent nwCheck = new Intent(com.selmebex.hopster.Main.this, NetworkChecker.class);
			startActivityForResult(nwCheck, ActivityRequestCode.NETWORK_CHK_CURRLOC.getValue());
		}
	}
	
	/**
	 * Opens the system location-source settings; the LOCATION_SETTINGS result then rechecks the
	 * network provider.
	 */
	public void gotoLocationSettings() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ActivityRequestCode.LOCATION_SETTINGS.getValue());
    }
	
	/**
	 * Offers to open location settings for the named provider; Cancel only closes the dialog.
	 */
	public void showSettingsAlert(String provider) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
  
        alertDialog.setTitle(provider + " Settings");
 
        alertDialog.setMessage(provider + " is not enabled! Go to Settings Menu?");

        // The Settings button goes through gotoLocationSettings, so the return is handled as
        // LOCATION_SETTINGS.
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                	gotoLocationSettings();
                }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                }
        });

        alertDialog.show();
    }

	/**
	 * Connect and disconnect are paired with the visible lifetime of the screen; once connected,
	 * onConnected centres the map on the fused last location.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    if (_googleApiClient != null) _googleApiClient.connect();
	}

	@Override
	protected void onStop() {
		if (_googleApiClient != null) _googleApiClient.disconnect();
	    super.onStop();
	}
	
	/**
	 * Each request code is tested in its own if and no block returns early, so a code is handled
	 * by whichever block owns it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK applies the chosen place. Any other result discards the search list and
		// index and points the shared-location target back at the user's own location.
		if (requestCode == ActivityRequestCode.USER_PLACE_CHOOSER.getValue()) {
			if (resultCode == RESULT_OK) {
				handleUserChoiceofLocation();
			} else {
				//cleanup memory..
				HopsterApp.getInstance().UserSelectedPlaceIdx = -1;
                HopsterApp.getInstance().PlaceNames.clear();
                _placeSearchResult.clear();
                _sharedMyLocn = true;
			}
		}
		
		// LocationIdentity decides the target: "Mine" means the user's own location, "Other" the
		// buddy's, and any other value keeps the previous choice. The original shared extras are
		// then geocoded.
		if (requestCode == ActivityRequestCode.FROM_OTHER_APP.getValue() && resultCode == RESULT_OK && data != null) {
			String identity =  data.getExtras().getString("LocationIdentity");
			if (identity.equals("Mine"))
				_sharedMyLocn = true;
			else if (identity.equals("Other"))
				_sharedMyLocn = false;
			
			handleSharedLocation(_extrasFromOtherApps);
		}
		
		// Back opens the exit chooser; only a confirmed result closes the activity.
		if (requestCode == ActivityRequestCode.USER_EXIT_CHOOSER.getValue() && resultCode == RESULT_OK) {
			//exit app
			finish();
		}
		
		// The settings screen is rechecked whatever result code it returned. A network fix becomes
		// the current location and is pinned as the user's own.
		if (requestCode == ActivityRequestCode.LOCATION_SETTINGS.getValue()) {
			if (_locationSvc.isNetworkEnabled()) {
				Location _lastknown = _locationSvc.getLocation(LocationManager.NETWORK_PROVIDER);
				if (_lastknown != null) {
					HopsterApp.getInstance().UserCurrentLocation = new LatLng(_lastknown.getLatitude(), _lastknown.getLongitude());
					zoomInAllPoints(LocationPerson.SELF, HopsterApp.getInstance().UserCurrentLocation);
				}
			}
		}
		
		// Shared by the two table expand buttons and the hop search button; _callingPerson tells
		// the handler which one asked.
		if (requestCode == ActivityRequestCode.NETWORK_CHECKER.getValue()) {
			handleNwCheckerResult(resultCode);
		}
		
		// Connectivity alone is not enough: the fused provider must also be connected and have a
		// last location, otherwise the location-settings alert is shown.
		if (requestCode == ActivityRequestCode.NETWORK_CHK_CURRLOC.getValue()) {
			if (resultCode == RESULT_OK) {//connectivity enabled..
				if (_googleApiClient != null && _googleApiClient.isConnected()) {
					Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
					if (lastLoc != null) {
						HopsterApp.getInstance().UserCurrentLocation = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
						CameraPosition currPos = new CameraPosition.Builder()
														.target(HopsterApp.getInstance().UserCurrentLocation)
														.zoom(15.0f).bearing(90.0f).tilt(30.0f).build();
						map.animateCamera(CameraUpdateFactory.newCameraPosition(currPos));
					} else {
						showSettingsAlert("Location Service");
					}
				} else {
					showSettingsAlert("Location Service");
				}
			} else if (resultCode == RESULT_CANCELED) {
				showSettingsAlert("Location Service");
			}
		}
	}
	
	/**
	 * On OK, only a pending hop search does anything, chosen by searchType. On cancel, the table
	 * that was opened for the check is folded back and the user is offered the system settings.
	 */
	void handleNwCheckerResult(int resultCode) {
		switch(resultCode) {
			case RESULT_OK:
				// An OK result for SELF or FRIEND needs no further step, since the table they
				// expanded is already open.
				if (_callingPerson == LocationPerson.HOPSTER) {
					switch(HopsterApp.getInstance().searchType) {
						case BY_DISTANCE:
							new GetHops(com.selmebex.hopster.Main.this).execute();
							break;
						case BY_TIME:
							new GetTimewiseHops(com.selmebex.hopster.Main.this).execute();
							break;
					}
				}
				break;
							
			case RESULT_CANCELED:
				switch(_callingPerson) {
					case SELF:
						// Folding the own table also swaps its icon back to the expander, keeping
						// icon and visibility in step as the click handler does.
						if (_myLocTbl.getVisibility() == View.VISIBLE) {
							_myLocTbl.setVisibility(View.GONE);
							_expandMyLocTbl.setImageResource(R.drawable.ic_expander);
						}
						break;
						
					case FRIEND:
						if (_otherLocTbl.getVisibility() == View.VISIBLE)
							_otherLocTbl.setVisibility(View.GONE);
						break;
				}
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(com.selmebex.hopster.Main.this);
		        alertDialog.setTitle("Internet Settings");
		        alertDialog.setMessage("Internet is not enabled! Go to Settings Menu?");
		        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                	// Only marks the return for onResume; no result comes back from the settings
                	// screen.
                	_returnedFrmSetts = true;
                	Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                	startActivity(settingsIntent);
                	}
		        });
		        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	Toast.makeText(com.selmebex.hopster.Main.this, "Hopster requires Internet to Search Places.", Toast.LENGTH_SHORT).show();
		            dialog.cancel();
		            }
		        });

		        alertDialog.show();
				break;
		}
	}
	
	/**
	 * Pins locLatLng for caller and frames the camera. If the other side has a stored location,
	 * both points are fitted; otherwise the camera centres on locLatLng at zoom 15. It also
	 * collapses that side's panels so the map is visible.
	 */
	public void zoomInAllPoints(LocationPerson caller, LatLng locLatLng) {
		LatLng _ptA = null;
		LatLng _ptB = null;
		// Point A is always the user's side and B the buddy's. Each is set only when the opposite
		// side already has a stored location.
		switch(caller) {
			case SELF:
				if (HopsterApp.getInstance().TheirLocation != null) {
					_ptA = locLatLng;
					_ptB = new LatLng(HopsterApp.getInstance().TheirLocation.getLatitude(), HopsterApp.getInstance().TheirLocation.getLongitude());
				}
				break;
			case FRIEND:
				if (HopsterApp.getInstance().MyLocation != null) {
					_ptA = new LatLng(HopsterApp.getInstance().MyLocation.getLatitude(), HopsterApp.getInstance().MyLocation.getLongitude());
					_ptB = locLatLng;
				}
				break;
		}
		
		// With no partner point, the camera moves straight to zoom 15, then animates a zoom-in and
		// back to 15 over 2000 ms, giving a brief bounce.
		if (_ptA == null && _ptB == null) {
			//If we have atleast one point - add that as center
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(locLatLng, 15));
			map.animateCamera(CameraUpdateFactory.zoomIn());
			map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
		} else {
			// Bounds come from the corner maxima and minima: A(10, 20) and B(12, 18) give
			// north-east (12, 20) and south-west (10, 18). The fit uses an explicit 500 by 500
			// pixel size with 20 pixels of padding.
			if (_ptA != _ptB) {
				LatLng newNE = new LatLng(Math.max(_ptA.latitude, _ptB.latitude) ,
										  Math.max(_ptA.longitude, _ptB.longitude));
				
				LatLng newSW = new LatLng(Math.min(_ptA.latitude, _ptB.latitude) ,
												  Math.min(_ptA.longitude, _ptB.longitude));
				
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(
						new LatLngBounds(newSW, newNE), 500, 500, 20));
			}
		}
		
		// The title is the stored name of the side being pinned, which the caller sets before this
		// runs.
		String markerTitle;
		if (caller == LocationPerson.SELF)
			markerTitle = _myLocation;
		else 
			markerTitle = _otherLocation;
		
		switch (caller) {
			case SELF:		
				Marker mark = map.addMarker(new MarkerOptions()
				 						.position(locLatLng)
				 						.title(markerTitle)
								        .icon(BitmapDescriptorFactory.fromResource(R.drawable.me_pin)));
				// The new pin is added before the old one is removed, so the field always holds
				// the latest marker.
				if (_myLocMarker != null) _myLocMarker.remove();
				_myLocMarker = mark;
				// Closes the current-location buttons and the search table after a successful
				// pick.
				if (_myLocationBtnsContainer.getVisibility() == View.VISIBLE)
                	_myLocationBtnsContainer.setVisibility(View.GONE);
				if (_myLocTbl.getVisibility() == View.VISIBLE) {
					_myLocTbl.setVisibility(View.GONE);
					_expandMyLocTbl.setImageResource(R.drawable.ic_expander);
				}
				break;
			
			case FRIEND:
				Marker omark = map.addMarker(new MarkerOptions()
						.position(locLatLng)
						.title(markerTitle)
				        .icon(BitmapDescriptorFactory.fromResource(R.drawable.buddy_pin)));
				if (_otherLocMarker != null) _otherLocMarker.remove();
				_otherLocMarker = omark;
				
				if (_otherLocTbl.getVisibility() == View.VISIBLE)
					_otherLocTbl.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Three toggles. The me tab shows or hides the current-location buttons, while the two table
	 * buttons also start a network check because their tables hold search inputs.
	 */
	public void addListenersForExpandTabs() {
		expandMeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_myLocationBtnsContainer.getVisibility() == View.GONE)
					_myLocationBtnsContainer.setVisibility(View.VISIBLE);
				else if (_myLocationBtnsContainer.getVisibility() == View.VISIBLE)
                	_myLocationBtnsContainer.setVisibility(View.GONE);
			}
		});
		
		// The network check runs on every click, collapse included; if the check is cancelled,
		// handleNwCheckerResult folds the table again.
		_expandMyLocTbl.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (_myLocTbl.getVisibility() == View.GONE) {
					_myLocTbl.setVisibility(View.VISIBLE);
					_expandMyLocTbl.setImageResource(R.drawable.ic_minimizer);
				} else {
					_myLocTbl.setVisibility(View.GONE);
					_expandMyLocTbl.setImageResource(R.drawable.ic_expander);
				}
				
				_callingPerson = LocationPerson.SELF;
				Intent nwCheck = new Intent(com.selmebex.hopster.Main.this, NetworkChecker.class);
				startActivityForResult(nwCheck, ActivityRequestCode.NETWORK_CHECKER.getValue());
			}
		});
		
		// Unlike the own table, this one has no icon to swap.
		expandFrndLayout.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (_otherLocTbl.getVisibility() == View.VISIBLE)
	            	_otherLocTbl.setVisibility(View.GONE);
	            else
	            	_otherLocTbl.setVisibility(View.VISIBLE);
	            
	            _callingPerson = LocationPerson.FRIEND;
				Intent nwCheck = new Intent(com.selmebex.hopster.Main.this, NetworkChecker.class);
				startActivityForResult(nwCheck, ActivityRequestCode.NETWORK_CHECKER.getValue());
	        }
	    });
	}
	
	/**
	 * Each button sets the meeting-point bias stored in HopsterApp, which getTimewiseMidpoint
	 * reads to shift the hop along the route; updateBtnImages then shows which button is on.
	 */
	public void addListenersForPreferenceBtns() {
		ImageView _prefMe = (ImageView) findViewById(R.id.preferMe);
	    _prefMe.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            HopsterApp.getInstance().personPreference = PersonPref.ME;
	            updateBtnImages();
	            Toast.makeText(com.selmebex.hopster.Main.this, "Aha! Hops will be closer to You..", Toast.LENGTH_SHORT).show();
	        }
	    });
	    
	    ImageView _prefNone = (ImageView) findViewById(R.id.preferNone);
	    _prefNone.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	HopsterApp.getInstance().personPreference = PersonPref.NONE;
	        	updateBtnImages();
	        	Toast.makeText(com.selmebex.hopster.Main.this, "Hops will be around mid-way", Toast.LENGTH_SHORT).show();
	        }
	    });
	    
	    ImageView _prefThem = (ImageView) findViewById(R.id.preferThem);
	    _prefThem.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	HopsterApp.getInstance().personPreference = PersonPref.OTHER;
	        	updateBtnImages();
	        	Toast.makeText(com.selmebex.hopster.Main.this, "Nice! Hops will be closer to Buddy..", Toast.LENGTH_SHORT).show();
	        }
	    });
	}
	
	/**
	 * One of the three buttons shows its "on" image, matching personPreference; a preference
	 * outside these three cases changes no image.
	 */
	public void updateBtnImages() {
		ImageView _prefMe = (ImageView) findViewById(R.id.preferMe);
	    ImageView _prefNone = (ImageView) findViewById(R.id.preferNone);
	    ImageView _prefThem = (ImageView) findViewById(R.id.preferThem);
	    
	    switch(HopsterApp.getInstance().personPreference) {
	    	case NONE:
	    		_prefMe.setImageResource(R.drawable.me_off);
	    		_prefNone.setImageResource(R.drawable.none_on);
	    		_prefThem.setImageResource(R.drawable.them_off);
	    		break;
	    		
	    	case ME:
	    		_prefMe.setImageResource(R.drawable.me_on);
	    		_prefNone.setImageResource(R.drawable.none_off);
	    		_prefThem.setImageResource(R.drawable.them_off);
	    		break;
	    		
	    	case OTHER:
	    		_prefMe.setImageResource(R.drawable.me_off);
	    		_prefNone.setImageResource(R.drawable.none_off);
	    		_prefThem.setImageResource(R.drawable.them_on);
	    		break;
	    }
	}
	
	/**
	 * Centres on the current position only for a normal launch; for a shared place,
	 * handleSharedLocation owns the camera.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		if (_extrasFromOtherApps == null)
			getCurrentLocationOnMap();
	}
	
	/**
	 * Only informs the user; nothing reconnects here, though the next onStart connects again.
	 */
	@Override
	public void onDisconnected() {
		Toast.makeText(this, "Disconnected. Please re-connect.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	
    /**
     * Custom info window for location pins and hop pins. One inflated view is reused for every
     * marker, so each call resets the image, colour and text.
     */
    private class CustomInfoWindowAdapter implements InfoWindowAdapter { 
    	private View view;
    	@SuppressLint("InflateParams")
		public CustomInfoWindowAdapter() {
    		// Inflated once with no parent, since the map takes the returned view as the whole
    		// window.
    		view = getLayoutInflater().inflate(R.layout.marker_info_window, null);
    	}

		@Override
		public View getInfoContents(Marker marker) {
			 if (_myLocMarker != null && _myLocMarker.equals(marker)) {
				 if (_myLocMarker.isInfoWindowShown()) {
					 _myLocMarker.hideInfoWindow();
					 _myLocMarker.showInfoWindow();
				 }
			 }
			 
			 if (_otherLocMarker != null && _otherLocMarker.equals(marker)) {
				 if (_otherLocMarker.isInfoWindowShown()) {
					 _otherLocMarker.hideInfoWindow();
					 _otherLocMarker.showInfoWindow();
				 }
			 }
				 
			 return null;
		}
		
		/**
		 * The own pin gets its own badge and title colour; every other marker, hop pins included,
		 * gets the buddy styling.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			 TextView titleUi = ((TextView) view.findViewById(R.id.marker_title));
			 ImageView image = (ImageView) view.findViewById(R.id.badge);
			 
			 if (_myLocMarker != null && _myLocMarker.equals(marker)) {
				 image.setImageResource(R.drawable.me_feet);
				 titleUi.setTextColor(0xFF0000FF);
			 } else {
				 image.setImageResource(R.drawable.buddy_feet);
				 titleUi.setTextColor(0xFFFF00FF);
			 }
			 
			 // A null title shows as empty text, so the reused view keeps no text from the
			 // previous marker.
			 String title = marker.getTitle();
			 if (title != null) 
			 	 titleUi.setText(title);
			 else
				titleUi.setText("");
			 		
			 return view;
		}
    }
    
    /**
     * Resolves a picked suggestion's place id to a Place with coordinates in the background, then
     * stores it for the given side and pins it.
     */
    private class GetPlaceDetails extends AsyncTask<Void, Void, Place> {

        PlacesService service = null;
        Context _context;

        private String _placeId;
        LocationPerson _person;

        /**
         * The context must be this Main, since onPostExecute casts it to reach the spinners and
         * zoomInAllPoints.
         */
        public GetPlaceDetails(Context context, String placeId, LocationPerson person) {
        	_context = context;
        	_placeId = placeId;
        	_person = person;
        }
        
        @Override
        protected void onPostExecute(Place result) {
            super.onPostExecute(result);
            
            // A null result changes nothing: no stored location, no pin, and the spinner stays as
            // it was.
            if (result != null) {
            	//Hide the keypad
            	FrameLayout mainLayout = (FrameLayout) findViewById(R.id.mainPage);
                // The keyboard is hidden using the root layout's window token, so the map is not
                // covered.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
                
            	LatLng locLatLng = new LatLng(result.getLatitude(), result.getLongitude());
            	// The stored location and the name field are both written before zoomInAllPoints,
            	// which reads the name as the marker title.
            	HopsterApp.getInstance().UpdateLocation(_person == LocationPerson.SELF, 
						result.getLatitude(), result.getLongitude(), result.getName());
            	
            	if (_person == LocationPerson.SELF) {
            		_myLocation = result.getName();
            		((Main)_context).myWaitPb.setVisibility(View.GONE);
            	}
            	else {
            		_otherLocation = result.getName();
            		((Main)_context).otherWaitPb.setVisibility(View.GONE);
            	}
            	
            	((Main)_context).zoomInAllPoints(_person, locLatLng);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
		/**
		 * Runs on a worker thread, with a new PlacesService for each task.
		 */
		@Override
		protected Place doInBackground(Void... params) {
        	service = new PlacesService(BROWSER_API_KEY);
        	Place placeDetail = service.getPlaceDetailsFrmId(_placeId);
        	return placeDetail;
		}
    }
    
    /**
     * Fetches autocomplete suggestions for the typed text and installs them as that side's new
     * adapter.
     */
    private class GetCompleteAddress extends AsyncTask<Void, Void, ArrayList<Place>> {

        PlacesService service = null;
        Context _context;

        private String _placeStr;
        LocationPerson _person;

        public GetCompleteAddress(Context context, String placeStr, LocationPerson person) {
        	_context = context;
        	_placeStr = placeStr;
        	_person = person;
        }
        
        @Override
        protected void onPostExecute(ArrayList<Place> result) {
            super.onPostExecute(result);
            // Empty or null results keep the current adapter, which the text watcher has already
            // cleared.
            if (result == null || (result != null && result.size() == 0)) {
            	return;
            }
            
            // A fresh adapter is built rather than adding to the old one, so the view is
            // re-pointed with setAdapter each time.
            Place[] plcArr = result.toArray(new Place[result.size()]);
            switch(_person) {
	            case SELF:
	            	_myLocAdapter = new PlacesArrayAdapter(_context, R.layout.self_list_view_row, plcArr);
	            	_myLocAdapter.setNotifyOnChange(true);
	                _myLocinput.setAdapter(_myLocAdapter);
	                _myLocAdapter.notifyDataSetChanged();
	                break;
	                
	            case FRIEND:
	            	adapter = new PlacesArrayAdapter(_context, R.layout.list_view_row, plcArr);
	            	adapter.setNotifyOnChange(true);
	                _otherLocinput.setAdapter(adapter);
	                adapter.notifyDataSetChanged();
					break;
            }
        }

        /**
         * The spinner shown here is hidden by GetPlaceDetails after a pick or by onCancelled, not
         * by onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            switch(_person) {
            	case SELF:
            		((Main)_context).myWaitPb.setVisibility(View.VISIBLE);
            		break;
            	
            	case FRIEND:
            		((Main)_context).otherWaitPb.setVisibility(View.VISIBLE);
            		break;
            }
        }
        
		@Override
		protected ArrayList<Place> doInBackground(Void... params) {
        	service = new PlacesService(BROWSER_API_KEY);
        	ArrayList<Place> foundPlaces = service.findCompleteAddress(_placeStr);
        	return foundPlaces;
		}
		
		/**
		 * Hides both spinners, whichever side this task served.
		 */
		@Override
	    protected void onCancelled() {
			if (myWaitPb != null && myWaitPb.getVisibility() == View.VISIBLE)
        		myWaitPb.setVisibility(View.GONE);
			
			if (otherWaitPb != null && otherWaitPb.getVisibility() == View.VISIBLE)
        		otherWaitPb.setVisibility(View.GONE);
	    }
    }
    
    /**
     * Distance-based hop search: finds places through the service, replaces the old hop pins and
     * frames the new ones.
     */
    private class GetHops extends AsyncTask<Void, Void, ArrayList<Place>> {

        private PlacesService service;

        private Context context;
        private ProgressDialog dialog;

        public GetHops(Context context) {
            this.context = context;
        }

        @Override
        protected void onPostExecute(ArrayList<Place> result) {
            super.onPostExecute(result);
            
            // The dialog is dismissed before any early return, so a failed search never leaves the
            // non-cancellable dialog on screen.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            
            // Empty results show the service's error text if it set one; the old hop pins and
            // HopPoints stay as they were.
            if (result == null || (result != null && result.size() == 0)) {
            	if (service.ErrorString != null)
            		Toast.makeText(context, service.ErrorString, Toast.LENGTH_LONG).show();
            	return;
            }
            
            // The full list is kept in HopPoints, but only the first MAX_HOPS_TO_DISPLAY get pins:
            // 12 results give 7 pins.
            HopsterApp.getInstance().HopPoints = result;
            //clear previous hop results..
            clearPreviousHopMarkers();
            
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int num_result = Math.min(MAX_HOPS_TO_DISPLAY, result.size());
            
            //Iterate through all Place objects in the ArrayList
            for (int i = 0; i < num_result; i++)
            {
                Place _place = result.get(i);
                if (_place != null) {
                	// The snippet prefers the vicinity and falls back to the formatted address
                	// when the vicinity is empty.
                	String s = !_place.getVicinity().isEmpty() ? _place.getVicinity() : _place.getFormattedAddr();
                	
                	Marker mark = map.addMarker(new MarkerOptions()
                								.position(new LatLng(_place.getLatitude(), _place.getLongitude()))
                								.title(_place.getName())
                								  .icon(BitmapDescriptorFactory.fromResource(R.drawable.hops_pin))
                								.snippet(s));
                	// Each pin goes into the list for later removal and click detection. Its id is
                	// also mapped to a Place built from this one; onMarkerClick passes that same
                	// id to ShareHop.
                	addToHopMarkerList(mark);//cache to cleanup later
                	addToMarkerPlaceMap(mark, _place);
                	
                	builder.include(mark.getPosition());
                	
                    // The camera animates after every pin to the bounds so far; the last animation
                    // covers all drawn pins with 50 pixels of padding.
                    LatLngBounds bounds = builder.build();
                    int padding = 50; // offset from edges of the map in pixels
                    
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancellable, so the user waits for onPostExecute to dismiss it.
            dialog = new ProgressDialog(context);
            
            dialog.setCancelable(false);
            dialog.setMessage("Searching the Hops..");
            dialog.isIndeterminate();
            dialog.show();
        }
        
		@Override
		protected ArrayList<Place> doInBackground(Void... params) {
        	service = new PlacesService(BROWSER_API_KEY);
        	ArrayList<Place> foundPlaces = service.findHops();
        	return foundPlaces;
		}
    }
    
    /**
     * Time-based hop search: finds the route step where the preferred share of travel time is
     * reached, then searches for places around that step's end point.
     */
    private class GetTimewiseHops extends AsyncTask<Void, Void, ArrayList<Place>> {

        private Context context;
        private ProgressDialog dialog;

        public GetTimewiseHops(Context context) {
            this.context = context;
        }

        @Override
        protected void onPostExecute(ArrayList<Place> result) {
            super.onPostExecute(result);
            
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            
            // Unlike GetHops, any empty result shows one fixed message; existing hop pins stay.
            if (result == null || (result != null && result.size() == 0)) {
            		Toast.makeText(context, "Please try again with another text", Toast.LENGTH_LONG).show();
            	return;
            }
            
            // Pin drawing from here on matches GetHops.
            HopsterApp.getInstance().HopPoints = result;
            //clear previous hop results..
            clearPreviousHopMarkers();
            
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int num_result = Math.min(MAX_HOPS_TO_DISPLAY, result.size());
            
            //Iterate through all Place objects in the ArrayList
            for (int i = 0; i < num_result; i++)
            {
                Place _place = result.get(i);
                if (_place != null) {
                	String s = !_place.getVicinity().isEmpty() ? _place.getVicinity() : _place.getFormattedAddr();
                	
                	Marker mark = map.addMarker(new MarkerOptions()
                								.position(new LatLng(_place.getLatitude(), _place.getLongitude()))
                								.title(_place.getName())
                								  .icon(BitmapDescriptorFactory.fromResource(R.drawable.hops_pin))
                								.snippet(s));
                	addToHopMarkerList(mark);//cache to cleanup later
                	addToMarkerPlaceMap(mark, _place);
                	
                	builder.include(mark.getPosition());
                	
                    LatLngBounds bounds = builder.build();
                    int padding = 50; // offset from edges of the map in pixels
                    
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            
            dialog.setCancelable(false);
            dialog.setMessage("Searching the Hops..");
            dialog.isIndeterminate();
            dialog.show();
        }
        
		@Override
		protected ArrayList<Place> doInBackground(Void... params) {
        	// Route, midpoint and place search all run on the worker thread, one after another.
        	DirectionsService _dirService = new DirectionsService(BROWSER_API_KEY);
        	RouteElement route = _dirService.getRoutePoints();
        	LatLng _timewise_midpt = getTimewiseMidpoint(route);
        	
        	PlacesService service = new PlacesService(BROWSER_API_KEY);
        	ArrayList<Place> foundPlaces = service.findHopsByLocation(_timewise_midpt);
        	return foundPlaces;
		}
		
		/**
		 * Returns the location at the end of the route step where the preferred share of the route
		 * duration is reached, or null without a route.
		 */
		LatLng getTimewiseMidpoint(RouteElement route) {
			LatLng result = null;
			if (route == null) return result;
			
			// The value -1 remains only if personPreference matches none of the three cases.
			int _hopDuration = -1;
			// Half the route duration, by integer division: 1000 gives 500. ME takes half of that
			// (250) and OTHER adds that half (750), so the hop lies earlier or later along the
			// route.
			int _midDuration = Math.abs(route.getRouteDuration() / 2);		
			
			switch(HopsterApp.getInstance().personPreference) {
	    		case NONE:
					_hopDuration = _midDuration;
					break;
	    			
	    		case ME:
					_hopDuration = Math.abs(_midDuration / 2);
					break;
					
	    		case OTHER:
					_hopDuration = _midDuration + Math.abs(_midDuration / 2);
					break;
	    	}
			
			//Sum step durations until the hop duration is passed
			ArrayList<RouteElement.Step> steps = route.getRouteSteps();
			
			if (steps != null) {
				int _sumDuration = 0;
				int i = 0;
				
				// Steps are added while the total is still at or below the target, so the loop
				// stops just after the step that passes it. With steps of 200 and a target of 500,
				// the totals are 200, 400 and 600, and i ends at 3.
				for (; i < steps.size() && _sumDuration <= _hopDuration; i++) {
					RouteElement.Step _step = steps.get(i);
					if (_step != null) {
						_sumDuration = _sumDuration + _step.getStepDuration();
					}
				}
				
				// Index i - 1 is the step that crossed the target (index 2 in the example). A zero
				// total, as with an empty list, leaves the result null. If every step is used
				// without passing the target, the last step's end is returned.
				if (_sumDuration > 0) {
					result = steps.get(i > 0 ? (i - 1) : 0).getStepLocation();//End loc of that step
				}
			}
			
			return result;
		}
    }
    
    /**
     * Places search by the name of a shared place that the geocoder could not find. The user
     * picks one of the results in UserPlaceSelection; an empty search still opens it, which then
     * cancels.
     */
    private class GetSharedPlaces extends AsyncTask<Void, Void, ArrayList<Place>> {

        private String _placeName;

        public GetSharedPlaces(String placeName) {
            _placeName = placeName;
        }

        @Override
        protected void onPostExecute(ArrayList<Place> result) {
            super.onPostExecute(result);
            
            // A null search result becomes an empty list, so the name loop and the chooser still
            // run.
            _placeSearchResult = (result != null) ? result : new ArrayList<Place>();
            HopsterApp.getInstance().PlaceNames = new ArrayList<String>();
            for (Place place : _placeSearchResult)
            	HopsterApp.getInstance().PlaceNames.add(place.getName());
            
            // The chooser reads PlaceNames and writes the pick to UserSelectedPlaceIdx; the result
            // arrives as USER_PLACE_CHOOSER.
            Intent placeChoice = new Intent(com.selmebex.hopster.Main.this, UserPlaceSelection.class);
            startActivityForResult(placeChoice, ActivityRequestCode.USER_PLACE_CHOOSER.getValue());
        }
        
		@Override
		protected ArrayList<Place> doInBackground(Void... params) {
        	PlacesService service = new PlacesService(BROWSER_API_KEY);
        	return service.findPlaces(_placeName, null);
		}
    }
    
    /**
     * Creates the list on first use; duplicates are not checked.
     */
    void addToHopMarkerList(Marker mark) {
    	if (_hopMarkerList == null)
    		_hopMarkerList = new ArrayList<Marker>();
    	
    	_hopMarkerList.add(mark);
    }
    
    /**
     * Inserts at pos and shifts later pins right. pos must lie between 0 and the current size, or
     * ArrayList throws IndexOutOfBoundsException.
     */
    void replaceHopMarker(int pos, Marker mark) {
    	if (_hopMarkerList == null)
    		_hopMarkerList = new ArrayList<Marker>();
    	
    	_hopMarkerList.add(pos, mark);
    }
    
    /**
     * A map keyed by marker id lets a later screen find the Place behind a tapped hop pin. It is
     * created on first use, and an entry with the same id is overwritten.
     */
    void addToMarkerPlaceMap(Marker mark, Place place) {
    	if (HopsterApp.getInstance().MarkerToPlaceMap == null)
    		HopsterApp.getInstance().MarkerToPlaceMap = new HashMap<String, Place>();
    	
    	HopsterApp.getInstance().MarkerToPlaceMap.put(mark.getId(), new Place(place));
    }
    
    /**
     * Removes each hop pin from the map, then empties the list, which stays allocated for the next
     * search.
     */
    void clearPreviousHopMarkers () {
		if (_hopMarkerList != null) {
			for (Marker marker:_hopMarkerList) {
				if (marker != null) {
					marker.remove();
				}
			}
			
			_hopMarkerList.clear();
		}
	}
    
    /**
     * Refreshes UserCurrentLocation from the fused provider when connected, then animates to
     * whatever value it holds, which may be an older fix if no new one came.
     */
    public void getCurrentLocationOnMap() {
        getUserCurrentLocation();
		if (HopsterApp.getInstance().UserCurrentLocation != null) {
			CameraPosition currPos = new CameraPosition.Builder()
							.target(HopsterApp.getInstance().UserCurrentLocation)
							.zoom(15.0f)
							.bearing(90.0f)
							.tilt(30.0f)
							.build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(currPos));
		}
	}
    
    /**
     * Finds the current position if none is stored, reverse-geocodes it into the own-location
     * field and pins it as the user's location.
     */
    public void showCurrentLocation(boolean chkMyCurrentLocn) {
        // A stored position is reused. Otherwise the network provider is tried, and only when it
        // is off (with internet on) is the fused provider asked.
        if (HopsterApp.getInstance().UserCurrentLocation == null) {
        	if (_locationSvc.isNetworkEnabled()) {
				Location _lastknown = _locationSvc.getLocation(LocationManager.NETWORK_PROVIDER);
				if (_lastknown != null)
					HopsterApp.getInstance().UserCurrentLocation = new LatLng(_lastknown.getLatitude(), _lastknown.getLongitude());
			} else if (_locationSvc.isInternetEnabled()) {
				getUserCurrentLocation();
			}
        }
        
        // Without internet the field is not filled, but the pin is still placed at the position.
        if (HopsterApp.getInstance().UserCurrentLocation != null) {
        	//get complete address
			if (_locationSvc.isInternetEnabled()) {
	        	Geocoder gc = new Geocoder(this, Locale.getDefault());
				if (gc != null) {
					try {
						double _currentLat = HopsterApp.getInstance().UserCurrentLocation.latitude;
						double _currentLong = HopsterApp.getInstance().UserCurrentLocation.longitude;
						// Asks for up to 15 addresses, but only the first is used.
						List<Address> addresses = gc.getFromLocation(_currentLat, _currentLong, 15);
						if (addresses != null && addresses.size() > 0) {
							String line = "";
							Address mainAddr = addresses.get(0);
							if (mainAddr != null) {
								for (int i = 0; i <= mainAddr.getMaxAddressLineIndex(); i++) {
									if (i > 0)
										line += ", ";
									line += mainAddr.getAddressLine(i);
								}
								
								_myLocation = line;
								HopsterApp.getInstance().UpdateLocation(true, _currentLat, _currentLong, line);
		                		// While the address is written, the field is unfocusable and its
		                		// adapter detached, and _myLocAdapter is nulled so the watcher's
		                		// clear call is skipped. The saved adapter and focus are restored
		                		// afterwards, and the whole text is selected.
		                		_myLocinput.setFocusable(false);
		                		_myLocinput.setFocusableInTouchMode(false);
		                		ArrayAdapter<Place> savedAdapter = (ArrayAdapter<Place>) _myLocinput.getAdapter();
		                		_myLocinput.setAdapter(null);
		                		_myLocAdapter = null;
		                		_myLocinput.setText(_myLocation);
		                		_myLocinput.setSelection(0, _myLocinput.getText().length());
		                		_myLocAdapter = savedAdapter;
		                        _myLocinput.setAdapter(savedAdapter);
		                        _myLocinput.setFocusable(true);
		                		_myLocinput.setFocusableInTouchMode(true);
							}
						}
					} catch (IOException e) {
						// A geocoder failure is only logged; the pin below is still placed, using
						// the name already in _myLocation.
						e.printStackTrace();
					}
				}
			}
        	
			// zoomInAllPoints also fits the buddy's pin when TheirLocation is stored.
			zoomInAllPoints(LocationPerson.SELF, HopsterApp.getInstance().UserCurrentLocation);
        }
	}
    
    /**
     * Leaves UserCurrentLocation untouched when the client is missing, not connected, or has no
     * last location.
     */
    void getUserCurrentLocation() {
    	if (_googleApiClient != null && _googleApiClient.isConnected()) {	
    		Location _location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
    		if (_location != null) 
    			HopsterApp.getInstance().UserCurrentLocation = new LatLng(_location.getLatitude(), _location.getLongitude());
    	}
	}
    
    /**
     * Geocodes a place shared by another app and sets it as the user's or the buddy's location,
     * according to _sharedMyLocn. When geocoding finds nothing, it searches places by name
     * instead.
     */
    private void handleSharedLocation(Bundle extras) {
    	if (extras != null) {
    		String addrStr = extras.getString(android.content.Intent.EXTRA_TEXT);
    		//extract street address only..
    		String[] addrArray = addrStr.split("\\r?\\n");
    		// Only the first line of EXTRA_TEXT is used as the address, so "X\nY" and "X\r\nY"
    		// both geocode "X".
    		addrStr = addrArray[0];
    		
    		// The subject is the place name: it is shown in the field, stored, and used as the
    		// marker title.
    		String name = extras.getString(android.content.Intent.EXTRA_SUBJECT);
    		
    		Geocoder geocoder = new Geocoder(this);
    		try {
    			// Up to five matches are requested, and the first is used.
    			List <Address> address = geocoder.getFromLocationName(addrStr, 5);
    			if (address != null && (address == null || address.size() != 0)) {
    				Address location = address.get(0);
    				if (location != null) {
    						LatLng locLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    						
    						// The text is set through the plain EditText view, and the field's
    						// text watcher still runs on it.
    						if (_sharedMyLocn) {
    							_myLocation = name;
    							EditText _myLocText = (EditText) findViewById(R.id.myLocation);
    							_myLocText.setText(name);
    						} else {
    							_otherLocation = name;
    							EditText _otherLocText = (EditText) findViewById(R.id.otherLocation);
    							_otherLocText.setText(name);
    						}
    						
    						HopsterApp.getInstance().UpdateLocation(_sharedMyLocn,
    																locLatLng.latitude, 
    																locLatLng.longitude,
    																name);
    						
    						// The camera centres on the shared point with the same zoom bounce as
    						// zoomInAllPoints, but the other side's pin is not framed.
    						map.moveCamera(CameraUpdateFactory.newLatLngZoom(locLatLng, 15));
    						map.animateCamera(CameraUpdateFactory.zoomIn());
    						map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
    						
    						if (_sharedMyLocn) {
    							Marker mark = map.addMarker(new MarkerOptions()
    	 						.position(locLatLng)
    	 						.title(name)
    					        .icon(BitmapDescriptorFactory.fromResource(R.drawable.me_pin)));
    							
    							if (_myLocMarker != null) _myLocMarker.remove();
    							_myLocMarker = mark;
    						} else {
    							Marker mark = map.addMarker(new MarkerOptions()
    	 						.position(locLatLng)
    	 						.title(name)
    					        .icon(BitmapDescriptorFactory.fromResource(R.drawable.buddy_pin)));
    							
    							if (_otherLocMarker != null) _otherLocMarker.remove();
    							_otherLocMarker = mark;
    						}
						
    				} else {
    					System.out.println("No location to fetch");
    				}
    			} else {
    				System.out.println("GeoCoder failed to decode address");
    				// Fallback: a places search by name, whose results go to the chooser and come
    				// back through handleUserChoiceofLocation.
    				new GetSharedPlaces(name).execute();
    			}
    			
    		} catch (Exception e) {
    			// Any failure, a geocoder IOException included, is only logged.
    			System.out.println(e.getMessage());
    		}
    		
    	}
	}
    
    /**
     * Applies the place picked in UserPlaceSelection to the side chosen by _sharedMyLocn, then
     * clears the search state; a negative index does nothing.
     */
    void handleUserChoiceofLocation() {
		if (HopsterApp.getInstance().UserSelectedPlaceIdx >= 0) {
			Place location = _placeSearchResult.get(HopsterApp.getInstance().UserSelectedPlaceIdx);
			if (location != null) {
				LocationPerson caller = LocationPerson.SELF;
				if (_sharedMyLocn) {
					_myLocation = location.getName();
				} else {
					_otherLocation = location.getName();
					caller = LocationPerson.FRIEND;
				}
				
				LatLng locLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				HopsterApp.getInstance().UpdateLocation(_sharedMyLocn,
						 								location.getLatitude(), location.getLongitude(),
						 								location.getName());
				
				// The singleton and the name are set before zoomInAllPoints, so the pin gets the
				// right title and is fitted against the other side.
				zoomInAllPoints(caller, locLatLng);
				
				//cleanup memory..
				HopsterApp.getInstance().UserSelectedPlaceIdx = -1;
                // Setting _sharedMyLocn back to true makes the user's own location the default
                // target for the next share.
                HopsterApp.getInstance().PlaceNames.clear();
                _placeSearchResult.clear();
                _sharedMyLocn = true;
            }
		}
	}
    
    /**
     * The locate-me button hides the keyboard and creates the location service if onCreate did
     * not. It warns when the network provider has no fix but still calls showCurrentLocation,
     * which may use a stored position or the fused provider.
     */
    public void addListenersForCurrentLocn() {
    	ImageView _locateMeBtn = (ImageView) findViewById(R.id.locateCurrentPosMe);
    	_locateMeBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	//Hide the keypad
            	FrameLayout mainLayout = (FrameLayout) findViewById(R.id.mainPage);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
                
                if (_locationSvc == null) {
					_locationSvc = new LocationService(com.selmebex.hopster.Main.this);
				}
                
				Location _lastknown = _locationSvc.getLocation(LocationManager.NETWORK_PROVIDER);
				if (_lastknown == null) {
					showSettingsAlert("Location Service");
				}
				
				showCurrentLocation(true);
	        }
	    });
    }
    
    /**
     * The hop search needs both sides; the user's side falls back to the current position, named
     * "Me", when none was chosen.
     */
    void addListenerOnFindHopsBtn() {
		ImageView _findHopsBtn = (ImageView) findViewById(R.id.FindHopsBtn);
		_findHopsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HopsterApp.getInstance().MyLocation == null && HopsterApp.getInstance().UserCurrentLocation != null) {
					HopsterApp.getInstance().MyLocation = new Place(HopsterApp.getInstance().UserCurrentLocation.latitude, HopsterApp.getInstance().UserCurrentLocation.longitude, "Me");
				}
				
				if (HopsterApp.getInstance().MyLocation == null) {
					Toast.makeText(com.selmebex.hopster.Main.this, "How about adding Your location?", Toast.LENGTH_LONG).show();
				} else if (HopsterApp.getInstance().TheirLocation == null) {
					Toast.makeText(com.selmebex.hopster.Main.this, "How about adding your Buddy's location?", Toast.LENGTH_LONG).show();
				} else {
					// The search itself runs from handleNwCheckerResult after the network check
					// returns OK.
					_callingPerson = LocationPerson.HOPSTER;
					Intent nwCheck = new Intent(com.selmebex.hopster.Main.this, NetworkChecker.class);
					startActivityForResult(nwCheck, ActivityRequestCode.NETWORK_CHECKER.getValue());
				}
			
			}
		});
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		
		// Distance is checked at start, matching the search type used until the user picks time.
		MenuItem distanceItem = menu.findItem(R.id.distanceFlag);
		distanceItem.setChecked(true);
		
		return true;
	}
    
    /**
     * Search type and the traffic layer change together: distance turns traffic off, time turns it
     * on. Unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        // Handle item selection
        switch (item.getItemId()) {
        	case R.id.distanceFlag:
        		item.setChecked(true);
        		
        		map.setTrafficEnabled(false);
        		HopsterApp.getInstance().searchType = SearchType.BY_DISTANCE;
        		break;
        		
        	case R.id.timeFlag:
        		item.setChecked(true);
        		
        		//Display realtime traffic..
        		map.setTrafficEnabled(true);
        		HopsterApp.getInstance().searchType = SearchType.BY_TIME;
        		break;
        	
        	// Opens the filter dialog; unlike the other items, this one is not checked.
        	case R.id.poiPrefs:
        		showFilterPoiDialog();
        		
        		break;
        		
        	case R.id.about:
        		item.setChecked(true);
        		
        		// Opens the about screen without waiting for a result.
        		Intent intent = new Intent(this, KnowHopster.class);
        		startActivity(intent);
        		break;
        		
        	default:
        		ret = super.onOptionsItemSelected(item);
        		break;
        }
        
        return ret;
    }
    
    /**
     * Filters are reset before the dialog opens. OK copies the ticked choices into poiFilterFlags
     * by index and resets them for the next time.
     */
    public void showFilterPoiDialog() {
		// Flags and choices are cleared before the dialog opens, so cancelling leaves every filter off.
		HopsterApp.getInstance().ClearPoiFilterFlags();
		Arrays.fill(itemsChecked, false);
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(com.selmebex.hopster.Main.this);
		builder.setTitle("So, What's the Plan?");
        
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The loop copies items.length entries, so poiFilterFlags must be at least that
				// long.
				for (int i = 0; i < items.length; i++) {
					HopsterApp.getInstance().poiFilterFlags[i] = itemsChecked[i];
					itemsChecked[i] = false;
				}
			}
		});
		
		   // The dialog always opens unchecked.
		   builder.setMultiChoiceItems(items,
		                        new boolean[items.length],
		                    new DialogInterface.OnMultiChoiceClickListener() {
		      // which is the index of the toggled entry in items, and so in itemsChecked.
		      public void onClick(DialogInterface dialog,
		                 int which, boolean isChecked) {
		    	  itemsChecked[which] = isChecked;
		            }
		        });
		    // Create the alert dialog and show it
		    builder.show();
    }

	/**
	 * Tapping a location pin toggles its info window; tapping a hop pin opens ShareHop with its
	 * id, title and snippet. Both branches return true, which consumes the tap, so the map's
	 * default centring and info window do not run.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		//toggle info windows of the location markers
		if (_myLocMarker != null && _myLocMarker.equals(marker)) {
			if (_myLocMarker.isInfoWindowShown())
				_myLocMarker.hideInfoWindow();
			else
				_myLocMarker.showInfoWindow();
		}
		
		if (_otherLocMarker != null && _otherLocMarker.equals(marker)) {
			if (_otherLocMarker.isInfoWindowShown())
				_otherLocMarker.hideInfoWindow();
			else
				_otherLocMarker.showInfoWindow();
		}
		
		//open the share screen for a clicked hop marker
		if (_hopMarkerList != null) {
			// Every matching entry opens a screen, so a pin held twice in the list would open two.
			for (int i = 0; i < _hopMarkerList.size(); i++) {
				Marker _mi = _hopMarkerList.get(i);
				if (_mi != null && _mi.equals(marker)) {
					Intent shareHopIntent = new Intent(com.selmebex.hopster.Main.this, ShareHop.class);
					shareHopIntent.putExtra("MarkerIdentifier", _mi.getId());
					shareHopIntent.putExtra("MarkerTitle", _mi.getTitle());
					shareHopIntent.putExtra("MarkerSnippet", _mi.getSnippet());
					
					startActivity(shareHopIntent);
				}
			}
			
			return true;
		} else {
			return true;
		}
	}
    
    /**
     * Back never finishes directly; ExitConfirmation's OK result does, in onActivityResult.
     */
    @Override
	public void onBackPressed() {
		Intent exitChoice = new Intent(com.selmebex.hopster.Main.this, ExitConfirmation.class);
		startActivityForResult(exitChoice, ActivityRequestCode.USER_EXIT_CHOOSER.getValue());
	}

	/**
	 * Empty; current positions are read on demand from last-known fixes instead.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only clears the flag set when the user went to settings from the internet alert.
		if (_returnedFrmSetts) {
			_returnedFrmSetts = false;
		}
	}
}
