/*
 * Builds the routing modes offered to the user from the routing_types resource array, and turns a
 * routing JSON response into a RouteDetails. It picks the parser that matches the selected
 * RoutingType. The RoutingType constant names double as the strings stored in the resource array.
 * RoadType pairs road class names with a label and a speed.
 */
package app.routing;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

import app.instruction.RouteParser;
import app.offline.OfflineRouteParser;

public class RoutingUtils {

	/**
	 * Names must equal the strings in R.array.routing_types exactly, since loadRoutingOptions
	 * looks them up with valueOf.
	 */
	public enum RoutingType {
		ROUTING_TYPE_WALK,
		ROUTING_TYPE_BIKE,
		ROUTING_TYPE_CAR,
		ROUTING_TYPE_TAXI,
		ROUTING_TYPE_BUS,
		ROUTING_TYPE_HYBRID,
	}

	/**
	 * Each constant pairs a label string with an integer speed; several constants share one label,
	 * and no _link variant has a higher speed than its main road.
	 */
	public enum RoadType {
		motorway("\u0622\u0632\u0627\u062f\u0631\u0627\u0647", 110),
		motorway_link("\u0622\u0632\u0627\u062f\u0631\u0627\u0647", 60),
		trunk("\u0628\u0632\u0631\u06af\u0631\u0627\u0647", 80),
		trunk_link("\u0628\u0632\u0631\u06af\u0631\u0627\u0647", 50),
		primary("\u062e\u06cc\u0627\u0628\u0627\u0646", 70),
		primary_link("\u062e\u06cc\u0627\u0628\u0627\u0646", 50),
		secondary("\u062e\u06cc\u0627\u0628\u0627\u0646", 50),
		secondary_link("\u062e\u06cc\u0627\u0628\u0627\u0646", 50),
		tertiary("\u062e\u06cc\u0627\u0628\u0627\u0646", 35),
		tertiary_link("\u062e\u06cc\u0627\u0628\u0627\u0646", 20),
		unclassified("\u0646\u0627\u0645\u0634\u062e\u0635", 50),
		residential("\u06a9\u0648\u0686\u0647", 20),
		living_street("\u06a9\u0648\u0686\u0647", 20),
		service("\u062e\u06cc\u0627\u0628\u0627\u0646", 50);

		public final int speed;
		public final String label;

		RoadType(String label, int speed) {
			this.speed = speed;
			this.label = label;
		}

		public int getSpeed() {
			return speed;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Returns one option per defined entry, in array order; a name repeated in the array gives a
	 * duplicate option.
	 */
	public static List<RoutingOption> loadRoutingOptions(Context context) {
		List<RoutingOption> routingOptions = new ArrayList<>();
		TypedArray routingTypes = context.getResources().obtainTypedArray(R.array.routing_types);
		for (int i = 0; i < routingTypes.length(); i++) {
			// Skips undefined entries, for which getString returns null, because valueOf(null)
			// would throw NullPointerException.
			if (routingTypes.getString(i) == null) {
				continue;
			}
			// A string that is no RoutingType name makes valueOf throw IllegalArgumentException,
			// which this method does not catch.
			RoutingType type = RoutingType.valueOf(routingTypes.getString(i));
			// Every RoutingType has a case, so each valid entry adds exactly one option; car, bus
			// and hybrid get hasOptions true, and walk, taxi and bike get false.
			switch (type) {
				case ROUTING_TYPE_WALK:
					routingOptions.add(new RoutingOption(
							R.drawable.ic_directions_walk_white_18dp, // icon
							R.drawable.ic_directions_walk_white_24dp, // icon selected
							R.color.routing_walk, // color
							R.string.walk, // title
							R.array.walk_options_texts, //texts
							R.array.walk_options_defaults, //defaults
							type, //type
							R.bool.routing_walk_option_selection_mode_checked, //selection mode checked
							false //has options
					));
					break;
				case ROUTING_TYPE_CAR:
					routingOptions.add(new RoutingOption(
							R.drawable.ic_directions_car_white_18dp, // icon
							R.drawable.ic_directions_car_white_24dp, // icon selected
							R.color.routing_car, // color
							R.string.car, // title
							R.array.car_options_texts, //texts
							R.array.car_options_defaults, //defaults
							type, //type
							R.bool.routing_car_option_selection_mode_checked, //selection mode checked
							true //has options
					));
					break;
				case ROUTING_TYPE_TAXI:
					routingOptions.add(new RoutingOption(
							R.drawable.ic_directions_taxi_white_18dp, // icon
							R.drawable.ic_directions_taxi_white_24dp, // icon selected
							R.color.routing_taxi, // color
							R.string.taxi, // title
							R.array.taxi_options_texts, //texts
							R.array.taxi_options_defaults, //defaults
							type, //type
							R.bool.routing_taxi_option_selection_mode_checked, //selection mode checked
							false //has options
					));
					break;
				case ROUTING_TYPE_BUS:
					routingOptions.add(new RoutingOption(
							R.drawable.ic_directions_bus_white_18dp, // icon
							R.drawable.ic_directions_bus_white_24dp, // icon selected
							R.color.routing_bus, // color
							R.string.bus, // title
							R.array.bus_options_texts, //texts
							R.array.bus_options_defaults, //defaults
							type, //type
							R.bool.routing_bus_option_selection_mode_checked, //selection mode checked
							true //has options
					));
					break;
				case ROUTING_TYPE_BIKE:
					routingOptions.add(new RoutingOption(
							R.drawable.ic_directions_bike_white_18dp, // icon
							R.drawable.ic_directions_bike_white_24dp, // icon selected
							R.color.routing_bike, // color
							R.string.bike, // title
							R.array.bike_options_texts, //texts
							R.array.bike_options_defaults, //defaults
							type, //type
							R.bool.routing_bike_option_selection_mode_checked, //selection mode checked
							false //has options
					));
					break;
				case ROUTING_TYPE_HYBRID:
					routingOptions.add(new RoutingOption(
							R.drawable.ic_directions_hybrid_white_18dp, // icon
							R.drawable.ic_directions_hybrid_white_24dp, // icon selected
							R.color.routing_hybrid, // color
							R.string.hybrid, // title
							R.array.hybrid_options_texts, //texts
							R.array.hybrid_options_defaults, //defaults
							type, //type
							R.bool.routing_hybrid_option_selection_mode_checked, //selection mode checked
							true //has options
					));
					break;
			}
		}
		// Releases the TypedArray after all entries are read; it must not be used after this call.
		routingTypes.recycle();
		return routingOptions;
	}

	/**
	 * Returns null when no usable route comes out: a nonzero error code, a parser returning null
	 * or an error result, or any exception, which is only logged. For example, error 0 with
	 * ROUTING_TYPE_CAR and no offline key sends the res data object to RouteParser.parseCar.
	 */
	public static RouteDetails parseRouteResponse(Context context, JSONObject result, RoutingType selectedRoutingType) {
		RouteDetails routeDetails;
		try {
			if (result.getJSONObject("res").getInt("error") == 0) {
				switch (selectedRoutingType) {
					case ROUTING_TYPE_WALK:
						// Walking responses go through the car parser on the data object.
						routeDetails = RouteParser.parseCar(context, result.getJSONObject("res").getJSONObject("data"));
						break;
					case ROUTING_TYPE_BIKE:
						routeDetails = RouteParser.parseBicycle(context, result.getJSONObject("res").getJSONObject("data"));
						break;
					case ROUTING_TYPE_CAR:
						// Sends the whole res object, not its data, to OfflineRouteParser only
						// when res has offline set to true; a missing offline key counts as
						// online.
						if (result.getJSONObject("res").has("offline") && result.getJSONObject("res").getBoolean("offline")) {
							routeDetails = new OfflineRouteParser().parseOfflineRoute(context, result.getJSONObject("res"));
						} else {
							routeDetails = RouteParser.parseCar(context, result.getJSONObject("res").getJSONObject("data"));
						}
						break;
					case ROUTING_TYPE_TAXI:
						// Taxi gets the whole res object, while bus and hybrid read data as a JSON
						// array instead of an object.
						routeDetails = RouteParser.parseTaxi(context, result.getJSONObject("res"));
						break;
					case ROUTING_TYPE_BUS:
						routeDetails = RouteParser.parseBus(context, result.getJSONObject("res").getJSONArray("data"));
						break;
					case ROUTING_TYPE_HYBRID:
						routeDetails = RouteParser.parseHybrid(context, result.getJSONObject("res").getJSONArray("data"));
						break;
					default:
						routeDetails = null;
						break;
				}
				if (routeDetails != null && !routeDetails.isError()) {
					return routeDetails;
				}
			} else {
				try {
					// Shows the text of the first entry in the message array; if that structure is
					// missing, the stack trace is logged and no toast appears.
					Toast.makeText(context, result.getJSONObject("res").getJSONArray("message").getJSONObject(0).getString("text"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
