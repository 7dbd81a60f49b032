/*
 * Fetches a route between the two places held by HopsterApp from the Google Directions web service
 * and turns the first usable route into a RouteElement. getRoutePoints drives the flow: makeUrl
 * builds the request from HopsterApp's MyLocation and TheirLocation plus the stored API key,
 * getJSON downloads the response text, and the "routes" array is parsed one entry at a time.
 * Failures return null, and some of them leave a message in ErrorString for the caller to show.
 */
package com.selmebex.hopster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsService {
    
    /**
     * Only written on failure, so after a success it still holds the message of the last failed
     * call.
     */
    public String ErrorString = "";

    public DirectionsService(String apikey){
        API_KEY = apikey;
    }
    
    public void setApiKey(String apikey){
        API_KEY =  apikey;
    }
    
    /**
     * Returns null without setting ErrorString when either location is missing, because makeUrl
     * then gives null.
     */
    public RouteElement getRoutePoints() {
        String requestURL = makeUrl();
        if (requestURL != null)
        {
            try {
                String json = getJSON(requestURL); // Fetch the contents of
                                                   // the supplied URL
                if (json == null)// Returned String is invalid, that is we might not find
                                 // a route between supplied points.
                {
                    ErrorString = "Please try with different text";
                    return null;
                }
                else {

                    // Perform a JSON Parse on the fetched data.
                    System.out.println(json);

                    JSONObject jsonobj = new JSONObject(json);
                    JSONArray jRoutesArray = jsonobj.getJSONArray("routes");

                    // A route whose conversion throws is skipped; if every route fails, or the
                    // array is empty, control leaves the loop and reaches the error message below.
                    for( int idx=0; idx< jRoutesArray.length(); idx++){
                        //Should we have more than 1 route, the first
                        //valid route is returned.
                        try{
                            return RouteElement.jsonToRoute((JSONObject)jRoutesArray.get(idx));
                        }
                        catch(Exception e)
                        {
                            continue;
                        }
                    }
                }

            } catch (JSONException e) {
                // handled by the error below
            }
            // Reached after a JSONException, including the one thrown when the downloaded text is
            // empty or not JSON.
            ErrorString = "Please try again after some time";
        }
        // Every success returns from inside the loop.
        return null;
    }
    
    private String makeUrl() {
        String ret = null;
        
        if ((HopsterApp.getInstance().MyLocation != null) && (HopsterApp.getInstance().TheirLocation != null))
        {
            String url = "https://maps.googleapis.com/maps/api/directions/json?";
            // With MyLocation at 12.5, 77.25 these two parts give "origin=12.5,77.25".
            String getMyLat =   "origin="+Double.toString(HopsterApp.getInstance().MyLocation.getLatitude()) + ',';
            String getMyLng =   Double.toString(HopsterApp.getInstance().MyLocation.getLongitude());
            String getTheirLat = "&destination="+Double.toString(HopsterApp.getInstance().TheirLocation.getLatitude()) + ',';
            String getTheirLng= Double.toString(HopsterApp.getInstance().TheirLocation.getLongitude());
            String format = "&sensor=false&key="+ API_KEY;
            ret = url + getMyLat + getMyLng + getTheirLat + getTheirLng + format;
        }
        return ret;
    }
    
    /**
     * Protected so a subclass can supply the response text without a network call.
     */
    protected String getJSON(String url) {
        return getUrlContents(url);
    }
    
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
            // Read errors are only printed; whatever was read before the failure, possibly
            // nothing, is returned.
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) try { bufferedReader.close(); } catch (IOException e) { }
        }
        return content.toString();
    }
    
    private String API_KEY;
}
