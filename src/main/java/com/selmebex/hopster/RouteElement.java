/*
 * Holds one route's total distance and duration plus its steps, each with a distance, a duration
 * and an end point. jsonToRoute fills these from a route object that has a 'legs' array.
 */
package com.selmebex.hopster;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to store route elements
 */
public class RouteElement {

	/**
	 * Set from the first leg's distance and duration 'value' fields.
	 */
	int _routeDistance;
	int _routeDuration;
	
	/**
	 * Created lazily by addRouteSteps, so it stays null for a route with no steps.
	 */
	ArrayList<Step> _steps;
	
	public void setRouteDistance(int distance) {
		this._routeDistance = distance;
	}
	
	public int getRouteDistance() {
		return _routeDistance;
	}
	
	public void setRouteDuration(int duration) {
		this._routeDuration = duration;
	}
	
	public int getRouteDuration() {
		return _routeDuration;
	}
	
	public ArrayList<Step> getRouteSteps() {
		return _steps;
	}
	
	public void addRouteSteps(int dist, int dur, double lat, double lng) {
		if (_steps == null)
			_steps = new ArrayList<Step>();
		
		_steps.add(new Step(dist,dur,lat,lng));
	}
	
	/**
	 * Reads only the first leg. A JSONException is printed and the method returns what it has.
	 * That is null if the failure comes before the leg is read; otherwise it is a RouteElement
	 * holding whatever totals and steps were filled before the failure.
	 */
	static RouteElement jsonToRoute(JSONObject routeObj) {
		
		RouteElement result = null;
		System.out.println(routeObj.toString());
		
		try {
			// Extract legs array
			JSONArray legs = (JSONArray) routeObj.get("legs");		
			// Extract first leg object
			JSONObject _leg = (JSONObject) legs.get(0);
		
			if (_leg != null) {
				result = new RouteElement();
				
				// Extract legs distance object
				JSONObject _distance = (JSONObject) _leg.get("distance");		
				result.setRouteDistance(_distance.getInt("value"));
		
				// Extract legs duration object
				JSONObject _duration = (JSONObject) _leg.get("duration");		
				result.setRouteDuration(_duration.getInt("value"));
		
				// Extract steps object
				JSONArray steps = (JSONArray) _leg.get("steps");	
			
				for (int i = 0; i < steps.length(); i++) {
					// Each step contributes its end_location, so the stored steps trace the route
					// as a series of end points in order.
					JSONObject _step = (JSONObject)steps.get(i);
					if (_step != null) {
					
						_distance = (JSONObject) _step.get("distance");		
						_duration = (JSONObject) _step.get("duration");		
					
						JSONObject _end_loc = (JSONObject) _step.get("end_location");				
					
						double _lat = _end_loc.getDouble("lat");
						double _lng = _end_loc.getDouble("lng");
						result.addRouteSteps(_distance.getInt("value"), _duration.getInt("value"), _lat, _lng);
					}
				}		
			}
		} catch (JSONException e) {
			System.out.println(e);
		}
		
		return result;
	}
	
	/**
	 * Non-static inner class, so each Step keeps a reference to its RouteElement. It is created
	 * only through addRouteSteps.
	 */
	class Step {
		
		int _distance;
		int _time;
		
		LatLng _endLocation;
		
		public Step(int dist, int dur, double lat, double lng) {
			_distance = dist;
			_time = dur;
			_endLocation = new LatLng(lat,lng);
		}
		
		public int getStepDistance() {
			return _distance;
		}

		public int getStepDuration() {
			return _time;
		}

		public LatLng getStepLocation() {
			return _endLocation;
		}
		
	}
}
