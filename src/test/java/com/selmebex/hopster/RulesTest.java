/*
 * Checks the rules below Main directly. These cover PlacesService's URLs, type strings, duplicate
 * naming and errors, and the parsing in DirectionsService and RouteElement. They also cover the
 * time-wise midpoint in Main's private GetTimewiseHops task and how HopsterApp stores locations.
 * Replies come either from the services installed by Drive.setUp or from a subclass that overrides
 * getJSON. That subclass records each URL into urls in call order, and the assertions index that
 * list.
 */
package com.selmebex.hopster;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.selmebex.hopster.constants.PersonPref;
import com.selmebex.hopster.constants.PoiFilterOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the hop searches rest on: places requests and their errors, routes, the time-wise
 * hop point and the stored locations.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * The common prefix of the Places endpoints that the URL assertions are built on.
	 */
	static final String PLACES = "https://maps.googleapis.com/maps/api/place/";

	HopsterApp app;
	/**
	 * Filled in call order by replying and by the inline DirectionsService below.
	 */
	List<String> urls = new ArrayList<String>();

	@Before
	public void setUp() {
		Drive.setUp();
		app = HopsterApp.getInstance();
	}

	/** A PlacesService that records what it asks for and gets the given reply. */
	PlacesService replying(final String reply) {
		// Overriding getJSON skips the real fetch, and a null reply stands for a failed request.
		return new PlacesService("K") {
			@Override
			protected String getJSON(String url) {
				urls.add(url);
				return reply;
			}
		};
	}

	@Test
	public void midPointLiesOnTheGreatCircle() {
		PlacesService service = new PlacesService("K");
		// For (60,0) and (60,90) the great-circle midpoint is at longitude 45 but latitude about
		// 67.79, north of the 60 parallel, unlike a plain average.
		LatLng mid = service.midPoint(new LatLng(60, 0), new LatLng(60, 90));
		assertEquals(67.7923457, mid.latitude, 1e-6);
		assertEquals(45, mid.longitude, 1e-9);
		// Points mirrored across the equator meet at latitude 0 and the average longitude, 30.
		mid = service.midPoint(new LatLng(10, 20), new LatLng(-10, 40));
		assertEquals(0, mid.latitude, 1e-9);
		assertEquals(30, mid.longitude, 1e-9);
	}

	@Test
	public void typesFollowTheFilterFlags() {
		PlacesService service = new PlacesService("K");
		// With no flag set, the five default types are used. Once STAY and LOUNGE are set, only
		// their types appear.
		assertEquals("restaurant|shopping_mall|movie_theater|cafe|night_club", service.getTypesString());
		app.poiFilterFlags[PoiFilterOptions.STAY.getValue()] = true;
		app.poiFilterFlags[PoiFilterOptions.LOUNGE.getValue()] = true;
		assertEquals("bar|night_club|lodging", service.getTypesString());
	}

	@Test
	public void sameNamesAreToldApartByArea() throws Exception {
		app.UserCurrentLocation = new LatLng(37.78, -122.41);
		// Both results share a name, so each gets its area added in parentheses.
		// UserCurrentLocation must be set, or findPlaces makes no request.
		List<Place> found = new PlacesService("K").findPlaces("Corner Cafe", null);
		assertEquals("Corner Cafe (45 Valencia St)", found.get(0).getName());
		assertEquals("Corner Cafe (120 Market St)", found.get(1).getName());

		PlacesService service = new PlacesService("K");
		ArrayList<Place> list = new ArrayList<Place>();
		// An empty list has nothing to clash with, so the answer is false.
		assertFalse(service.handleNameDuplicate(list, found.get(0)));
		list.add(Place.jsonToPlaceDetails(new JSONObject("{place_id:a,name:Deli,formatted_address:'1 A St',"
				+ "geometry:{location:{lat:1,lng:2}}}")));
		Place other = new Place(list.get(0));
		other.setName("DELI");
		// The name match ignores case, so DELI clashes with Deli and the stored entry is renamed
		// with its address. A different name answers false.
		assertTrue(service.handleNameDuplicate(list, other));
		assertEquals("Deli (1 A St)", list.get(0).getName());
		other.setName("Bagels");
		assertFalse(service.handleNameDuplicate(list, other));
	}

	@Test
	public void requestsCarryTheirParameters() {
		app.UserCurrentLocation = new LatLng(37.78, -122.41);
		PlacesService service = replying("{predictions:[],results:[],result:{}}");
		service.findCompleteAddress("blue cafe");
		service.getPlaceDetailsFrmId("hp01");
		service.findPlaces("blue cafe", null);
		// Spaces become %20, the nearby search quotes the name, the location comes from
		// UserCurrentLocation, and the key comes last.
		assertEquals(PLACES + "autocomplete/json?input=blue%20cafe&types=geocode&language=en&location=37.78,-122.41&key=K", urls.get(0));
		assertEquals(PLACES + "details/json?placeid=hp01&key=K", urls.get(1));
		assertEquals(PLACES + "nearbysearch/json?name=%22blue%20cafe%22&location=37.78,-122.41&rankby=distance&sensor=true&key=K", urls.get(2));

		// With the user at (0,0) and the buddy at (0,90), the hop moves only in longitude. It
		// lands at 45 for NONE, 22.5 for ME and 67.5 for OTHER: the midpoint and the two quarter
		// points.
		app.UpdateLocation(true, 0.0, 0.0, "Me");
		app.UpdateLocation(false, 0.0, 90.0, "Them");
		String types = "&rankby=distance&types=restaurant|shopping_mall|movie_theater|cafe|night_club&sensor=true&key=K";
		service.findHops();
		app.personPreference = PersonPref.ME;
		service.findHops();
		app.personPreference = PersonPref.OTHER;
		service.findHops();
		assertEquals(PLACES + "search/json?location=0.0,45.0" + types, urls.get(3));
		assertEquals(PLACES + "search/json?location=0.0,22.5" + types, urls.get(4));
		assertEquals(PLACES + "search/json?location=0.0,67.5" + types, urls.get(5));
	}

	@Test
	public void failedRequestsLeaveTheirReason() {
		PlacesService service = replying(null);
		assertNull(service.findCompleteAddress("caf"));
		assertEquals("Please try with different text", service.ErrorString);

		assertNull(service.findPlaces("cafe", null));
		// Only one URL was recorded: without UserCurrentLocation, findPlaces returns null before
		// making a request.
		assertEquals(1, urls.size());
		app.UserCurrentLocation = new LatLng(37.78, -122.41);
		service = replying("{results:[]}");
		// An empty results array gives an empty list and an empty reply gives null, but both leave
		// the same message.
		assertTrue(service.findPlaces("cafe", null).isEmpty());
		assertEquals("Please try again with a different text", service.ErrorString);
		service = replying("");
		assertNull(service.findPlaces("cafe", null));
		assertEquals("Please try again with a different text", service.ErrorString);

		service = replying("");
		// With no locations, findHops returns null and leaves ErrorString empty. Once the user's
		// location is set, it names the buddy's as the one missing.
		assertNull(service.findHops());
		assertEquals("", service.ErrorString);
		app.UpdateLocation(true, 1.0, 2.0, "Me");
		assertNull(service.findHops());
		assertEquals("How about adding Their location?", service.ErrorString);
	}

	@Test
	public void routeIsReadFromItsFirstLeg() throws Exception {
		// Only the first leg is read: its totals and the steps that have an end_location. The
		// third, empty step is dropped, which leaves two.
		RouteElement route = RouteElement.jsonToRoute(new JSONObject("{legs:[{distance:{value:1000},duration:{value:600},"
				+ "steps:[{distance:{value:400},duration:{value:200},end_location:{lat:1,lng:2}},"
				+ "{distance:{value:600},duration:{value:400},end_location:{lat:3,lng:4}}, {}]}]}"));
		assertEquals(1000, route.getRouteDistance());
		assertEquals(600, route.getRouteDuration());
		assertEquals(2, route.getRouteSteps().size());
		assertEquals(400, route.getRouteSteps().get(1).getStepDuration());
		assertEquals(3, route.getRouteSteps().get(1).getStepLocation().latitude, 1e-9);
		// An object with no legs gives null rather than an empty route.
		assertNull(RouteElement.jsonToRoute(new JSONObject("{}")));
	}

	@Test
	public void routePointsComeFromTheDirectionsService() {
		DirectionsService directions = new DirectionsService("K");
		// Without both locations, the result is null and ErrorString stays empty.
		assertNull(directions.getRoutePoints());
		assertEquals("", directions.ErrorString);

		app.UpdateLocation(true, 37.7705, -122.4222, "Me");
		app.UpdateLocation(false, 37.7790, -122.4158, "Them");
		// With both set, the installed directions reply yields a route whose last step ends at the
		// buddy's latitude.
		RouteElement route = directions.getRoutePoints();
		assertTrue(route.getRouteDuration() > 0);
		LatLng end = route.getRouteSteps().get(route.getRouteSteps().size() - 1).getStepLocation();
		assertEquals(37.7790, end.latitude, 1e-9);

		directions = new DirectionsService("K") {
			@Override
			protected String getJSON(String url) {
				urls.add(url);
				return "{}";
			}
		};
		// An empty object has no route, so the result is null with a retry message. The URL prints
		// each coordinate as a double's string, so 37.7790 appears as 37.779.
		assertNull(directions.getRoutePoints());
		assertEquals("Please try again after some time", directions.ErrorString);
		assertEquals("https://maps.googleapis.com/maps/api/directions/json?origin=37.7705,-122.4222"
				+ "&destination=37.779,-122.4158&sensor=false&key=K", urls.get(0));
	}

	@Test
	public void timewiseHopIsWhereThePreferredShareOfTheTripIsPassed() throws Exception {
		Main main = Drive.start();
		// GetTimewiseHops is a private inner class, reached by reflection. Its constructor takes
		// the enclosing Main, then a Context.
		Class<?> task = Class.forName(Main.class.getName() + "$GetTimewiseHops");
		Constructor<?> create = task.getDeclaredConstructor(Main.class, Context.class);
		create.setAccessible(true);
		Method midpoint = task.getDeclaredMethod("getTimewiseMidpoint", RouteElement.class);
		midpoint.setAccessible(true);
		Object hops = create.newInstance(main, main);

		assertNull("no route", midpoint.invoke(hops, (Object) null));
		RouteElement route = new RouteElement();
		route.setRouteDuration(1800);
		// A duration with no steps still gives null.
		assertNull(midpoint.invoke(hops, route));
		// Three steps of 600 each end at latitudes 1, 2 and 3 over an 1800 trip. For NONE the
		// half-way mark, 900, is passed in step 2. The ME and OTHER shares fall in steps 1 and 3.
		for (int i = 1; i <= 3; i++)
			route.addRouteSteps(0, 600, i, i);
		assertEquals(2, ((LatLng) midpoint.invoke(hops, route)).latitude, 1e-9);
		app.personPreference = PersonPref.ME;
		assertEquals(1, ((LatLng) midpoint.invoke(hops, route)).latitude, 1e-9);
		app.personPreference = PersonPref.OTHER;
		assertEquals(3, ((LatLng) midpoint.invoke(hops, route)).latitude, 1e-9);
	}

	@Test
	public void updateLocationKeepsOnePlacePerPerson() {
		app.UpdateLocation(true, 1.0, 2.0, "A");
		Place mine = app.MyLocation;
		app.UpdateLocation(true, 3.0, 4.0, "B");
		// assertSame shows that a second update for the same person changes the existing Place in
		// place and leaves the other person's unset.
		assertSame(mine, app.MyLocation);
		assertEquals(3, mine.getLatitude(), 1e-9);
		assertEquals("B", mine.getFormattedAddr());
		assertNull(app.TheirLocation);

		app.UpdateLocation(false, 5.0, 6.0, "C");
		assertEquals(5, app.TheirLocation.getLatitude(), 1e-9);
		assertEquals(3, app.MyLocation.getLatitude(), 1e-9);
	}
}
