/*
 * Builds Google Places web service URLs, fetches them over a plain URLConnection, and turns the
 * JSON replies into lists of Place objects capped at SEARCH_LIMIT. There are three flows: text
 * autocomplete with place details by id, a name search near the user's current location, and a hop
 * search around a point between two people's locations. Locations, the person preference and the
 * filter flags are read from the HopsterApp singleton at call time. The type filter string is
 * assembled from poiFilters and _typesMap, both filled by the constructor. Failures return null or
 * a shorter list and may leave a user-facing message in ErrorString.
 */
package com.selmebex.hopster;

import android.util.Log;

import com.selmebex.hopster.constants.PersonPref;
import com.selmebex.hopster.constants.PoiFilterOptions;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to interface with Google Places API
 */
public class PlacesService {

	private static final String TAG = "PlacesService";
	
	// number of results to return
	private int SEARCH_LIMIT = 10;
	
	// default set of place types for Hop location
	private String _defaultPoiFilterStr = "restaurant|shopping_mall|movie_theater|cafe|night_club";
	
	/**
	 * private class variable initialization
	 */
	private Map<String, String> _typesMap;
	
	/**
	 * Indexed by PoiFilterOptions value and sized so that STAY's value is the last slot. Each slot
	 * holds the key used to look up _typesMap.
	 */
	private String[] poiFilters = new String[(PoiFilterOptions.STAY.getValue()+1)];
	
	/**
	 * User-facing message set on some failures. Nothing here clears it, so it keeps the last
	 * message that was set.
	 */
	public String ErrorString = "";
	
	/**
	 * Appended as the last query parameter of every URL built here, which withoutKey relies on
	 * when trimming logged URLs.
	 */
	private String API_KEY;
	
	public PlacesService(String apikey) {
	
		API_KEY = apikey;
		
		// Each key lands at its option's value, so index idx of HopsterApp's poiFilterFlags lines
		// up with poiFilters[idx] in getTypesString.
		poiFilters[PoiFilterOptions.EAT.getValue()] = "eat";
		poiFilters[PoiFilterOptions.SHOP.getValue()] = "shop";
		poiFilters[PoiFilterOptions.MOVIE.getValue()] = "movie";
		poiFilters[PoiFilterOptions.COFFEE.getValue()] = "coffee";
		poiFilters[PoiFilterOptions.LOUNGE.getValue()] = "lounge";
		poiFilters[PoiFilterOptions.PLAY.getValue()] = "play";
		poiFilters[PoiFilterOptions.RELAX.getValue()] = "relax";
		poiFilters[PoiFilterOptions.GROCERY.getValue()] = "grocery";
		poiFilters[PoiFilterOptions.READ.getValue()] = "read";
		poiFilters[PoiFilterOptions.STAY.getValue()] = "stay";
		
		// getTypesString needs both poiFilters and this map, so both are ready before any public
		// method runs.
		createTypesMap();
	}

	void createTypesMap() {
		_typesMap = new HashMap<String, String>();
		
		_typesMap.put("eat", "bakery|food|restaurant|");
		_typesMap.put("shop", "shopping_mall|clothing_store|electronics_store|furniture_store|jewelry_store|");
		_typesMap.put("movie", "movie_rental|movie_theater|");
		_typesMap.put("coffee", "cafe|");
		_typesMap.put("lounge", "bar|night_club|");
		_typesMap.put("play", "amusement_park|bowling_alley|park|stadium|");
		_typesMap.put("relax", "beauty_salon|hair_care|spa|");
		_typesMap.put("grocery", "convenience_store|department_store|grocery_or_supermarket|");
		_typesMap.put("read", "book_store|library|university|");
		_typesMap.put("stay", "lodging|");
		
	}

	/**
	 * Joins the type lists of every filter whose flag is set, in flag index order. For example,
	 * flags for EAT and COFFEE give 'bakery|food|restaurant|' + 'cafe|', and the trailing bar is
	 * trimmed to 'bakery|food|restaurant|cafe'. With no flag set, the default list is returned.
	 */
	public String getTypesString() {
		
		String _typesStr = "";
		
		for (int idx = 0 ; idx < HopsterApp.getInstance().poiFilterFlags.length ; idx++) {
			if (HopsterApp.getInstance().poiFilterFlags[idx] == true) {
				_typesStr += _typesMap.get(poiFilters[idx]);
			}
		}
		if ((_typesStr.length() <= 0)) {
			_typesStr = _defaultPoiFilterStr;
		} else if (_typesStr.charAt(_typesStr.length()-1) == '|') {
			_typesStr = _typesStr.substring(0, _typesStr.length()-1);
		}
		
		return _typesStr;
	}
	
	public void setApiKey(String apikey) {
		API_KEY = apikey;
	}
	
	// strips the API key from a URL before it is logged
	private String withoutKey(String url) {
		int keyPos = url.indexOf("&key=");
		return keyPos < 0 ? url : url.substring(0, keyPos);
	}
	
	// encodes user text for use as a query parameter value
	private String encodeQuery(String text) {
		try {
			// URLEncoder produces form encoding, which turns spaces into '+'; replacing those with
			// %20 turns 'coffee shop' into 'coffee%20shop'. A literal '+' in the input is already
			// encoded as %2B, so the replace does not touch it.
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Only spaces are escaped on this path; other reserved characters pass through as
			// typed.
			return text.replace(" ", "%20");
		}
	}
	
	/**
	 * Find Complete Address from a partial text
	 * @return List<Place>
	 */
	public ArrayList<Place> findCompleteAddress(String placeStr) {

		// Autocomplete is restricted to geocode results in English and is biased by the user's
		// current location when that is known.
		String url = makeAutoCmpltUrl(placeStr);

		if (url == null) {
			return null;
		}
		Log.d(TAG, withoutKey(url));

		try {
			String json = getJSON(url);
			if (json == null) {
				ErrorString = "Please try with different text";
				return null;
			}
			System.out.println(json);
			JSONObject object = new JSONObject(json);
			// A reply without a 'predictions' array throws here and ends in the outer catch, so
			// the method returns null.
			JSONArray array = object.getJSONArray("predictions");

			ArrayList<Place> arrCmpltPlaces = new ArrayList<Place>();

			int result_size = Math.min(array.length(), SEARCH_LIMIT);

			// A prediction that fails to convert is logged and skipped, so the list can be shorter
			// than result_size.
			for (int i = 0; i < result_size; i++) {
				try {
					// Extract the JSON object
					JSONObject place = (JSONObject) array.get(i);

					if (place != null) {
						arrCmpltPlaces.add(Place.jsonToAutoCompletePlace(place));
					}

				} catch (Exception e) {
					System.out.println(e.getMessage());
					Log.d(TAG, e.getMessage());
				}
			}
			return arrCmpltPlaces;
		} catch (JSONException ex) {
			System.out.println(ex.getMessage());
		}

		return null;
	}
	
	private String makeAutoCmpltUrl(String placeStr) {

		StringBuilder urlString = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=");
		urlString.append(encodeQuery(placeStr));
		urlString.append("&types=geocode&language=en");

		// Append user latitude and Longitude
		if (HopsterApp.getInstance().UserCurrentLocation != null) {
			urlString.append("&location=");
			urlString.append(String.valueOf(HopsterApp.getInstance().UserCurrentLocation.latitude));
			urlString.append(",");
			urlString.append(String.valueOf(HopsterApp.getInstance().UserCurrentLocation.longitude));
		}
		
		urlString.append("&key=" + API_KEY);

		return urlString.toString();
	}
	
	/**
	 * Find the details of a place based on the ID
	 * @return Place
	 */	
	public Place getPlaceDetailsFrmId(String place_id) {
		String url = makePlacesDetailUrl(place_id);

		if (url == null) {
			return null;
		}
		Log.d(TAG, withoutKey(url));
		
		try {
			String json = getJSON(url);
			if (json == null) {
				ErrorString = "Please try with different text";
				return null;
			}
			System.out.println(json);
			JSONObject object = new JSONObject(json);

			// Extract the JSON object
			JSONObject place = object.getJSONObject("result");

			if (place != null) {
				try {
					return Place.jsonToPlaceDetails(place);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}				
			}
		} catch (JSONException ex) {
			System.out.println(ex.getMessage());
			Log.d(TAG, ex.getMessage());
		}

		return null;
	}
	
	private String makePlacesDetailUrl(String place_id) {

		String keySuffix = "&key=" + API_KEY;
		
		String urlString = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + place_id + keySuffix;
		return urlString;
	}

	/**
	 * Search Google Places calls Google API to retrieve a list of places which
	 * matches with the user's query. For each place, the application retrieves
	 * the formatted address (vicinity) and the latitude and longitude of the
	 * place.
	 */
	public ArrayList<Place> findPlaces(String placeStr, String placeSpec) {

		// makeUrl needs the user's location, so without it this returns null before any request is
		// made.
		String url = makeUrl(placeStr, placeSpec);

		if (url == null) {
			return null;
		}
		Log.d(TAG, withoutKey(url));
		try {
			String json = getJSON(url);
			if (json == null){
				ErrorString = "Please try with different text";
				return null;
			}
			System.out.println(json);
			JSONObject object = new JSONObject(json);
			JSONArray array = object.getJSONArray("results");

			ArrayList<Place> arrPlaces = new ArrayList<Place>();

			int result_size = Math.min(array.length(), SEARCH_LIMIT);

			for (int i = 0; i < result_size; i++) {
				try {
					Place place = Place.jsonToPontoReferencia((JSONObject) array.get(i));
					Log.d(TAG, place.toString());
					
					// On a case-insensitive name match, handleNameDuplicate has already suffixed
					// the earlier entry, and this suffixes the new one. For example, two 'Cafe
					// One' results become 'Cafe One (Main St)' and 'Cafe One (Oak Ave)'.
					if (handleNameDuplicate(arrPlaces, place)) {
						// get the _place vicinity if exists; else formatted address
						String area = !place.getVicinity().isEmpty() ? place.getVicinity() : place.getFormattedAddr();
						String newName =  place.getName() + " (" + area + ")";
						place.setName(newName);
					}
					arrPlaces.add(place);
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
			}
					
			// An empty list is returned rather than null, with the message set for the caller.
			if (arrPlaces.size() <= 0) {
				ErrorString = "Please try again with a different text";
			}
			return arrPlaces;
		
		} catch (JSONException ex) {
			Log.d(TAG, ex.getMessage());
			ErrorString = "Please try again with a different text";
		}
		
		return null;
	}
	
	/**
	 * Returns true only when an earlier entry has the same name, ignoring case in the default
	 * locale. Returns false for a null place or a null or empty list. Only the first match is
	 * renamed, and it is renamed in place in the list.
	 */
	boolean handleNameDuplicate(ArrayList<Place> placeList, Place place) {
		if (placeList == null || (placeList != null && placeList.size() <= 0) || place == null)
			return false;
		
		String name = place.getName().toLowerCase(Locale.getDefault());
		
		boolean _dupFound = false;
		int foundPos = 0;
		for (int idx = 0; idx < placeList.size() && _dupFound == false; idx++) {
			Place _place = placeList.get(idx);
			if (_place != null && name.equals(_place.getName().toLowerCase(Locale.getDefault()))){
				_dupFound = true;
				foundPos = idx;
			}
		}
		
		if (_dupFound) {
			Place old_place = placeList.get(foundPos);
			if (old_place != null) {
				String area = !old_place.getVicinity().isEmpty() ? old_place.getVicinity() : old_place.getFormattedAddr();
				String new_name =  old_place.getName() + " (" + area + ")";
				old_place.setName(new_name);
				placeList.set(foundPos,old_place);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Creating the URL to make the call to Google Places API, searching
	 * around the user's current location
	 * 
	 * @param placeStr
	 *            - Name of the place to search for
	 * @param placeSpec
	 *            - Place type (not used)
	 * @return The URL requested to Google Places API, or null if the user
	 *         location is unknown
	 */
	private String makeUrl(String placeStr, String placeSpec) {

		// Nearby search needs a centre point, so there is no URL without the user's location.
		if (HopsterApp.getInstance().UserCurrentLocation == null)
			return null;
		
		// The encoded name is wrapped in %22, the encoded double quote, and results are ordered by
		// distance from the user.
		StringBuilder urlString = new StringBuilder("https://maps.googleapis.com/maps/api/place/nearbysearch/json?name=%22");
		urlString.append(encodeQuery(placeStr));
		urlString.append("%22&location=");
		urlString.append(String.valueOf(HopsterApp.getInstance().UserCurrentLocation.latitude));
		urlString.append(",");
		urlString.append(String.valueOf(HopsterApp.getInstance().UserCurrentLocation.longitude));
		urlString.append("&rankby=distance");

		String keySuffix = "&sensor=true&key=" + API_KEY;
		urlString.append(keySuffix);

		return (urlString.toString());
	}

	/**
	 * Protected so a subclass can replace the network fetch; every search goes through here.
	 */
	protected String getJSON(String url) {
		return getUrlContents(url);
	}

	/**
	 * Returns the body with a newline after each line. Any exception is printed and whatever was
	 * read so far is returned. A failed fetch therefore gives an empty or partial string, never
	 * null, and the callers' JSON parsing rejects it with JSONException.
	 */
	private String getUrlContents(String theUrl) {
		StringBuilder content = new StringBuilder();
		BufferedReader bufferedReader = null;

		try {
			URL url = new URL(theUrl);
			URLConnection urlConnection = url.openConnection();
			bufferedReader = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream()), 8);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				content.append(line + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close errors are ignored so they cannot replace the content already read.
			if (bufferedReader != null) try { bufferedReader.close(); } catch (IOException e) { }
		}
		return content.toString();
	}
	
	/**
	 * Search Google Places calls Google API to retrieve a list of places
	 * around a hop point between My location and Their location. For each place, 
	 * the application retrieves the formatted address (vicinity) and the latitude 
	 * and longitude of the place.
	 */
	public ArrayList<Place> findHops() {

		// The URL may be null when a location is missing. The fetch then yields an empty string,
		// parsing throws into the catch, and the method returns null.
		String url = makeHopsUrl();

		try {
			String json = getJSON(url);
			System.out.println(json);
			JSONObject object = new JSONObject(json);
			JSONArray array = object.getJSONArray("results");
			
			ArrayList<Place> arrPlaces = new ArrayList<Place>();

			// Always tries SEARCH_LIMIT indices. An index past the array end throws and is
			// silently skipped, so at most that many places come back.
			for (int i = 0; i < SEARCH_LIMIT; i++) {
				try {					
					Place place = Place.jsonToHopPoint((JSONObject) array.get(i));
					arrPlaces.add(place);
				} catch (Exception e) {
				}
			}
			
			return arrPlaces;
			
		} catch (JSONException ex) {
			Log.d(TAG, ex.getMessage());
		}

		return null;
	}

	/**
	 * Search Google Places calls Google API to retrieve a list of places
	 * around the given location. For each place, 
	 * the application retrieves the formatted address (vicinity) and the latitude 
	 * and longitude of the place.
	 */
	public ArrayList<Place> findHopsByLocation(LatLng midpoint) {

		// Same search as findHops, but centred on the caller's point rather than on one derived
		// from the two stored locations.
		String url = makeHopsUrlForGivenLocation(midpoint);
		
		if (url == null)
			return null;
		
		Log.d(TAG, withoutKey(url));

		try {
			String json = getJSON(url);
			System.out.println(json);
			JSONObject object = new JSONObject(json);
			JSONArray array = object.getJSONArray("results");
			
			ArrayList<Place> arrPlaces = new ArrayList<Place>();

			for (int i = 0; i < SEARCH_LIMIT; i++) {
				try {					
					Place place = Place.jsonToHopPoint((JSONObject) array.get(i));
					arrPlaces.add(place);
				} catch (Exception e) {
				}
			}
			
			return arrPlaces;
			
		} catch (JSONException ex) {
			Log.d(TAG, ex.getMessage());
		}

		return null;
	}
	
	/**
	 * Calculates the midpoint on the shortest (geodesic) path between two points
	 * @param pt1
	 * @param pt2
	 * @return Midpoint
	 */
	LatLng midPoint(LatLng pt1, LatLng pt2) {
	
		double lat1 = pt1.latitude;
		double lon1 = pt1.longitude;
		double lat2 = pt2.latitude;
		double lon2 = pt2.longitude;

		// dLon is taken from the degree values before conversion, and lon2 is never converted
		// because only the difference is needed.
		double dLon = Math.toRadians(lon2-lon1);

		// convert to radians
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		lon1 = Math.toRadians(lon1);

		// Bx and By place the second point relative to the first point's meridian, and the atan2
		// terms give the halfway latitude and longitude. For example, (0,0) and (0,90) give
		// dLon=π/2, Bx=0 and By=1, so lat3=atan2(0,√2)=0 and lon3=atan2(1,1)=45°, which yields
		// (0,45).
		double Bx = Math.cos(lat2) * Math.cos(dLon);
		double By = Math.cos(lat2) * Math.sin(dLon);
		double lat3 = Math.atan2	(Math.sin(lat1) + Math.sin(lat2), 
									Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By)
									);
		double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

		LatLng result = new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
		
		return result;
	}
	
	private String makeHopsUrl() {
		
		String result = null;
		
		// A missing own location returns null with no message; a missing other location also sets
		// a prompt for the user.
		if (HopsterApp.getInstance().MyLocation == null)
			return null;
		
		if (HopsterApp.getInstance().TheirLocation == null) {
			ErrorString = "How about adding Their location?";
			return null;
		}
		
		LatLng _meLatLng = new LatLng(HopsterApp.getInstance().MyLocation.getLatitude(), 
										HopsterApp.getInstance().MyLocation.getLongitude());
		LatLng _themLatLng = new LatLng(HopsterApp.getInstance().TheirLocation.getLatitude(), 
										HopsterApp.getInstance().TheirLocation.getLongitude());
		
		LatLng _midLatLng = midPoint(_meLatLng, _themLatLng);
		
		LatLng _hopLatLng = null;
		// NONE uses the midpoint. ME uses the point halfway between me and the midpoint, which is
		// a quarter of the way from me; OTHER uses a quarter of the way from them. Any other
		// preference leaves the hop point null, and the method returns null.
		switch (HopsterApp.getInstance().personPreference) {
		case NONE : 
		 _hopLatLng = _midLatLng;
		 break;
		case ME :
			_hopLatLng = midPoint(_meLatLng, _midLatLng);
			break;
		case OTHER :
			_hopLatLng = midPoint(_midLatLng, _themLatLng);
			break;	
		default:
			break;
		}
		
		if (_hopLatLng != null) {
			String latText = String.valueOf(_hopLatLng.latitude) + ",";
			String lngText = String.valueOf(_hopLatLng.longitude);
			
			String _typesStr = getTypesString();
			
			// Types come from the current filter flags, and the key stays the last parameter.
			result = "https://maps.googleapis.com/maps/api/place/search/json?location=" + latText + lngText + "&rankby=distance&types=" + _typesStr + "&sensor=true&key=" + API_KEY;
		}
		return result;
	}
	
	private String makeHopsUrlForGivenLocation(LatLng mid) {
		// Null only for a null point; otherwise the URL has the same form as the one built in
		// makeHopsUrl.
		if (mid == null) return null;
		
		String latText = String.valueOf(mid.latitude) + ",";
		String lngText = String.valueOf(mid.longitude);
		
		String _typesStr = getTypesString();
			
		String url = "https://maps.googleapis.com/maps/api/place/search/json?location=" + latText + lngText + "&rankby=distance&types=" + _typesStr + "&sensor=true&key=" + API_KEY;

		return url;
	}
}
