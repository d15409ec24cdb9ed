/*
 * Marker layer, indexed by a KD-tree, of the points a given user edited or played, loaded once in
 * the background at construction. Each row of the points and layers join becomes a marker whose
 * style comes from the owning layer's icon and the row's transparency flag, with styles cached per
 * combination. Markers carry a UserLayer class tag and the point id, which accept uses to open the
 * point's detail on a click.
 */
package app.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.datasources.LocalSpatialIndexType;
import com.rallevia.graphics.Color;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectorelements.VectorElementVector;

import app.data.LayerStyles;
import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import app.util2.BitmapHelper;

import app.image.BitmapUtils2;

import database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

public class UserMarkerLayer extends MarkerLayer implements VectorElementFilter {

    public final Context context;
    public final int userId;

    public UserMarkerLayer(Context context, int userId) {
        super(MapView.webMercatorProjection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        this.context = context;
        this.userId = userId;
        new LoadUserMarkersTask().execute();
    }

    public class LoadUserMarkersTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            // Builds a style on a cache miss and holds up to 20 of them; keys are the transparency
            // flag as text followed by the layer table name.
            LruCache<String, MarkerStyle> styleCache = new LruCache<String, MarkerStyle>(20) {
                @Override
                public MarkerStyle create(String key) {
                    // Strips the flag prefix: truebus gives bus after 4 characters, falsebus gives
                    // bus after 5, since only the first four characters are compared with true.
                    boolean isTransparent = key.substring(0, 4).equals("true");
                    key = key.substring(isTransparent ? 4 : 5);
                    MarkerStyleBuilder style = new MarkerStyleBuilder();
                    style.setSize(15f);
                    Drawable drawable = LayerStyles.loadIcon(context, key);
                    // A table with no icon falls back to the icon named empty.
                    if (drawable == null) {
                        new StringBuilder().append(key).append("");
                        drawable = LayerStyles.loadIcon(context, "empty");
                    }
                    Bitmap icon = BitmapUtils2.drawableToBitmap(drawable);
                    style.setBitmap(BitmapHelper.toCartoBitmap(icon));
                    // Transparent points get a white tint with alpha 100 of 255.
                    if (isTransparent)
                        style.setColor(new Color((short) 255, (short) 255, (short) 255, (short) 100));
                    else
                        style.setColor(new Color(-1));
                    return style.buildStyle();
                }
            };

            Connection connection = DatabaseHelper.getConnection(context);
            try {
                String query = "select points.id, " +
                        "ST_X(geometry) as x, " +
                        "ST_Y(geometry) as y ," +
                        "layers." +
                        "`table` as type," +
                        "is_transparent from points join layers on(layers.id=points.layer_id) WHERE editor_id=?1 or player_id=?1";
                PreparedStatement statement =
                        connection.prepareStatement(query);
                statement.setInt(1, userId);
                ResultSet resultSet = statement.executeQuery();
                VectorElementVector markers = new VectorElementVector();
                while (resultSet.next()) {
                    String icon = resultSet.getString("type");
                    // Same key format that the style cache's create method takes apart.
                    String key = resultSet.getBoolean("is_transparent") + icon;
                    // JDBC matches column labels without regard to case, so X and Y read the x and
                    // y aliases.
                    MapPos mapPos = new MapPos(resultSet.getDouble("X"), resultSet.getDouble("Y"));
                    int id = resultSet.getInt("id");
                    Marker marker = new Marker(mapPos, styleCache.get(key));

                    marker.setMetaDataElement("__class_name", new Variant("UserLayer"));
                    marker.setMetaDataElement("id", new Variant(id + ""));
                    markers.add(marker);
                }
                // Markers are added in one batch after the loop, so an SQLException during the
                // query or the loop leaves the layer without any of them.
                addAll(markers);
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public boolean accept(VectorElement vectorElement) {
        // Matches the tag set by the loader exactly, letter case included, and claims the click by
        // returning true.
        if ("UserLayer".equals(vectorElement.getMetaDataElement("__class_name").getString())) {
            ((MainActivity2) context).runOnUiThread(() -> openPlaceDetail(vectorElement));
            return true;
        }

        return false;
    }


    private void openPlaceDetail(VectorElement vectorElement) {
        // The id was stored as a decimal string and is parsed back to an int.
        int placeId = Integer.parseInt(vectorElement.getMetaDataElement("id").getString());
        ((MainActivity2) (context)).showPointDetail(placeId, false);
    }
}
