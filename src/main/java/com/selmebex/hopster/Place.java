/*
 * Holds one place's id, name, address, vicinity and coordinates. A place is built either from a
 * position the user set or from the JSON of one of several Places responses. Each static parser
 * reads only the fields its response carries, and withLocation supplies the id, name and
 * coordinates that those responses share. Fields a parser does not read stay null, except the
 * vicinity, which stays empty. The copy constructor copies every field, all strings or primitives,
 * so editing the copy leaves the source unchanged.
 */
package com.selmebex.hopster;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place from the Places web service, or a location the user set.
 */
public class Place {

	private String _placeId;
	private String _name;
	private String _formattedAddr;
	/**
	 * Callers test getVicinity().isEmpty(), so a place without a vicinity keeps it empty.
	 */
	private String _vicinity = "";
	private double _latitude;
	private double _longitude;

	/**
	 * Only the autocomplete parser uses this, so such a place keeps 0.0 coordinates and a null
	 * address.
	 */
	private Place() {
	}

	/**
	 * Leaves the id and name null, so toString returns null until setName is called.
	 */
	public Place(double latitude, double longitude, String formattedAddr) {
		_latitude = latitude;
		_longitude = longitude;
		_formattedAddr = formattedAddr;
	}

	public Place(Place place) {
		_placeId = place._placeId;
		_name = place._name;
		_formattedAddr = place._formattedAddr;
		_vicinity = place._vicinity;
		_latitude = place._latitude;
		_longitude = place._longitude;
	}

	public double getLatitude() {
		return _latitude;
	}

	public void setLatitude(double latitude) {
		_latitude = latitude;
	}

	public double getLongitude() {
		return _longitude;
	}

	public void setLongitude(double longitude) {
		_longitude = longitude;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getFormattedAddr() {
		return _formattedAddr;
	}

	public void setFormattedAddr(String formattedAddr) {
		_formattedAddr = formattedAddr;
	}

	public String getVicinity() {
		return _vicinity;
	}

	public String getPlaceId() {
		return _placeId;
	}

	/**
	 * The suggestion dropdown shows and filters places by this text.
	 */
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * An autocomplete prediction: its description becomes the name.
	 */
	static Place jsonToAutoCompletePlace(JSONObject prediction) throws JSONException {
		Place result = new Place();
		// A prediction has no geometry, so this place carries only its name and id, with both
		// coordinates at 0.0.
		result._name = prediction.getString("description");
		result._placeId = prediction.getString("place_id");
		return result;
	}

	/**
	 * The "result" of a details request.
	 */
	static Place jsonToPlaceDetails(JSONObject details) throws JSONException {
		Place result = withLocation(details);
		// getString throws JSONException when formatted_address is absent, so a details result
		// without it fails the whole parse.
		result._formattedAddr = details.getString("formatted_address");
		return result;
	}

	/**
	 * One result of a nearby search by name.
	 */
	static Place jsonToPontoReferencia(JSONObject reference) throws JSONException {
		Place result = withLocation(reference);
		// The has check keeps an absent vicinity from throwing, and the field then keeps its empty
		// default.
		if (reference.has("vicinity"))
			result._vicinity = reference.getString("vicinity");
		return result;
	}

	/**
	 * One result of a search by place types around a hop point.
	 */
	static Place jsonToHopPoint(JSONObject hop) throws JSONException {
		// Hop results are read with exactly the same fields as nearby results, vicinity included.
		return jsonToPontoReferencia(hop);
	}

	// id, name and geometry.location, which every place result carries
	private static Place withLocation(JSONObject json) throws JSONException {
		// A missing geometry or location object throws JSONException. The address is passed as
		// null here and left for the caller to fill.
		JSONObject location = json.getJSONObject("geometry").getJSONObject("location");
		Place result = new Place(location.getDouble("lat"), location.getDouble("lng"), null);
		result._placeId = json.getString("place_id");
		result._name = json.getString("name");
		return result;
	}
}
