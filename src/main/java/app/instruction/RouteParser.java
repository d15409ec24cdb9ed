/*
 * Turns routing server responses into RouteDetails objects, one static entry point per travel
 * mode. Every parser builds a list of routes, each a list of RouteSection2 steps, and picks the
 * step class by mode: WalkSection for bicycle, RouteSection for bus, CarInstruction for car,
 * TransitSection for hybrid and TaxiSection for taxi. The bicycle and car parsers read an object
 * with a status string and a route array and catch errors route by route, setting an error flag.
 * The bus, hybrid and taxi parsers read nested arrays and catch nothing. parseTaxi hands its input
 * to parseCar when a stored preference is on.
 */
package app.instruction;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

import app.routing.RouteDetails;
import app.util2.StringUtils;

public class RouteParser {
    public static RouteDetails parseBicycle(Context context, JSONObject jsonObject) throws JSONException {
        List<List<RouteSection2>> routes = new ArrayList<>();
        RouteDetails routeDetails = new RouteDetails(RouteDetails.TravelMode.Bicycle);

        // Returns null when the status field s is not exactly Ok, so callers must check for null;
        // the RouteDetails built above is then discarded. Only the first leg (lg index 0) of each
        // route is read.
        if (!jsonObject.getString("s").equals("Ok")) {
            return null;
        }

        JSONArray routesJSON = jsonObject.getJSONArray("r");
        // Both arrays are sized to the number of routes and indexed by position in r, so an entry
        // stays null if its route fails before it is filled.
        String[] distance = new String[routesJSON.length()];
        String[] summery = new String[routesJSON.length()];
        // Each route is parsed in its own try, so one bad route sets the error flag without
        // stopping the others. A failed route adds nothing to routes, so routes holds only fully
        // parsed routes and its indices can drift from those of distance and summery; e.g. if
        // route 0 fails, routes.get(0) is route 1.
        for (int i = 0; i < routesJSON.length(); i++) {
            try {
                List<RouteSection2> sections = new ArrayList<>();

                //get the distance and summery here.
                distance[i] = routesJSON.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("ds");
                summery[i] = routesJSON.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("s");

                JSONArray sectionsArray = routesJSON.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getJSONArray("st");
                for (int j = 0; j < sectionsArray.length(); j++) {
                    sections.add(new WalkSection(context, sectionsArray.getJSONObject(j)));
                }
                routes.add(sections);
                // The setters run after every successful route with the whole arrays and list, so
                // the details end up holding all successful routes; if r is empty or every route
                // fails, none runs and only the error flag may be set.
                routeDetails.setSummery(summery);
                routeDetails.setDistance(distance);
                routeDetails.setRouteInstructions(routes);
            } catch (Exception e) {
                e.printStackTrace();
                routeDetails.setError(true);
            }
        }
        return routeDetails;
    }

    /**
     * Each element of the input is one route given as an array of step objects. Nothing here
     * catches exceptions, so any JSONException reaches the caller.
     */
    public static RouteDetails parseBus(Context context, JSONArray jsonArray) throws JSONException {

        RouteDetails routeDetails = new RouteDetails(RouteDetails.TravelMode.Bus);
        List<List<RouteSection2>> routes = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            List<RouteSection2> sections = new ArrayList<>();
            // The loop stops one short of the array length, so the last element of every route
            // array is never parsed as a section.
            for (int j = 0; j < jsonArray.getJSONArray(i).length() - 1; j++) {
                sections.add(new RouteSection(context, jsonArray.getJSONArray(i).getJSONObject(j)));
            }
            routes.add(sections);
        }
        routeDetails.setRouteInstructions(routes);
        return routeDetails;
    }

    public static RouteDetails parseCar(Context context, JSONObject jsonObject) throws JSONException {

        List<List<RouteSection2>> routes = new ArrayList<>();
        RouteDetails routeDetails = new RouteDetails(RouteDetails.TravelMode.Car);

        // Same status check as parseBicycle: anything but Ok returns null.
        if (!jsonObject.getString("s").equals("Ok")) {
            return null;
        }

        JSONArray routesJSON = jsonObject.getJSONArray("r");
        String[] summery = new String[routesJSON.length()];
        String[] distance = new String[routesJSON.length()];
        for (int i = 0; i < routesJSON.length(); i++) {
            try {
                int duration = 0;
                List<RouteSection2> sections = new ArrayList<>();

                //get the distance and summery here.
                distance[i] = new String(Base64.decode(routesJSON.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("ds"), Base64.DEFAULT));
                // The first leg's ds and s are Base64 text, decoded into Strings with the platform
                // default charset.
                summery[i] = new String(Base64.decode(routesJSON.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("s"), Base64.DEFAULT));

                // du is optional; when present its decoded text must be an integer, otherwise
                // parseInt throws and the catch below marks the route as failed. Without it
                // duration stays 0.
                if (routesJSON.getJSONObject(i).getJSONArray("lg").getJSONObject(0).has("du")) {
                    duration = Integer.parseInt(new String(Base64.decode(routesJSON.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("du"), Base64.DEFAULT)));
                }

                JSONArray sectionsArray = routesJSON.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getJSONArray("st");

                for (int j = 0; j < sectionsArray.length(); j++) {
                    CarInstruction carInstruction = new CarInstruction(context, sectionsArray.getJSONObject(j));

                    // Route-level du, ds and geo, passed raw without Base64 decoding, are attached
                    // only to the first instruction of the route, so later instructions carry no
                    // totals or geometry.
                    if (j == 0 && routesJSON.getJSONObject(i).has("du")) {
                        carInstruction.setTotalDuration(routesJSON.getJSONObject(i).getString("du"));
                    }
                    if (j == 0 && routesJSON.getJSONObject(i).has("ds")) {
                        carInstruction.setTotalDistance(routesJSON.getJSONObject(i).getString("ds"));
                    }
                    if (j == 0 && routesJSON.getJSONObject(i).has("geo")) {
                        carInstruction.decodePolyline(routesJSON.getJSONObject(i).getString("geo"));
                    }
                    sections.add(carInstruction);
                }
                routes.add(sections);
                routeDetails.setSummery(summery);
                routeDetails.setDistance(distance);
                routeDetails.setRouteInstructions(routes);
                // duration is a single value, so each successful route overwrites it and the last
                // successful route wins.
                routeDetails.setDuration(duration);
            } catch (Exception e) {
                e.printStackTrace();
                routeDetails.setError(true);
            }
        }

        // Prices are outside the per-route try, so a malformed p array or bad Base64 throws out of
        // parseCar instead of setting the error flag. p holds one list per route, and each entry
        // is a pair of Base64 strings decoded into a two-element String array in the same order.
        if (jsonObject.has("p")) {
            JSONArray priceArray = jsonObject.getJSONArray("p");
            List<List<String[]>> prices = new ArrayList<>();
            for (int i = 0; i < priceArray.length(); i++) {
                List<String[]> temp = new ArrayList<>();
                JSONArray tempArray = priceArray.getJSONArray(i);
                for (int j = 0; j < tempArray.length(); j++) {
                    temp.add(new String[]{
                            new String(Base64.decode(tempArray.getJSONArray(j).getString(0), Base64.DEFAULT)),
                            new String(Base64.decode(tempArray.getJSONArray(j).getString(1), Base64.DEFAULT))
                    });
                }
                prices.add(temp);
            }
            routeDetails.setPrices(prices);
        }


        // n is optional; when absent the navigator setting of RouteDetails is left untouched.
        if (jsonObject.has("n")) {
            routeDetails.setNavigator(jsonObject.getBoolean("n"));
        }
        return routeDetails;
    }

    public static RouteDetails parseHybrid(Context context, JSONArray jsonArray) throws JSONException {

        RouteDetails routeDetails = new RouteDetails(RouteDetails.TravelMode.Hybrid);
        List<List<RouteSection2>> routes = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            List<RouteSection2> sections = new ArrayList<>();
            for (int j = 0; j < jsonArray.getJSONArray(i).length() - 1; j++) {
                sections.add(new TransitSection(context, jsonArray.getJSONArray(i).getJSONObject(j)));
            }
            routes.add(sections);
        }
        routeDetails.setRouteInstructions(routes);

        return routeDetails;
    }

    /**
     * Two input shapes: when the first taxi option preference is on, data is an object in the car
     * format and the result comes from parseCar, with the Car travel mode and possibly null;
     * otherwise data is an array of routes, each an array of TaxiSection step objects.
     */
    public static RouteDetails parseTaxi(Context context, JSONObject rootJSONObject) throws JSONException {

        TypedArray optionsTextKeys = context.getResources().obtainTypedArray(R.array.taxi_options_texts);
        TypedArray optionsDefValues = context.getResources().obtainTypedArray(R.array.taxi_options_defaults);
        // check the first taxi option in preferences
        if (optionsTextKeys.length() > 0 && optionsDefValues.length() > 0) {
            // The preference lives in the ROUTING file under StringUtils.toPrefKey of the first
            // option text, defaulting to the first entry of taxi_options_defaults. If either typed
            // array is empty the check is skipped and the taxi format is used.
            if (context.getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toPrefKey(optionsTextKeys.getString(0)), optionsDefValues.getBoolean(0, false))) {
                // Both TypedArrays are recycled on each exit path before returning and are not
                // read after recycling.
                optionsTextKeys.recycle();
                optionsDefValues.recycle();
                return parseCar(context, rootJSONObject.getJSONObject("data"));
            }
        }

        optionsTextKeys.recycle();
        optionsDefValues.recycle();
        RouteDetails routeDetails = new RouteDetails(RouteDetails.TravelMode.Taxi);
        JSONArray rootJSONArray = rootJSONObject.getJSONArray("data");
        List<List<RouteSection2>> routes = new ArrayList<>();

        for (int i = 0; i < rootJSONArray.length(); i++) {
            List<RouteSection2> sections = new ArrayList<>();
            // Unlike parseBus and parseHybrid, every element of each route array is parsed,
            // including the last.
            for (int j = 0; j < rootJSONArray.getJSONArray(i).length(); j++) {
                sections.add(new TaxiSection(context, rootJSONArray.getJSONArray(i).getJSONObject(j)));
            }
            routes.add(sections);
        }
        routeDetails.setRouteInstructions(routes);

        return routeDetails;
    }
}
