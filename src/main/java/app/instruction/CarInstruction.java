/*
 * Turns one car-routing instruction, given as a compact JSON object, into typed fields. It also
 * builds map lines in several styles from the encoded route geometry, adds a flag marker at the
 * instruction's location, and produces localized instruction texts from resource string arrays.
 * The constructor runs parseJson, which decodes the Base64 text fields and calls decodePolyline
 * only when a non-empty "g" value exists. It ends with addMarker, so modifier is already set when
 * the marker is built. buildNavigationText and buildShortNavigationText overwrite modifierString
 * with navigator wording, so what buildCaption formats depends on which builder ran last.
 */
package app.instruction;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.graphics.Color;
import com.rallevia.styles.LineEndType;
import com.rallevia.styles.LineJoinType;
import com.rallevia.styles.LineStyle;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.SpeedCameraDetails;

import app.image.BitmapUtils2;
import app.routing.PriceItem2;
import app.util2.BitmapHelper;
import app.util2.StringUtils;

/**
 * An instance is filled in the constructor and exposed both through the RouteSection2 getters and
 * through public mutable fields that other code may read or change directly.
 */
public class CarInstruction implements RouteSection2 {

    /**
     * parseJson adds one marker per call through addMarker, so calling parseJson again appends a
     * second marker instead of replacing the first.
     */
    public final List<Marker> points = new ArrayList<>();
    /**
     * Used for every resource lookup (string arrays, typed arrays, drawables, colors), so it must
     * stay valid for as long as captions or icons are built.
     */
    public final Context context;
    public String bearing;
    /**
     * Required key "t"; used as an index into the caption arrays and as the switch selector in
     * getIcon and every text builder.
     */
    public int type;
    /**
     * Stays 0 when "m" is absent; it indexes the modifier string arrays, so a value past an
     * array's length throws ArrayIndexOutOfBoundsException.
     */
    public int modifier;
    public String modifierString;
    /**
     * Stays 0 when "e" is absent; the builders look up the roundabout exit text only while this is
     * below 9.
     */
    public int exit;
    public String distance;
    public String name;
    public String rotaryName;
    /**
     * All six lines share the same decoded positions and differ only in style; all stay null when
     * "g" is missing or empty.
     */
    public Line routingLine = null;
    public Line alterRoutingLine = null;
    public Line navigatorNightLine = null;
    public Line navigatorNightLineBack = null;
    public Line navigatorDayLine = null;
    public Line navigatorDayLineBack = null;
    public String message;
    public String wayType;
    /**
     * realDistance and duration come from Base64-encoded decimal text; both stay 0 when their keys
     * are absent.
     */
    public int realDistance;
    public int duration;
    public String totalDuration;
    public String totalDistance;
    /**
     * Holds an empty list when "sp" is absent; when "sp" is present it holds the parsed cameras.
     */
    public List<SpeedCameraDetails> speedCameraList;

    /**
     * Any JSONException from a missing required key ("b", "ds", "n", "t", "l") or a wrong value
     * type propagates out, so no partly built instance is returned.
     */
    public CarInstruction(Context context, JSONObject instruction) throws JSONException {
        this.context = context;

        parseJson(instruction);
    }

    public List<SpeedCameraDetails> getSpeedCameraList() {
        return speedCameraList;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public int getType() {
        return type;
    }

    public String getWayType() {
        return wayType;
    }

    /**
     * getString and getInt throw for missing keys, so only "b", "ds", "n", "t" and "l" are
     * required; every other key is guarded by has(). Decoded bytes become text through new String
     * with the platform default charset.
     */
    public void parseJson(JSONObject instruction) throws JSONException {
        bearing = instruction.getString("b");
        // Kept as text, not a number; the type 14 captions insert it verbatim.
        distance = new String(Base64.decode(instruction.getString("ds"), Base64.DEFAULT));

        if (instruction.has("m")) {
            modifier = instruction.getInt("m");
            // The array lookup runs only when "m" is present; otherwise modifierString stays null
            // until a navigation builder sets it.
            modifierString = context.getResources().getStringArray(R.array.modifires)[modifier];
        }

        name = new String(Base64.decode(instruction.getString("n"), Base64.DEFAULT));
        type = instruction.getInt("t");

        if (instruction.has("e")) {
            exit = instruction.getInt("e");
        }
        if (instruction.has("rn")) {//nam meydan
            rotaryName = new String(Base64.decode(instruction.getString("rn"), Base64.DEFAULT));
        }
        // An empty "g" string skips geometry decoding, because unscramble cannot handle a string
        // shorter than two characters.
        if (instruction.has("g") && !instruction.getString("g").equals("")) {
            decodePolyline(instruction.getString("g"));
        }
        if (instruction.has("y") && !instruction.getString("y").equals("")) {
            wayType = new String(Base64.decode(instruction.getString("y"), Base64.DEFAULT));
        }
        if (instruction.has("rd")) {
            // Integer.parseInt throws NumberFormatException if the decoded text is not a plain
            // integer, and that exception escapes parseJson.
            realDistance = Integer.parseInt(new String(Base64.decode(instruction.getString("rd"), Base64.DEFAULT)));
        }
        if (instruction.has("du")) {
            duration = Integer.parseInt(new String(Base64.decode(instruction.getString("du"), Base64.DEFAULT)));
        }
        // "sp" holds a JSON array in string form, which Jackson maps onto SpeedCameraDetails.
        if (instruction.has("sp")) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            // Starting from an empty array means an IOException during parsing still yields an
            // empty list and not a null one.
            SpeedCameraDetails[] speedarray = new SpeedCameraDetails[]{};
            try {
                speedarray = mapper.readValue(instruction.getString("sp"), SpeedCameraDetails[].class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // readValue can return null for a literal JSON null; in that case speedCameraList is
            // not assigned here.
            if (speedarray != null) {
                speedCameraList = new ArrayList<>(Arrays.asList(speedarray));
            }
        } else {
            speedCameraList = new ArrayList<>();
        }
        // Runs last so that modifier is already set when it is passed to the marker icon loader.
        addMarker(instruction.getString("l"));
    }

    /**
     * Decodes the encoded polyline format at 1e5 precision. Each value is a zigzag-encoded delta
     * written in 5-bit chunks offset by 63, and bit 0x20 marks a following chunk. Example: "A@"
     * decodes 'A' (65 - 63 = 2, so +1) and '@' (64 - 63 = 1, so -1), giving lat 0.00001 and lng
     * -0.00001.
     */
    public void decodePolyline(String polyString) {
        polyString = unscramble(polyString);

        // index, lat and lng persist across points, because each point stores only its difference
        // from the previous one.
        int index = 0;
        int lat = 0;
        int lng = 0;
        double precision = Math.pow(10, 5);

        MapPosVector positions = new MapPosVector();

        while (index < polyString.length()) {
            char c;
            int shift = 0;
            int result = 0;

            do {
                c = polyString.charAt(index++);
                // Subtraction binds tighter than &, so this computes (c - 63) & 0x1F.
                result |= (c - 63 & 0x1F) << shift; // calculate value. substract 63 (? in ascii) then take last 5 bits. OR with previous.
                shift += 5;
            } while ((c - 63) >= 32); // then check the next if c>=32.

            // Zigzag decoding maps odd raw values to negatives. For example, raw 3 becomes ~(3 >>
            // 1) = -2 and raw 4 becomes 2.
            if ((result & 1) != 0) { // check if negative
                result >>= 1; // shift back
                result = ~result; // get complement
            } else {
                result >>= 1; // shift back
            }
            lat += result;

            // The longitude follows its latitude in the stream. A string that ends after a
            // latitude makes charAt throw StringIndexOutOfBoundsException.
            shift = 0;
            result = 0;
            do {
                c = polyString.charAt(index++);
                result |= (c - 63 & 0x1F) << shift; // calculate value. substract 63 (? in ascii) then take last 5 bits. OR with previous.
                shift += 5;
            } while ((c - 63) >= 32); // then check the next if c>=32.

            if ((result & 1) != 0) {// check if negative
                result >>= 1; // shift back
                result = ~result; // get complement
            } else {
                result >>= 1; // shift back
            }
            lng += result;

            // MapPos takes x before y, so longitude goes first. Each point is converted from WGS84
            // into the map view's web Mercator projection before it is stored.
            positions.add(
                    MapView.webMercatorProjection.fromWgs84(
                            new MapPos(
                                    (((double) lng) / precision),
                                    (((double) lat) / precision))
                    )
            );
        }

        // Both route styles are 5 units wide and differ only in ARGB color; the 0xA0 and 0xC0
        // alpha bytes make them partly transparent.
        LineStyle routingLineStyle = createRouteLineStyle(0xA0068CF3);
        routingLine = new Line(positions, routingLineStyle);

        LineStyle alterRoutingLineStyle = createRouteLineStyle(0xC0B8C0C6);
        alterRoutingLine = new Line(positions, alterRoutingLineStyle);

        // The four navigator styles cover night and day, each as a thin top line and a wider
        // "Back" line drawn beneath it.
        LineStyle navigatorNightLineStyle = createNavigatorLineStyle(true, false);
        navigatorNightLine = new Line(positions, navigatorNightLineStyle);

        LineStyle navigatorNightLineBackStyle = createNavigatorLineStyle(true, true);
        navigatorNightLineBack = new Line(positions, navigatorNightLineBackStyle);

        LineStyle navigatorDayLineStyle = createNavigatorLineStyle(false, false);
        navigatorDayLine = new Line(positions, navigatorDayLineStyle);

        LineStyle navigatorDayLineBackStyle = createNavigatorLineStyle(false, true);
        navigatorDayLineBack = new Line(positions, navigatorDayLineBackStyle);
    }

    /**
     * Expects text such as "[1.5,2.5]": the brackets are removed, the rest is split on commas, the
     * first number becomes x and the second becomes y. A missing comma throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    public final void addMarker(String location) {
        location = location.replace("[", "").replace("]", "");

        String[] splitter = location.split(",");

        MapPos position = MapView.webMercatorProjection
                .fromWgs84(
                        new MapPos(
                                Double.parseDouble(splitter[0]),
                                Double.parseDouble(splitter[1])
                        ));

        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(12);
        Bitmap icon = loadFlagIcon(modifier);
        markerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(icon));
        // With this set to false the flag stays visible even when it overlaps other map elements.
        markerStyleBuilder.setHideIfOverlapped(false);
        MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

        points.add(new Marker(position, markerStyle));
    }

    /**
     * Empty or null input leaves the previous value unchanged, which is null on a fresh instance;
     * the same rule holds for setTotalDuration.
     */
    public void setTotalDistance(String s) {
        if (StringUtils.isNotEmpty(s))
            totalDistance = new String(Base64.decode(s.getBytes(), Base64.DEFAULT));
    }

    public void setTotalDuration(String s) {
        if (StringUtils.isNotEmpty(s))
            totalDuration = new String(Base64.decode(s.getBytes(), Base64.DEFAULT));
    }

    /**
     * Returns a new buildCaption result on each call, so the text reflects whatever modifierString
     * currently holds.
     */
    @Override
    public String getInstruction() {
        return buildCaption();
    }

    @Override
    public double getTravelTime() {
        return 0;
    }

    @Override
    public int getStationCount() {
        return 0;
    }

    /**
     * Returns null, not an empty list, so callers must null-check the result.
     */
    @Override
    public List<PriceItem2> getPrices() {
        return null;
    }

    @Override
    public List<Marker> getMarkers() {
        return points;
    }

    /**
     * The day-mode lines serve as shadow and highlight; both are null when the instruction had no
     * geometry.
     */
    @Override
    public Line getShadowLine() {
        return navigatorDayLineBack;
    }

    @Override
    public Line getHighlightLine() {
        return navigatorDayLine;
    }

    /**
     * Picks an index into the instruction_direction_icon_new typed array. Types 2 and 3 use fixed
     * indexes 8 and 9. Types 10 and 11 map exits 1 to 4 onto indexes 11 to 14 and any other exit
     * onto 10. Every other type uses modifier directly. Example: type 11 with exit 3 gives index
     * 13.
     */
    @Override
    public int getIcon() {
        int iconResource;

        switch (type) {
            case 2:
                iconResource = 8;
                break;
            case 3:
                iconResource = 9;
                break;
            case 10:
            case 11:
                switch (exit) {
                    case 1:
                        iconResource = 11;
                        break;
                    case 2:
                        iconResource = 12;
                        break;
                    case 3:
                        iconResource = 13;
                        break;
                    case 4:
                        iconResource = 14;
                        break;
                    default:
                        iconResource = 10;
                }
                break;
            default:
                iconResource = modifier;
        }

        // getResourceId falls back to R.drawable.ic_straight when the entry holds no resource. The
        // TypedArray must be recycled after reading, and the id is read first so it remains usable
        // afterward.
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.instruction_direction_icon_new);
        // retrieve the resource id of the selected icon.
        int id = typedArray.getResourceId(iconResource, R.drawable.ic_straight);
        // We are done working with the typedArray defined in the resource file and must recycle it.
        typedArray.recycle();

        return id;
    }

    @Override
    public Line getLine() {
        return routingLine;
    }

    /**
     * The night-mode pair serves as outline and secondary line, mirroring the day-mode pair used
     * for shadow and highlight.
     */
    @Override
    public Line getOutlineLine() {
        return navigatorNightLineBack;
    }

    @Override
    public Line getSecondaryLine() {
        return navigatorNightLine;
    }

    @Override
    public int getColor3() {
        return context.getResources().getColor(R.color.theme_color);
    }

    /**
     * Swaps the first and last characters, Base64-decodes the result, then swaps the first and
     * last characters of the decoded text. For example, "abcd" becomes "dbca" before decoding.
     * Both the input and the decoded text need at least two characters, or substring throws.
     */
    public final String unscramble(String string) {
        string = string.substring(string.length() - 1) + string.substring(1, string.length() - 1) + string.substring(0, 1);
        string = new String(Base64.decode(string, Base64.DEFAULT));
        string = string.substring(string.length() - 1) + string.substring(1, string.length() - 1) + string.substring(0, 1);
        return string;
    }

    /**
     * Both caption templates are looked up by type before the switch runs, so type must be a valid
     * index in both arrays even for cases the switch does not handle. Any type outside the listed
     * cases returns the empty string.
     */
    public final String buildCaption() {
        Map<String, String> map = new HashMap<>();
        String caption = "";
        String captionName = "";
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_caption_without_name)[type];
        String captionWithName = context.getResources().getStringArray(R.array.instruction_caption_with_name)[type];
        // Each bearings entry is a "key|label" pair, and the map is keyed by the raw bearing
        // string. An entry without '|' throws on s[1], and a repeated key keeps the later label.
        String[] bearings = context.getResources().getStringArray(R.array.bearings);
        String strExit = "";
        // An exit that was absent reads as 0 and takes entry 0; exits of 9 or more leave strExit
        // empty.
        if (exit < 9) {
            strExit = context.getResources().getStringArray(R.array.roundabout_exit)[exit];
        }

        for (String b : bearings) {
            String[] s = b.split("\\|");
            map.put(s[0], s[1]);
        }
        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Modifier 4 ignores the type's own templates and uses entry 1 of both arrays.
                // Without a name, the entry-1 template is returned unformatted.
                if (modifier == 4) {
                    caption = context.getResources().getStringArray(R.array.instruction_caption_without_name)[1];
                    captionName = context.getResources().getStringArray(R.array.instruction_caption_with_name)[1];
                    if (!"".equals(name)) {
                        // String.format ignores surplus arguments but throws
                        // MissingFormatArgumentException when a template has more placeholders
                        // than arguments. The templates must therefore match the argument counts
                        // used in each case here.
                        caption = String.format(captionName, name);
                    }
                } else {
                    if ("".equals(name)) {
                        caption = String.format(captionWithoutName, modifierString);
                    } else {
                        caption = String.format(captionWithName, name, modifierString);
                    }
                }
                break;
            case 1:
                if (!"".equals(name)) {
                    caption = String.format(captionWithName, name);
                } else {
                    caption = captionWithoutName;
                }
                break;
            case 2:
                if ("".equals(name)) {
                    // An unknown bearing gives null from the map, which %s renders as the text
                    // "null".
                    caption = String.format(captionWithoutName, map.get(bearing));
                } else {
                    caption = String.format(captionWithName, map.get(bearing), name);
                }
                break;
            case 3:
                caption = captionWithName;
                break;
            case 10:
                if ("".equals(name)) {
                    caption = String.format(captionWithoutName, strExit);
                } else {
                    caption = String.format(captionWithName, name, strExit);
                }
                break;
            case 11:
                // For type 11 with an empty name, the template switches to entry 16 of the
                // relevant array. With a name, the type's own template receives the name as an
                // extra trailing argument.
                if ("".equals(rotaryName)) {
                    if ("".equals(name)) {
                        captionWithoutName = context.getResources().getStringArray(R.array.instruction_caption_without_name)[16];
                        caption = String.format(captionWithoutName, modifierString, strExit);
                    } else {
                        caption = String.format(captionWithoutName, modifierString, strExit, name);
                    }
                } else {
                    if ("".equals(name)) {
                        captionWithName = context.getResources().getStringArray(R.array.instruction_caption_with_name)[16];
                        caption = String.format(captionWithName, modifierString, rotaryName, strExit);
                    } else {
                        caption = String.format(captionWithName, modifierString, rotaryName, strExit, name);
                    }
                }
                break;
            case 14:
                // Both branches pass distance and name; modifier 8 only chooses the without-name
                // template.
                if (modifier == 8) {
                    caption = String.format(captionWithoutName, distance, name);
                } else {
                    caption = String.format(captionWithName, distance, name);
                }
                break;
            case 15:
                caption = captionWithName;
                break;
        }
        return caption;
    }

    /**
     * Mirrors buildCaption but uses the navigation arrays. It overwrites the modifierString field
     * with the navigator_modifiers entry, which later calls to buildCaption and getInstruction
     * will use.
     */
    public final String buildNavigationText() {
        Map<String, String> map = new HashMap<>();
        String caption = "";
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[type];
        String captionWithName = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[type];
        modifierString = context.getResources().getStringArray(R.array.navigator_modifiers)[modifier];
        String[] bearings = context.getResources().getStringArray(R.array.bearings);
        String strExit = "";
        if (exit < 9) {
            strExit = context.getResources().getStringArray(R.array.roundabout_exit)[exit];
        }

        String captionName;
        for (String b : bearings) {
            String[] s = b.split("\\|");
            map.put(s[0], s[1]);
        }
        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (modifier == 4) {
                    caption = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[1];
                    captionName = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[1];
                    if (!"".equals(name)) {
                        caption = String.format(captionName, name);
                    }
                } else {
                    if ("".equals(name)) {
                        caption = String.format(captionWithoutName, modifierString);
                    } else {
                        caption = String.format(captionWithName, name, modifierString);
                    }
                }
                break;
            case 1:
                if (!"".equals(name)) {
                    caption = String.format(captionWithName, name);
                } else {
                    caption = captionWithoutName;
                }
                break;
            case 2:
                if ("".equals(name)) {
                    caption = String.format(captionWithoutName, map.get(bearing));
                } else {
                    caption = String.format(captionWithName, map.get(bearing), name);
                }
                break;
            case 3:
                caption = captionWithName;
                break;
            case 10:
                if ("".equals(name)) {
                    caption = String.format(captionWithoutName, strExit);
                } else {
                    caption = String.format(captionWithName, name, strExit);
                }
                break;
            case 11:
                // An exit of zero or below uses built-in literal text instead of a resource
                // template; with a name, the name is inserted through %s.
                if (exit <= 0) {
                    if ("".equals(name)) {
                        caption = "\u0648\u0627\u0631\u062f \u0645\u06cc\u062f\u0627\u0646\u060c \u0634\u0648\u06cc\u062f.";
                    } else {
                        caption = String.format(" \u0648\u0627\u0631\u062f\u0650 %s \u0634\u0648\u06cc\u062f.", name);
                    }
                } else {
                    if ("".equals(rotaryName)) {
                        if ("".equals(name)) {
                            caption = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[16];
                            caption = String.format(caption, strExit);
                        } else {
                            caption = String.format(captionWithoutName, strExit, name);
                        }
                    } else {
                        if ("".equals(name)) {
                            captionWithName = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[16];
                            caption = String.format(captionWithName, rotaryName, strExit);
                        } else {
                            caption = String.format(captionWithName, rotaryName, strExit);
                        }
                    }
                }
                break;
            case 14:
                if (modifier == 8) {
                    caption = String.format(captionWithoutName, distance, name);
                } else {
                    caption = String.format(captionWithName, distance, name);
                }
                break;
            case 15:
                caption = captionWithName;
                break;
        }
        return caption;
    }

    /**
     * Uses only the without-name navigation templates; the name appears only in type 11 and type
     * 14 texts.
     */
    public final String buildShortNavigationText() {
        Map<String, String> map = new HashMap<>();
        String caption = "";
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[type];
        modifierString = context.getResources().getStringArray(R.array.navigator_modifiers)[modifier];

        String[] bearings = context.getResources().getStringArray(R.array.bearings);
        String strExit = "";
        if (exit < 9) {
            strExit = context.getResources().getStringArray(R.array.roundabout_exit)[exit];
        }

        for (String b : bearings) {
            String[] s = b.split("\\|");
            map.put(s[0], s[1]);
        }
        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (modifier == 4) {
                    caption = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[1];
                } else {
                    caption = String.format(captionWithoutName, modifierString);
                }
                break;
            case 1:
                caption = captionWithoutName;
                break;
            case 2:
                caption = String.format(captionWithoutName, map.get(bearing));
                break;
            case 3:
                caption = captionWithoutName;
                break;
            case 10:
                caption = String.format(captionWithoutName, strExit);
                break;
            case 11:
                if (exit <= 0) {
                    if ("".equals(name)) {
                        caption = "\u0648\u0627\u0631\u062f \u0645\u06cc\u062f\u0627\u0646\u060c \u0634\u0648\u06cc\u062f.";
                    } else {
                        caption = String.format(" \u0648\u0627\u0631\u062f\u0650 %s \u0634\u0648\u06cc\u062f.", name);
                    }
                } else {
                    if ("".equals(name)) {
                        caption = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[16];
                        caption = String.format(caption, strExit);
                    } else {
                        caption = String.format(captionWithoutName, strExit, name);
                    }
                }
                break;
            case 14:
                caption = String.format(captionWithoutName, distance, name);
                break;
            case 15:
                caption = captionWithoutName;
                break;
        }
        return caption;
    }

    public Line getAlterRoutingLine() {
        return alterRoutingLine;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * A stretch factor of 0 together with round ends and joins keeps the line ends and corners
     * rounded.
     */
    public final LineStyle createLineStyle(int color, float width) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color));
        lineStyleBuilder.setWidth(width);
        lineStyleBuilder.setStretchFactor(0);
        lineStyleBuilder.setLineEndType(LineEndType.LINE_END_TYPE_ROUND);
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);

        return lineStyleBuilder.buildStyle();
    }

    /**
     * Example: night mode with isBig true gives color 0xFF008ACC at width 5. The big styles back
     * the "Back" lines, which are wider than the 2-unit top lines.
     */
    public LineStyle createNavigatorLineStyle(boolean isNightMode, boolean isBig) {
        int color = isNightMode ?
                (isBig ? 0xFF008ACC : 0xFF00AAF7) :
                (isBig ? 0xFF0662DD : 0xFF217CF1);
        float width = isBig ? 5f : 2f;

        return createLineStyle(color, width);
    }

    public String getNavigationText() {
        return buildNavigationText();
    }

    @Override
    public String toString() {
        // Includes the Context and every Line object, so the output can be long.
        return "CarInstruction{" +
                "context=" + context +
                ", bearing='" + bearing + '\'' +
                ", type=" + type +
                ", modifier=" + modifier +
                ", modifierString='" + modifierString + '\'' +
                ", exit=" + exit +
                ", distance='" + distance + '\'' +
                ", name='" + name + '\'' +
                ", rotaryName='" + rotaryName + '\'' +
                ", points=" + points +
                ", routingLine=" + routingLine +
                ", alterRoutingLine=" + alterRoutingLine +
                ", navigatorNightLine=" + navigatorNightLine +
                ", navigatorNightLineBack=" + navigatorNightLineBack +
                ", navigatorDayLine=" + navigatorDayLine +
                ", navigatorDayLineBack=" + navigatorDayLineBack +
                ", message='" + message + '\'' +
                ", wayType='" + wayType + '\'' +
                ", realDistance=" + realDistance +
                ", duration=" + duration +
                ", totalDuration='" + totalDuration + '\'' +
                ", totalDistance='" + totalDistance + '\'' +
                ", speedCameraList=" + speedCameraList +
                '}';
    }

    /**
     * Converts the ic_flag drawable into a new Bitmap on each call, so every marker gets its own
     * bitmap.
     */
    public Bitmap loadFlagIcon(int modifier) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_flag);
        return BitmapUtils2.drawableToBitmap(drawable);
    }

    public int getModifier() {
        return modifier;
    }

    public String getName() {
        return name;
    }

    public int getRealDistance() {
        return realDistance;
    }

    /**
     * All route lines share width 5, which matches the width of the big navigator lines.
     */
    public LineStyle createRouteLineStyle(int color) {
        return createLineStyle(color, 5f);
    }

    /**
     * Rebuilds the text on each call and overwrites modifierString as a side effect, just as
     * getNavigationText does.
     */
    public String getShortText() {
        return buildShortNavigationText();
    }
}
