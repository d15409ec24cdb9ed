/*
 * Adds to the inherited car instruction a Base64-encoded color ("cl") and an optional encoded
 * geometry string ("g"). parseJson reads both after the parent's parsing, and getColor3, getIcon,
 * createRouteLineStyle and loadFlagIcon then use them to override the parent's styling and icons.
 */
package app.instruction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.rallevia.styles.LineStyle;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

import app.image.BitmapUtils2;

public class WalkSection extends CarInstruction {
    public String lineName;
    public String colorHex;

    public WalkSection(Context context, JSONObject section) throws JSONException {
        super(context, section);
    }

    @Override
    public void parseJson(JSONObject section) throws JSONException {
        super.parseJson(section);
        if (section.has("cl")) {
            // The Base64 payload decodes to a color string that getColor3 parses later; a missing
            // key leaves colorHex null, so the theme color is used.
            colorHex=new String(Base64.decode(section.getString("cl"),Base64.DEFAULT));
        }
        // An empty "g" is ignored, so lineName stays null and getIcon returns the walk icon.
        if (section.has("g")&&!section.getString("g").equals("")) {
            lineName = section.getString("g");
            decodePolyline(lineName);

        }
    }

    @Override
    public int getIcon() {
        if (lineName != null && !lineName.equals("")) {
            return super.getIcon();
        } else {
            return R.drawable.ic_directions_walk_white_24dp;
        }
    }

    @Override
    public int getColor3() {
        try {
            // Keep the RGB part of the color and apply a fixed alpha of 0xA0
            return colorHex==null?context.getResources().getColor(R.color.theme_color):Color.parseColor(colorHex) & 0x00ffffff | 0xa0000000;
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getColor(R.color.theme_color);
        }
        
    }

    @Override
    public Bitmap loadFlagIcon(int flagPos) {
        Bitmap bitmap;
        // Codes 8 and 9 get their own start and end drawables; every other code falls back to the
        // flag.
        if (flagPos == 8) {
            bitmap = BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_start));
        } else if (flagPos == 9) {
            bitmap = BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_end));
        } else {
            bitmap = BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
        }
        return bitmap;
    }

    @Override
    public LineStyle createRouteLineStyle(int color) {
        // The color passed in is ignored; the line always uses getColor3.
        return super.createRouteLineStyle(getColor3());
    }

}
