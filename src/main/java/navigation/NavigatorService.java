/*
 * Runs turn-by-turn car navigation as an Android foreground service. GPS fixes come in through
 * GpsListener, are converted to web Mercator and passed to processLocation. processLocation snaps
 * each fix onto the current route line or, after repeated misses, hands it to snapOrReroute.
 * Routes arrive as JSON, either in the start intent or from ApiClient, and parseRoute turns them
 * into the lines list, the speed camera queue and the distance and duration totals that the
 * progress, instruction and remaining-time code all read. currentLineIndex is the shared cursor
 * into lines; it is reset to 0 whenever a route is parsed or a reroute starts. UI updates go out
 * as "navigatorBroadcast" intents limited to this package and are mostly mirrored into dataSaver,
 * while zone polygons load in the background and are checked only once zones_are_ready is set.
 */
package navigation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.rallevia.core.MapPos;
import com.rallevia.projections.Projection;
import com.rallevia.vectorelements.Line;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import app.util.AppUtils;
import app.util.ActivityLauncher;
import app.instruction.RouteSection2;
import app.routing.RouteDetails;
import app.routing.RoutingUtils;
import app.map.geo.Screen;
import app.util2.GeoUtils;
import app.util2.NumberUtils;
import app.util2.Preferences;
import app.util2.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.Instructions;
import org.zenvevex.neshan.model.LineData;
import org.zenvevex.neshan.model.SpeedCamera;
import org.zenvevex.neshan.services.navigator.core.NavigatorNotificationClickService;
import org.zenvevex.neshan.speech.TextToSpeechService;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import api.ApiClient;

import database.DatabaseHelper;

import androidx.core.content.ContextCompat;

import app.tracking.Client;

@SuppressLint("Registered")
public class NavigatorService extends Service {
	/**
	 * One listener for the GPS provider; onCreate registers index 0 and onDestroy unregisters it.
	 */
	public GpsListener[] locationListeners = new GpsListener[] { new GpsListener("gps")};
	public LocationManager locationManager = null;
	public MapPos origin;
	public MapPos destination;
	/**
	 * currentPos is the last snapped position, or the raw one while off route, and previousPos is
	 * the one before it; processLocation derives the travel heading from previousPos.
	 */
	public MapPos currentPos, previousPos;
	public String destinationName = "";
	/**
	 * Selects the alternative within the parsed route's instruction lists; a route that comes from
	 * the server always resets it to 0.
	 */
	public int routeIndex = 0;
	/**
	 * Holds the route segments that have at least two points, in route order; currentLineIndex
	 * indexes into this list.
	 */
	public ArrayList<LineData> lines = new ArrayList<LineData>();
	/**
	 * Cameras are appended line by line in parseRoute, so the head of the queue is always the
	 * nearest one still ahead; checkSpeedCameras consumes from the head.
	 */
	public LinkedList<SpeedCamera> speedCameras = new LinkedList<SpeedCamera>();
	public int currentLineIndex = 0;
	/**
	 * Line offset at which the last sendCounted report went out; updateProgress compares new
	 * progress against it using distanceThreshold.
	 */
	public double lastAnnouncedDistance;
	public float tangentDegree;
	public double totalDistance;      // total meters
	public int totalDuration;     // total seconds
	public double passedDistance;     // meters passed in finished lines
	public int passedDuration;    // seconds passed in finished lines
	/**
	 * Counts consecutive fixes that could not be snapped; processLocation tolerates a few of them
	 * before trying snapOrReroute.
	 */
	public int offRouteCounter = 0;
	public GeometryFactory geometryFactory = new GeometryFactory();
	/**
	 * Wall-clock milliseconds of the last reroute that isRerouteThrottled allowed.
	 */
	public long lastRerouteTime = 0;
	public long lastUpdateTime = System.currentTimeMillis();
	public int distanceThreshold = 100; // Progress along the line needed before the next position report
	public float currentSpeed;
	public int smoothedSpeed;    // km/h, averaged with the previous value
	public int lastSentLineIndex = -1;  // keeps which line index last counted event was sent to or -1
	public NavigatorDataSaverHandler dataSaver;
	// Predefined zones
	public List<String> Zon_Zones;
	public List<String> Zon_Id;
	/**
	 * Per-zone flag that is set once the entry warning has been spoken and cleared when the
	 * position is outside the zone, so each visit is announced at most once.
	 */
	public List<Boolean> pass;
	/**
	 * Bounding boxes of the polygons, used as a cheap rejection test before the exact polygon
	 * containment test.
	 */
	public List<Envelope> environment_cell;
	public List<Polygon> polygons;
	public boolean zones_are_ready = false;
	public boolean	navigationInProgress = false;		// Whether the start status has been reported
	/**
	 * The same id is used for notify, startForeground and cancel, so all three refer to one
	 * notification.
	 */
	public int notificationId = 8585;

	public class GpsListener implements LocationListener {
		public Location lastLocation;
		public GpsListener(String provider) {
			lastLocation = new Location(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			// set copies the fields into the Location created in the constructor, so lastLocation
			// stays the same object.
			lastLocation.set(location);
			// Route lines are in web Mercator, so the WGS84 longitude/latitude is projected before
			// any comparison.
			MapPos loc = MapView.webMercatorProjection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
			if (loc != null)
				try {
					// Before any route is parsed lines is empty, so lines.get inside
					// processLocation throws; the catch then calls snapOrReroute with tolerance 0,
					// which matches no line and requests a route, subject to the 5 second
					// throttle.
					processLocation(location, loc);
				} catch(Exception ex) {
					ex.printStackTrace();
					snapOrReroute(loc, 0, -1);	// Act like being off route to force a route refresh
				}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Loads zone polygons from the database and stores them in the zone lists
	 */
	public class ZoneLoader extends AsyncTask<Void, Polygon, Void> {

		/**
		 * Table names to query; onStartCommand also stores the same array as the zone ids.
		 */
		public String[] zoneTableNames;

		public ZoneLoader(String[] tableName) {
			this.zoneTableNames = tableName;
		}

		@Override
		public Void doInBackground(Void... params) {

			// Each table is queried in turn, and an SQL error for one table is only logged so the
			// remaining tables still load.
			for (String tableName : zoneTableNames) {
				try {
					// publishProgress hands the polygon to onProgressUpdate on the main thread,
					// which is where the shared lists are changed.
					publishProgress(queryZonePolygon(tableName));
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Returns the first row for the table whose geometry is a Polygon; rows with other
		 * geometry types are skipped, and null comes back when none match.
		 */
		public final Polygon queryZonePolygon(String tableName) throws SQLException {
			Connection cnDb = DatabaseHelper.getConnection(getBaseContext());
			Connection connection = SFSUtilities.wrapConnection(cnDb);
			// The column name table is an SQL keyword, so it is quoted with backticks.
			PreparedStatement preparedStatement = connection.prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
			preparedStatement.setString(1, tableName);
			// Unwrapping to SpatialResultSet gives access to getGeometry, which returns the JTS
			// geometry of the GEOMETRY column.
			SpatialResultSet spatials = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
			while(spatials.next()) {
				Geometry zonePolygons = spatials.getGeometry("GEOMETRY");
				if(zonePolygons instanceof Polygon)
					return (Polygon) zonePolygons;
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Polygon... polygon) {
			// A null result adds nothing, so that table contributes no entry to polygons, pass or
			// environment_cell.
			if(polygon[0] != null) {
				Polygon zonePolygon = polygon[0];
				polygons.add(zonePolygon);
				pass.add(false);
				environment_cell.add(zonePolygon.getEnvelopeInternal());
			}
		}
		@Override
		public void onPostExecute(Void result) {
			// Runs after every table has been processed; until then checkZones does nothing.
			zones_are_ready = true;
		}

	}

	/**
	 * Offset along the current line at the last updateProgress; broadcastRouteInfo subtracts it
	 * when computing the remaining distance.
	 */
	public double lineProgress;

	/**
	 * Keeps the current and the previous position
	 * @param point new current position
	 */
	public void updatePositionHistory(MapPos point) {
		previousPos = currentPos;
		currentPos = point;
	}

	/**
	 * rid, opts_rid and defs_rid are parallel resource arrays holding the request keys, the option
	 * texts (turned into preference keys) and the default booleans. Each key is put into params as
	 * "1" or "0", read from the "ROUTING" shared preferences with the array default as fallback;
	 * for example, an unset preference whose default is true yields "1".
	 */
	public final void loadRoutingOptions(int rid, int opts_rid, int defs_rid, Map<String, String> params) {
		String[] opts = getResources().getStringArray(rid);
		String[] optsTexts = getResources().getStringArray(opts_rid);
		TypedArray optsDefaults = getResources().obtainTypedArray(defs_rid);
		for(int i = 0; i < opts.length; i++) {
			String[] avoidSettingPair = new String[2];
			avoidSettingPair[0] = opts[i];
			avoidSettingPair[1] = StringUtils.toPrefKey(optsTexts[i]);
			boolean opt = getSharedPreferences("ROUTING", 0).getBoolean(avoidSettingPair[1], optsDefaults.getBoolean(i, false));
			params.put(avoidSettingPair[0], opt ? "1" : "0");
		}
		// A TypedArray must be recycled after use.
		optsDefaults.recycle();
	}

	/**
	 * Posts an ongoing notification whose tap sends action "open" and whose button sends action
	 * "stop", both to NavigatorNotificationClickService, and then promotes the service to the
	 * foreground under the same id.
	 */
	public final void startForegroundNotification()
	{

		NotificationManagerCompat mNotificationHelper=NotificationManagerCompat.from(this);
		// Removes any earlier notification with this id before it is posted again.
		mNotificationHelper.cancel(notificationId);
		int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_navigation_white_24dp : R.mipmap.ic_launcher;
		/* A foreground service needs a notification */

		String channelId = createNotificationChannel();
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelId)
				.setContentTitle("مسیریاب سخنگوی مشهد")
				.setOngoing(true)
				.setAutoCancel(true)
				.setShowWhen(false)
				.setSmallIcon(icon);

		Intent notificationIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
		notificationIntent.setAction("open");
		// Both PendingIntents share request code 0 and the same component, but their actions
		// differ; intents with different actions are matched as distinct, so "stop" does not
		// overwrite "open".
		PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 0, notificationIntent, ActivityLauncher.UPDATE_CURRENT_FLAG);
		notification.setContentIntent(pendingIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification.setPriority(0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notificationIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
			notificationIntent.setAction("stop");
			notification.addAction(R.drawable.ic_cancel_white_24dp, "توقف مسیریابی", PendingIntent.getService(getBaseContext(), 0, notificationIntent, ActivityLauncher.UPDATE_CURRENT_FLAG));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    notification.setCategory("service");
			notification.setLocalOnly(true);
		}
		Notification localNotification = notification.build();

		mNotificationHelper.notify(notificationId, localNotification);
		// startForeground keeps the service in the foreground while navigation runs; it needs the
		// notification built above.
		startForeground(notificationId, localNotification);
	}

	/**
	 * Channels exist only from API 26, so the channel is created only there; the id is returned on
	 * every version because the Builder needs it. Registering the same id again does not create a
	 * second channel.
	 */
	public final String createNotificationChannel() {
		String channelId = "org.zenvevex.neshan.navigator.notify";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					channelId,
					"مسیریاب سخنگو",
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setDescription("سرویس مسیریاب سخنگو را کنترل می\u200Cکند");
			channel.enableLights(false);
			channel.enableVibration(false);

			NotificationManager manager =
					getSystemService(NotificationManager.class);
			if (manager != null) {
				manager.createNotificationChannel(channel);
			}
		}
		return channelId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundNotification();
		if(locationManager == null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Without location permission this throws a SecurityException, which is only logged;
			// the service keeps running but receives no fixes.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1500, 3, locationListeners[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dataSaver = new NavigatorDataSaverHandler(this);
		Zon_Zones = new ArrayList<>();
		Zon_Id = new ArrayList<>();
		pass = new ArrayList<>();
		polygons = new ArrayList<>();
		environment_cell = new ArrayList<>();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Intent b = new Intent("navigatorBroadcast");
		b.putExtra("action", "stopNavigator");
		sendNavigatorBroadcast(b);
		if (locationManager != null)
		{
			try
            {
                // The double negation means removeUpdates runs when at least one of fine or coarse
                // location is granted.
                if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                {
                    locationManager.removeUpdates(locationListeners[0]);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		NotificationManagerCompat.from(this).cancel(notificationId);
		dataSaver.clean();
	}
	
	public final void stopNavigation() {
		stopSelf();
	}
	
	@Override
	public int onStartCommand(Intent data, int flags, int startId) {
		super.onStartCommand(data, flags, startId);
		// Parse arguments, request route
		do {
			// A sticky restart can deliver a null intent; break leaves the do/while(false) and
			// returns START_STICKY without touching any state.
			if (data == null)
				break;
			try {
				if (data.hasExtra("toX") && data.hasExtra("toY"))
					destination = new MapPos(data.getExtras().getDouble("toX"), data.getExtras().getDouble("toY"));
				// dataSaver receives destination whether or not the extras just set it.
				dataSaver.setDsc(destination);
				if (data.hasExtra("to"))
					destinationName = data.getExtras().getString("to");
				dataSaver.setDscTitle(destinationName);
				if (data.hasExtra("index"))
					routeIndex = data.getExtras().getInt("index");
				if (data.hasExtra("fromX") && data.hasExtra("fromY") && !(data.hasExtra("route") && StringUtils.isNotEmpty(data.getExtras().getString("route")))) {
					origin = new MapPos(data.getExtras().getDouble("fromX"), data.getExtras().getDouble("fromY"));
					dataSaver.setSrc(origin);
				}

				if (data.hasExtra("route") && StringUtils.isNotEmpty(data.getExtras().getString("route"))) {
					try {
						String strRoute = data.getExtras().getString("route");
						JSONObject route = new JSONObject(strRoute);
						parseRoute(route, false);
					} catch (Exception e) {
						e.printStackTrace();
						// requestRoute stops the service when origin or destination is still null.
						requestRoute(origin, destination, -1);
					}
				} else {
					requestRoute(origin, destination, -1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// "zone" holds the table names that also serve as zone ids, and "zoneName" holds the
			// spoken names, index-aligned.
			Bundle extras = data.getExtras();
			new ZoneLoader(extras.getStringArray("zone")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			Collections.addAll(Zon_Zones, extras.getStringArray("zoneName"));
			Collections.addAll(Zon_Id, extras.getStringArray("zone"));
		} while(false);
		// START_STICKY asks the system to recreate the service after it is killed, which is why a
		// null intent is handled above.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Maps any angle into (-180, 180]. For example, 270 stays 270 through the loops and becomes
	 * -90, -30 becomes 330 and then -30 again, and 360 becomes 0.
	 */
	public final float normalizeDegree(float degree) {
		if(degree > 0) {
			while(degree > 360) {
				degree -= 360;
			}
		} else {
			while (degree < 0) {
				degree += 360;
			}
		}
		if (degree <= 180) {
			return degree;
		} else return degree - 360;
	}

	/**
	 * Replaces lines and speed cameras with those of alternative routeIndex, and adds each line's
	 * length and duration onto the running totals. The totals and currentLineIndex are reset first. A route from
	 * the server also resets routeIndex to 0, is persisted, and is broadcast as a reroute. An
	 * empty or unparsable route triggers a reroute from origin instead.
	 */
	public final void parseRoute(JSONObject routeJsonObject, boolean fromServer) {
		// The JSON is parsed as a car route.
		RouteDetails route = RoutingUtils.parseRouteResponse(this, routeJsonObject, RoutingUtils.RoutingType.ROUTING_TYPE_CAR);
		if (route != null && route.getRouteInstructions() != null && route.getRouteInstructions().size() > 0) {
			lines.clear();
			speedCameras.clear();
			// The totals start at zero because the loop below adds each kept line onto them.
			totalDistance = 0; passedDistance = 0; passedDuration = 0; totalDuration = 0;
			currentLineIndex = 0;
			List<List<RouteSection2>> instructions = route.getRouteInstructions();
			if (fromServer) {
				// A server response is read from its first alternative, then stored and broadcast
				// as a reroute.
				routeIndex = 0;
				dataSaver.setIndex(routeIndex);
				dataSaver.setRoute(routeJsonObject.toString());
				dataSaver.setTime(Calendar.getInstance().getTimeInMillis());
				Intent routeBroadcast = new Intent("navigatorBroadcast");
				routeBroadcast.putExtra("action", "reroute");
				routeBroadcast.putExtra("route", routeJsonObject.toString());
				sendNavigatorBroadcast(routeBroadcast);
			}
			// Sections without a secondary line or with at most one point are skipped, so a
			// LineData's section index i can differ from its position in lines. When no usable
			// instructions come back, the else branch below calls snapOrReroute with tolerance 0,
			// which always requests a new route.
			for (int i = 0; i < instructions.get(routeIndex).size(); i++) {
				RouteSection2 section = instructions.get(routeIndex).get(i);
				if (section.getSecondaryLine() != null) {
					Line secondaryLine = section.getSecondaryLine();
					if (secondaryLine.getPoses().size() <= 1)
						continue;
					LineData line = new LineData(i, secondaryLine, route.getRouteInstructions().get(routeIndex), destinationName);
					for (Instructions instruction : line.getInstructionsQueue())
						TextToSpeechService.requestCache(this, instruction.getMessage());	// Cache data
					try {
						line.sortSpeedCameraByDistance();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					for (MapPos speedCameraPos : line.getSpeedCamera())
						speedCameras.add(new SpeedCamera(lines.size(), speedCameraPos, null));
					lines.add(line);
					// getLength is measured in the line string's projected units.
					totalDistance += line.getLineString().getLength();
					int travelDuration = estimateTravelTime(line);
					// The larger of the time-of-day estimate and the line's own duration is kept;
					// for example, an estimate of 90 s against 60 s keeps 90.
					line.setLineTravelDuration((travelDuration > line.getLineTravelDuration()) ? travelDuration : line.getLineTravelDuration());
					totalDuration += line.getLineTravelDuration();
				}
			}

			if (lines != null && lines.size() > 0) {
				LineData line = lines.get(0);
				if (line != null) {
					dataSaver.setPos(line.getFirstPoint());
					dataSaver.setMarkerDegree(line.getLineFirstDegree());
					tangentDegree = line.getLineFirstDegree();
					// The icon shows the maneuver at the start of the next line, or the end icon
					// when the route has only one line.
					updateIcon(currentLineIndex + 1 < lines.size() ? lines.get(currentLineIndex + 1).getIconResId() : R.drawable.ic_end_new);
					offRouteCounter = 0;
					if (line.getInstructionsQueue() != null) {
						broadcastRouteInfo(line, line.getLineDistance());
						if (line.getLineString().getLength() > 150) {
							// Passing the full length as the remaining distance drops instructions
							// that lie beyond the line and speaks one that falls within 30 of its
							// start.
							announceInstruction(line.getLineString().getLength(), line);
						}
					}
				}
			}
		} else snapOrReroute(origin, 0, -1);
	}

	/**
	 * Each optional group alone can match, so every listed character is removed: the Arabic vowel
	 * marks U+064B to U+0652 except U+0651, plus '~'. The all-optional pattern also matches empty
	 * strings, which replacing with "" leaves unchanged.
	 */
	public final String stripDiacritics(String message) {
		return message.replaceAll("(\u064E)?(\u064B)?(\u064F)?(\u064C)?(\u0650)?(\u064D)?(\u007E)?(\u0652)?", "");
	}
	
	/**
	 * The icon is saved to dataSaver as well as broadcast, so the navigator screen can restore it.
	 */
	public final void updateIcon(int icon) {
		Intent b = new Intent("navigatorBroadcast");
		b.putExtra("action", "setIcon");
		b.putExtra("resId", icon);
		dataSaver.setIcon(icon);
		sendNavigatorBroadcast(b);
	}
	
	/**
	 * The passed flag keeps a line from being added to passedDistance and passedDuration twice.
	 */
	public final void markLinePassed(LineData line) {
		if (line.isLinePassed())
			return;
		line.setLinePassed(true);
		passedDistance += line.getLineString().getLength();
		passedDuration += line.getLineTravelDuration();
	}
	
	public final void broadcastSpeed(int speed) {
		Intent b3 = new Intent("navigatorBroadcast");
		b3.putExtra("action", "setSpeed");
		b3.putExtra("speed", speed);
		sendNavigatorBroadcast(b3);
	}
	
	/**
	 * Sends, in order, the line's speed limit, the remaining route distance in km, the rounded
	 * distance to the next maneuver, the current and next street names, and the remaining time.
	 */
	public final void broadcastRouteInfo(LineData line, double distanceToNextManeuver) {
		// Broadcast route information
		{
			Intent b = new Intent("navigatorBroadcast");
			b.putExtra("action", "maxSpeed");
			b.putExtra("speed", line.getWayType().getSpeed());
			sendNavigatorBroadcast(b);
		}
		{
			Intent b = new Intent("navigatorBroadcast");
			b.putExtra("action", "remainingDistance");
			// For example, total 12500, passed 3000 and lineProgress 450 give 9050 / 1000 = 9.05
			// before rounding to one decimal.
			double remainingDistance = NumberUtils.roundTo((totalDistance - (passedDistance + lineProgress)) / 1000.0, 1);
			// Writing the test as !(x >= 0) also catches NaN, so both NaN and negative values
			// become 0.
			if (!(remainingDistance >= 0))
				remainingDistance = 0;
			b.putExtra("distance", remainingDistance);
			sendNavigatorBroadcast(b);
		}
		{
			Intent b = new Intent("navigatorBroadcast");
			b.putExtra("action", "distance");
			b.putExtra("distance", roundDistance(distanceToNextManeuver));
			sendNavigatorBroadcast(b);
		}
		{
			Intent b2 = new Intent("navigatorBroadcast");
			b2.putExtra("action", "location");
			b2.putExtra("location", line.getLineName());
			sendNavigatorBroadcast(b2);
		}
		{
			broadcastRemainingTime(line);
		}
		dataSaver.setCurrentLineNumber(currentLineIndex);
		{
			Intent b2 = new Intent("navigatorBroadcast");
			b2.putExtra("action", "nextLocation");
			// On the last line a fixed destination label is sent instead of a street name.
			String nextLine = (currentLineIndex + 1 < lines.size()) ? findNextLineName() : "مقصد";
			b2.putExtra("location", nextLine);
			dataSaver.setNextLocation(nextLine);
			sendNavigatorBroadcast(b2);
		}
	}
	
	/**
	 * Truncates rather than rounds. Values below 50 give 0, 50 to 99 go to tens (73 gives 70), 100
	 * to 9999 go to hundreds (1480 gives 1400), and larger values go to thousands (12600 gives
	 * 12000).
	 */
	public final int roundDistance(double distance) {
		if (distance < 50)
			return 0;
		else if (distance < 100)
			return ((int)(distance / 10)) * 10;
		else if (distance < 1000)
			return ((int)(distance / 100)) * 100;
		else if (distance < 10000)
			return ((int)(distance / 100)) * 100;
		return ((int)(distance / 1000)) * 1000;
	}
	
	public final void broadcastMessage(String message) {
		// Broadcast instruction
		{
			Intent b2 = new Intent("navigatorBroadcast");
			b2.putExtra("action", "showMessage");
			b2.putExtra("message", message);
			b2.putExtra("duration", 200);
			// The delay grows by 100 per character, so a 20-character message gets 2000, while
			// duration stays fixed at 200.
			b2.putExtra("delay", message.length() * 100);
			sendNavigatorBroadcast(b2);
		}
	}
	
	public final void showProgress() {
		Intent b = new Intent("navigatorBroadcast");
		b.putExtra("action", "showProgress");
		sendNavigatorBroadcast(b);
	}

	public final void hideProgress() {
		Intent b3 = new Intent("navigatorBroadcast");
		b3.putExtra("action", "hideProgress");
		sendNavigatorBroadcast(b3);
	}

	private void sendNavigatorBroadcast(Intent intent) {
		// setPackage limits the broadcast to receivers inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	/**
	 * Length index of the last snapped position along the current line, written by
	 * updateLineOffset and read by broadcastRemainingTime.
	 */
	public double lineOffset;
	/**
	 * lineDistance is the distance left to the end of the line. Instructions more than 30 farther
	 * than that are dropped as already passed, and the head is spoken once it is within 30. For
	 * example, with lineDistance 200 a head at 500 is dropped, and the next one at 215 differs by
	 * 15, so it is shown, spoken and removed, while one at 100 waits.
	 */
	public final void announceInstruction(double lineDistance, LineData line) {
		Instructions instruction = line.getInstructionsQueue().peek();
		if (instruction == null)
			return;
		while (lineDistance + 30 < instruction.getDistance()) {
			line.getInstructionsQueue().remove(instruction);
			instruction = line.getInstructionsQueue().peek();
			if (instruction == null)
				return;
		}

		if(Math.abs(lineDistance - instruction.getDistance()) < 30) {
			// Broadcast instruction
			{
				// The screen gets the text without vowel marks, while speech uses the original
				// message.
				broadcastMessage(stripDiacritics(instruction.getMessage()));
				if(dataSaver.isActiveSound()) {
					TextToSpeechService.readImmediately(getBaseContext(), instruction.getMessage());
				}
			}
			// Remove instruction from queue
			line.getInstructionsQueue().remove(instruction);
		}
	}

	/**
	 * Stores the current time under the key; isCooldownElapsed compares against this timestamp.
	 */
	public final void markSpoken(String value) {
		Preferences.getInstance(getBaseContext()).setTimestamp(Screen.Navigator, value, Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * For example, lineOffset 300 on a 600-long line of 60 s estimates 30 s spent; with
	 * totalDuration 900 and passedDuration 200 this leaves 670 s.
	 */
	public final void broadcastRemainingTime(LineData line) {
		long currentTime = System.currentTimeMillis();
		// Time spent on the current line is estimated from the offset along it
		long estimatedPassedTime = (long) ((lineOffset * line.getLineTravelDuration()) / line.getLineDistance());
		// Finished lines are counted by their full duration
		long remainingTime = totalDuration - (passedDuration + estimatedPassedTime);
		Intent b = new Intent("navigatorBroadcast");
		b.putExtra("action", "remainingTime");
		b.putExtra("time", (remainingTime >= 0) ? remainingTime : 0);
		sendNavigatorBroadcast(b);
	}
	
	/**
	 * Converts m/s to km/h and averages the result with the previous value using integer division;
	 * 10 m/s gives 36, and a previous value of 40 makes it 38. currentSpeed keeps the raw m/s
	 * value.
	 */
	public final void updateSmoothedSpeed(Location loc) {
		int speed = (int)(loc.getSpeed() * 3600.0f / 1000);
		currentSpeed = loc.getSpeed();
		smoothedSpeed = (smoothedSpeed + speed) / 2;
	}


	/**
	 * The count is subtracted as Calendar.SECOND, so with 30 the result is true when the stored
	 * time is more than 30 seconds old. A key that was never stored reads 0 and returns true.
	 */
	public final boolean isCooldownElapsed(final String id, final int minutes) {
		final Calendar currentCal = Calendar.getInstance();
		final long time = Preferences.getInstance(getBaseContext()).getTimestamp(Screen.Navigator, id, 0);
		currentCal.add(Calendar.SECOND, (minutes * -1));
		return (time < currentCal.getTimeInMillis());
	}


	/**
	 * Scans the lines that are not yet passed, in order, and switches to the first one within
	 * distanceTolerance whose heading fits; in that case it returns false. A negative bearing
	 * skips the heading test, and tolerance 0 matches nothing. Otherwise it returns true, both
	 * when it starts a reroute and when the reroute is throttled.
	 */
	public final boolean snapOrReroute(MapPos loc, double distanceTolerance, float bearing) {
		if (loc == null)
			return false;
		Point locPoint = geometryFactory.createPoint(new Coordinate(loc.getX(), loc.getY()));
		boolean shouldReroute = true;
		for (LineData line : lines) {
			if (line.isLinePassed())
				continue;
			DistanceOp dist = new DistanceOp(locPoint, line.getLineString());
			if (dist.distance() < distanceTolerance) {
				if (bearing < 0){
					switchToLine(line);
					shouldReroute = false;
					break;
				}
				// nearestPoints()[0] lies on the first geometry, locPoint, so the tangent is
				// looked up at the fix itself.
				Coordinate closedPoint = dist.nearestPoints()[0];
				float angleDifference = GeoUtils.angleDifference(bearing, line.getTangentDegree(new MapPos(closedPoint.x, closedPoint.y)));
				// A line is accepted only when angleDifference is at most 130 degrees. A line with a
				// larger angle difference is treated as the wrong way and not selected here.
				if (angleDifference <= 130) {
					switchToLine(line);
					shouldReroute = false;
					break;
				}
			}
		}
		if (shouldReroute) {
			// Report the reroute and request a new route
			if (isRerouteThrottled())
				return true;
			// Progress and totals are cleared before the request; they stay at zero until
			// parseRoute fills them from the response.
			currentLineIndex = 0;
			dataSaver.setCurrentLineNumber(currentLineIndex);
			totalDistance = 0; passedDistance = 0; passedDuration = 0; totalDuration = 0;
			routeIndex = 0;
			// Status 1 marks a reroute, with the Mercator coordinates truncated to int;
			// processLocation sends 0 at start and updateProgress sends 2 on arrival.
			Client.sendStatus(this, (byte) 1, (int) loc.getX(), (int) loc.getY(), (short) smoothedSpeed);
			requestRoute(loc, destination, bearing);
			return true;
		}
		return false;
	}
	
	/**
	 * Ties count as closer to the next line. The caller must make sure that currentLineIndex + 1
	 * is a valid index.
	 */
	public final boolean isCloserToNextLine(MapPos loc) {
		Point locPoint = geometryFactory.createPoint(new Coordinate(loc.getX(), loc.getY()));
		LineData currentLine = lines.get(currentLineIndex);
		LineData nextLine = lines.get(currentLineIndex + 1);
		DistanceOp dist = new DistanceOp(locPoint, currentLine.getLineString());
		DistanceOp distNext = new DistanceOp(locPoint, nextLine.getLineString());
		if (dist.distance() >= distNext.distance())
			return true;
		return false;
	}
	
	/**
	 * The timestamp is updated only when a reroute is allowed; a call at 0 s passes, one at 3 s is
	 * throttled, and one at 6 s passes again.
	 */
	public final boolean isRerouteThrottled() {
		if (System.currentTimeMillis() - lastRerouteTime < 5000)	// At most one reroute per 5 seconds
			return true;
		lastRerouteTime = System.currentTimeMillis();
		return false;
	}
	
	/**
	 * Without a start and end point there is nothing to route, so navigation stops.
	 */
	public final void requestRoute(MapPos src, MapPos dst, float bearing) {
		if (src == null || dst == null) {
			stopNavigation();
			return;
		}
		// Show rerouting state
		{
			Intent b = new Intent("navigatorBroadcast");
			b.putExtra("action", "location");
			b.putExtra("location", "مسیریابی مجدد.");
			sendNavigatorBroadcast(b);
			// When sound is on and the cooldown has passed, markSpoken restamps TalkReroute so
			// that its cooldown starts again.
			if (dataSaver.isActiveSound() && isCooldownElapsed("TalkReroute", 10)) {
				markSpoken("TalkReroute");
			}
		}
		showProgress();
		// Start route request
		ApiClient.fetchRoute(buildRouteParams(src, dst, bearing),
				this::onRerouteResponse,
				this::onRerouteError);
	}

	/**
	 * Only the progress indicator is cleared; a reroute started by snapOrReroute leaves the totals
	 * at zero until a later request succeeds.
	 */
	private void onRerouteError(Exception exception) {
		hideProgress();
	}

	/**
	 * fromServer true makes parseRoute reset routeIndex, persist the route and broadcast it as a
	 * reroute.
	 */
	private void onRerouteResponse(JSONObject response) {
		hideProgress();
		parseRoute(response, true);
	}

	/**
	 * The currentPos parameter is the snapped position and hides the field of the same name.
	 * Cameras on earlier lines are dropped first. For a camera on a later line, the distance is
	 * the full lengths of the lines in between, plus the distance left on this line, plus the
	 * distance from that line's start to the camera. A camera within 30 of 300 is announced once
	 * and then removed.
	 */
	public final void checkSpeedCameras(MapPos currentPos, LineData line, double distance) {
		if (speedCameras.size() == 0)
			return;
		SpeedCamera closestCamera = speedCameras.peek();
		double distanceToCamera = 0;
		// A camera whose lineNumber is below the current line is already behind.
		while (currentLineIndex > closestCamera.lineNumber) {
			speedCameras.remove(closestCamera);
			closestCamera = speedCameras.peek();
			if (closestCamera == null) {
				return;
			}
		}
		if(currentLineIndex < closestCamera.lineNumber) {
			for(int i = currentLineIndex + 1; i < closestCamera.lineNumber; i++)
				distanceToCamera += lines.get(i).getLineString().getLength();
			distanceToCamera += distance + GeoUtils.haversineDistance(lines.get(closestCamera.lineNumber).getFirstPoint(), closestCamera.cameraPos);
		} else if (currentLineIndex == closestCamera.lineNumber) {
			distanceToCamera = GeoUtils.haversineDistance(line.getLastPoint(), closestCamera.cameraPos);
			// A camera that lies farther from the line's end than the driver does has already been
			// passed, so it is dropped.
			while (distance < distanceToCamera) {
				speedCameras.remove(closestCamera);
				closestCamera = speedCameras.peek();
				if (closestCamera != null)
					distanceToCamera = GeoUtils.haversineDistance(line.getLastPoint(), closestCamera.cameraPos);
				else
					return;
			}
			distanceToCamera = GeoUtils.haversineDistance(closestCamera.cameraPos, currentPos);
		}

		// For example, 310 is announced because it differs from 300 by 10, while 340 is not.
		if(Math.abs(distanceToCamera - 300) < 30) {
			// Broadcast instruction
			{
				Intent b2 = new Intent("navigatorBroadcast");
				b2.putExtra("action", "showSpeedCameraIcon");
				sendNavigatorBroadcast(b2);
			}
			{
				String reportCamera = "به دوربین کنترل سرعت نزدیک می شوید.";
				broadcastMessage(stripDiacritics(reportCamera));
				if(dataSaver.isActiveSound()) {
					TextToSpeechService.readImmediately(getBaseContext(), reportCamera);
				}
			}
			// Remove SpeedCamera from list
			speedCameras.remove(closestCamera);
		}


	}
	
	/**
	 * The envelope test rejects distant zones cheaply before the exact polygon test. Entry is
	 * spoken only with sound on, after the zone id's cooldown (30 as seconds) has passed, and
	 * while pass is still false. pass is never set while sound is off, so a zone can still be
	 * announced if sound is turned on while inside it.
	 */
	public final void checkZones(MapPos pos) {
		if(zones_are_ready) {
			// The equal-size check keeps polygons and environment_cell index-aligned before they
			// are read by the same i.
			if(polygons != null && environment_cell != null && polygons.size() == environment_cell.size()) {
				GeometryFactory gF = new GeometryFactory();
				for (int i = 0; i < polygons.size(); i++) {
					Coordinate coordinate = new Coordinate(pos.getX(), pos.getY());

					if (environment_cell.get(i).contains(coordinate)) {
						if (polygons.get(i).contains(gF.createPoint(coordinate))) {

							String warning = "وارد محدوده " + Zon_Zones.get(i) + " ش\u064Cدید.";
							if (dataSaver.isActiveSound()) {
								final String titta = Zon_Id.get(i);
								if (isCooldownElapsed(titta, 30) && !pass.get(i)) {
									pass.set(i, true);
									markSpoken(titta);
									TextToSpeechService.readImmediately(getBaseContext(), warning);
								}
							}
						} else {
							pass.set(i, false);
						}
					} else {
						pass.set(i, false);
					}
				}

			}
		}
	}
	
	public final void processLocation(Location location,MapPos loc) {
		// Indicate navigation started
		if (!navigationInProgress) {
			navigationInProgress = true;
			// Status 0 is sent only once per service instance, with the first fix.
			Client.sendStatus(this, (byte) 0, (int) loc.getX(), (int) loc.getY(), (short) smoothedSpeed);
		}
		// Lower the report threshold when no report was sent for 10 seconds
		if (System.currentTimeMillis() - lastUpdateTime > 10000) {
			// Halving stops once the value is below 50, so the threshold goes 100, 50, 25; after
			// each report updateProgress doubles it back toward 100.
			if (distanceThreshold >= 50)
				distanceThreshold /= 2;
			lastUpdateTime = System.currentTimeMillis();
		}
		// If the device is moving
		if (location.hasSpeed() && location.getSpeed() != 0.0f) {
			updateSmoothedSpeed(location);
			{
				int speed = smoothedSpeed;
				if (speed < 8)	// Show very low speeds as standing still
					speed = 0;
				broadcastSpeed(speed);
			}
			// For example, an accuracy of 12 gives a tolerance of 32.
			double distanceTolerance = 20 + location.getAccuracy();
			// Snap to line
			MapPos snapped = null;
			float angleDifference = 0;
			{
				LineData currentLine = lines.get(currentLineIndex);
				GeoUtils.ValueHolder<Double> distance_holder = new GeoUtils.ValueHolder<Double>(Double.MAX_VALUE);
				// distance_holder starts at Double.MAX_VALUE and is passed to snapToLine; the
				// off-route check below reads it.
				snapped = GeoUtils.snapToLine(loc, currentLine.getLineString(), distanceTolerance, distance_holder);
				if (snapped != null) {
					tangentDegree = lines.get(currentLineIndex).getTangentDegree(snapped);
					// The heading from previousPos to the snapped point is compared with the
					// line's tangent there.
					angleDifference = GeoUtils.angleDifference(GeoUtils.normalizeAngle(GeoUtils.getBearing(previousPos, snapped)), tangentDegree);
				}
				// The fix counts as off route when it could not be snapped, or when the heading
				// differs from the line by more than 130 degrees.
				if (snapped == null || angleDifference > 130) {
					float bearing = GeoUtils.normalizeAngle(GeoUtils.getBearing(previousPos, loc));
					// The raw position is recorded so that the next heading is measured from it.
					updatePositionHistory(loc);
					// Because of the post-increment, counter values 0 to 3 return early. The fifth
					// consecutive miss, or any miss where the holder reads 100 or more, goes on to
					// snapOrReroute.
					if (offRouteCounter++ < 4 && distance_holder.getValue() < 100)	// Give it 4 tries
						return;
					if (snapOrReroute(loc, distanceTolerance, bearing)) {
						return;
					} else {
						// A false result means switchToLine may have changed currentLineIndex, so
						// the fix is snapped again onto that line.
						snapped = GeoUtils.snapToLine(loc, lines.get(currentLineIndex).getLineString(), distanceTolerance, null);
						if (snapped == null)
							return;
					}
				}
			}
			// On route
			offRouteCounter = 0;
			updatePositionHistory(snapped);
			broadcastMapStatus();
			try {
				updateProgress((int) location.getAccuracy(), snapped, loc);
			} catch (Exception e) {
				e.printStackTrace();
				// Recovery procedure, do it like we're off route and try rerouting.
				snapOrReroute(loc, distanceTolerance, -1);
			}
		} else {
			broadcastRemainingTime(lines.get(currentLineIndex));
			broadcastSpeed(0);
		}
	}

	/**
	 * Updates traveled distance, checks the next route line or reaching the destination
	 * and reports the position.
	 */
	public final void updateProgress(int accuracy, MapPos snapped, MapPos loc) {
		LineData currentLine = lines.get(currentLineIndex);
		// Distance from the snapped point to the end of the current line; the camera check,
		// instruction timing and line switching all use this value.
		double distance = GeoUtils.haversineDistance(currentLine.getLastPoint(), snapped);
		//check speedCameras
		checkSpeedCameras(snapped, currentLine, distance);
		// Call the instructions processor
		announceInstruction(distance, currentLine);
		// Within 100 of the line's end the code checks for arrival or for moving to the next line;
		// farther away it shows the next maneuver's icon.
		if (distance <= 100) {
			// Upcoming instruction
			if (currentLineIndex == lines.size() - 1 && distance < 35) {
				// Destination reached
				Client.sendStatus(this, (byte) 2, (int) loc.getX(), (int) loc.getY(), (short) smoothedSpeed);
				stopNavigation();
				return;
			}
			if (currentLineIndex < lines.size() - 1)
				if (isCloserToNextLine(loc)) {
					// Move to next line
					markLinePassed(currentLine);
					// The local currentLine still refers to the old line, so this call's
					// broadcastRouteInfo uses it; the next fix uses the new line.
					++currentLineIndex;
				}
		} else {
			int icon = currentLineIndex + 1 < lines.size() ? lines.get(currentLineIndex + 1).getIconResId() : R.drawable.ic_end_new;
			updateIcon(icon);
		}
		// Check whether a position report is due
		double distance_towards_next_point = 0;	// in meters
		if (snapped != null) {
			distance_towards_next_point = updateLineOffset(lines.get(currentLineIndex), snapped);
			// A report goes out when the line changed or the offset grew by at least
			// distanceThreshold. For example, with a threshold of 100, a last offset of 250 and a
			// new offset of 360, the gain is 110, so a report is sent.
			if(currentLineIndex != lastSentLineIndex
					|| (distance_towards_next_point - lastAnnouncedDistance) >= distanceThreshold)
			{

				// currentSpeed is the raw m/s value, unlike the km/h smoothedSpeed sent with
				// sendStatus.
				Client.sendCounted(this, (int)snapped.getX(), (int)snapped.getY(), (int)loc.getX(), (int)loc.getY(), (int)loc.getZ(), accuracy, (short)currentSpeed, (short)tangentDegree);
				lastAnnouncedDistance = distance_towards_next_point;
				lastUpdateTime = System.currentTimeMillis();
				lastSentLineIndex = currentLineIndex;
				if (distanceThreshold < 100)
					distanceThreshold *= 2;
			}
		}
		// Set before broadcastRouteInfo, which subtracts it for the remaining distance.
		lineProgress = distance_towards_next_point;
		checkZones(snapped);
		broadcastRouteInfo(currentLine, distance);
	}
	
	/**
	 * Marks every line whose position is below the target line's position as passed, then sets
	 * currentLineIndex to that position. markLinePassed ignores lines that are already passed, so nothing is counted twice.
	 */
	public final void switchToLine(LineData line) {
		// In snapOrReroute the line always comes from lines itself, so indexOf finds it.
		int index = lines.indexOf(line);
		for (int i = 0; i < index && i < lines.size(); ++i)
			if (!lines.get(i).isLinePassed())
				markLinePassed(lines.get(i));
		currentLineIndex = index;
		dataSaver.setCurrentLineNumber(currentLineIndex);
	}
	
	/**
	 * The Mercator points are converted back to WGS84 longitude and latitude for the request. A
	 * bearing of -1 leaves the bearing parameter out, and the user's routing options are appended
	 * last.
	 */
	public final Map<String, String> buildRouteParams(MapPos start, MapPos end, float bearing) {
		Map<String, String> params = new HashMap<>();
		Projection proj = MapView.webMercatorProjection;

		params.put("p1[lng]", String.valueOf(proj.toWgs84(start).getX()));
		params.put("p1[lat]", String.valueOf(proj.toWgs84(start).getY()));
		params.put("p2[lng]", String.valueOf(proj.toWgs84(end).getX()));
		params.put("p2[lat]", String.valueOf(proj.toWgs84(end).getY()));
		params.put("uuid", AppUtils.getLoginToken(this));
		if (bearing != -1)
			params.put("bearing", "" + GeoUtils.normalizeAngle(bearing));
		params.put("resName", "res");
		params.put("method", "getCarRoute");
		params.put("module", "NativeV5");

		loadRoutingOptions(R.array.car_options, R.array.car_options_texts, R.array.car_options_defaults, params);
		return params;
	}

	/**
	 * Calculates the travel duration on a line
	 * Uses weekday and hour information from system time
	 * @param line Line data
	 * @return line travel duration in seconds
	 */
	public final int estimateTravelTime(LineData line) {
		// Multiplying by 60 and then dividing by 60 cancels out, so the result is distance divided
		// by speed in seconds, rounded. For example, 600 on a road whose speed is reduced to 30
		// km/h (8.33 m/s) gives 72; a null line gives 0.
		return (int) Math.round((line != null ? line.getLineDistance() * 60.0 / getRoadSpeed(line.getWayType()) : 0) / 60.0);
	}

	/**
	 * Returns the road speed in m/s, reduced by the expected traffic at the current time
	 */
	public final double getRoadSpeed(RoutingUtils.RoadType type){
		// Minor road types always use 0.8. Because the hour tests are strict, only hour 8 counts
		// as the morning peak, hour 14 as the midday peak and hours 18 and 19 as the evening peak,
		// and Fridays use a separate table.
		double speedPercentage;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		switch (type)
		{
			case living_street:
			case residential:
			case service:
			case unclassified:
				speedPercentage = 0.8;
				break;
			default:
				/* speedPercentage based on time */
				if (weekDay != Calendar.FRIDAY) {
					speedPercentage = 0.6;
					if (hour > 7 && hour < 9) {
						speedPercentage = 0.52;
					}
					if (hour > 13 && hour < 15) {
						speedPercentage = 0.5;
					}
					if (hour > 17 && hour < 20) {
						speedPercentage = 0.55;
					}
				} else {
					speedPercentage = 0.8;
					if (hour > 12 && hour < 14) {
						speedPercentage = 0.7;
					}
					if (hour > 17 && hour < 20) {
						speedPercentage = 0.6;
					}
				}
				break;
		}
		/* Road speed in km/h */
		double speed = type.getSpeed();
		// For example, a 60 km/h road on a Tuesday at 18:30 uses 0.55, which gives 33 km/h.
		double speedPerHour = speed * speedPercentage;
		// Converts km/h to m/s; 33 km/h gives about 9.17 m/s.
		return speedPerHour * 1000.0 / 3600.0;
	}
	
	public final double updateLineOffset(LineData line, MapPos loc) {
		Coordinate coord = new Coordinate(loc.getX(), loc.getY());
		// indexOf returns the length along the line from its start to the point closest to loc.
		lineOffset = line.getLengthIndexedLine().indexOf(coord);
		return lineOffset;
	}
	
	/**
	 * Centres the map on the point one second ahead along the current line and rotates it against
	 * the line's tangent. For example, a tangent of 90 gives a map degree of -90, while the marker
	 * keeps the raw tangent.
	 */
	public final void broadcastMapStatus() {
		if (currentPos == null)
			return;
		LineData currentLine = lines.get(currentLineIndex);
		LengthIndexedLine indexed = currentLine.getLengthIndexedLine();
		// Look ahead by the distance covered in one second
		double current = indexed.indexOf(new Coordinate(currentPos.getX(), currentPos.getY())) + currentSpeed * 1;
		Coordinate ahead = indexed.extractPoint(current);
		MapPos ahead2 = new MapPos(ahead.x, ahead.y);
		tangentDegree = currentLine.getTangentDegree(currentPos);
		float degree = -tangentDegree;
		degree = normalizeDegree(degree);
		Intent b = new Intent("navigatorBroadcast");
		b.putExtra("action", "setMapStatus");
		b.putExtra("x", ahead2.getX());
		b.putExtra("y", ahead2.getY());
		b.putExtra("degree", degree);
		b.putExtra("markerDegree", tangentDegree);
		dataSaver.setPos(ahead2);
		dataSaver.setDegree(degree);
		dataSaver.setMarkerDegree(tangentDegree);
		sendNavigatorBroadcast(b);
	}
	
	public final String findNextLineName() {
		int i = currentLineIndex;
		do {
			++i;
			if (i >= lines.size() - 1)
				return "مقصد";
			String lineName = lines.get(i).getLineName();
			if (StringUtils.isNotEmpty(lineName))
				return lineName;
		}
		while (true);
	}
}
