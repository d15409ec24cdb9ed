/*
 * Draws the points of one locally stored personal layer as colored icon markers and opens the
 * point detail sheet when one is tapped. The constructor starts LoadPointsTask, which queries the
 * local spatial database on a worker thread and adds a marker for each point that has an icon.
 * Each marker carries the point's row id and a class-name tag. accept matches that tag and passes
 * the parsed id to the hosting activity.
 */
package app.layers;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElement;

import app.image.BitmapUtils2;
import app.data.LayerStyles;
import database.DatabaseHelper;
import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import app.util2.BitmapHelper;
import app.util2.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

/**
 * Map layer that draws the POI points of a single personal layer.
 */
public class PersonalLayer extends MarkerLayer implements VectorElementFilter {

    /**
     * Must be the hosting MainActivity2, because accept casts it to open the detail sheet.
     */
    public final Context context;
    public final int layerId;

    public PersonalLayer(Context context, int layerId) {
        super(MapView.webMercatorProjection);
        this.context = context;
        this.layerId = layerId;
        // Loading is asynchronous, so the layer starts empty and markers appear as rows are read.
        new LoadPointsTask().execute();
    }

    @Override
    public boolean accept(VectorElement element) {
        if (element instanceof Marker) {
            String className = element.getMetaDataElement("__class_name").getString();
            // Elements of other layers are ignored. The method returns false in every case,
            // including after it schedules the detail sheet.
            if ("personalLayer".equals(className)) {
                try {
                    ((MainActivity2) context).runOnUiThread(() -> showPersonalInfo(element));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    // Show native point detail sheet by element.
    private void showPersonalInfo(VectorElement element) {
        ((MainActivity2) context).showPointDetail(Integer.parseInt(element.getMetaDataElement("id").getString()), false);
    }

    /**
     * Lets LoadPointsTask reach the outer layer's context.
     */
    public static Context getContext(PersonalLayer instance) {
        return instance.context;
    }

    public static int getLayerId(PersonalLayer instance) {
        return instance.layerId;
    }

    public class LoadPointsTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            Connection connection;
            SpatialResultSet spatialResultSet;
            try {

                connection = DatabaseHelper.getConnection(getContext(PersonalLayer.this));

                // Wrapping the connection with SFSUtilities lets the result set be unwrapped into
                // a SpatialResultSet below.
                Connection sfsConnection = SFSUtilities.wrapConnection(connection);

                // Returns each point of the layer with the x and y of its geometry, plus its
                // icontype and iconcolor metadata values. The left joins leave point_icon or
                // point_icon_color null when a point has no such entry.
                PreparedStatement statement = sfsConnection.prepareStatement("SELECT points.*,\n" +
                        "ST_X(GEOMETRY) as x,\n" +
                        "ST_Y(GEOMETRY) as y,\n" +
                        "icon.point_icon,\n" +
                        "color.point_icon_color\n" +
                        "from points join layers\n" +
                        "on (points.layer_id=layers.id)\n" +
                        "left join \n" +
                        "(select point_id,\n" +
                        "value as point_icon\n" +
                        "from metadata join metadata_dic \n" +
                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                        "on(icon.point_id=points.id)\n" +
                        "left join\n" +
                        "(select point_id,\n" +
                        "value as point_icon_color\n" +
                        "from metadata join metadata_dic \n" +
                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                        "on(color.point_id=points.id)\n" +
                        "WHERE layers.id=?1");

                // Binds layerId to the ?1 placeholder.
                statement.setInt(1, layerId);

                ResultSet rs = statement.executeQuery();

                spatialResultSet = rs.unwrap(SpatialResultSet.class);

                while (spatialResultSet.next()) {

                    String point_icon = spatialResultSet.getString("point_icon");

                    // Points without an icon value get no marker at all.
                    if (StringUtils.isNotEmpty(point_icon)) {
                        try {
                            MarkerStyleBuilder markerBuilder = new MarkerStyleBuilder();
                            markerBuilder.setBitmap(BitmapHelper.toCartoBitmap(BitmapUtils2.drawableToBitmap(LayerStyles.loadIcon(getContext(PersonalLayer.this), point_icon))));

                            // Magenta stays when the stored color is null or when Color.parseColor
                            // rejects it, for example an unknown color name.
                            int iconColor = Color.MAGENTA;
                            try {
                                iconColor = Color.parseColor(spatialResultSet.getString("point_icon_color"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            markerBuilder.setColor(new com.rallevia.graphics.Color(iconColor));
                            // Overlapping markers of this layer stay visible instead of being
                            // hidden.
                            markerBuilder.setHideIfOverlapped(false);
                            markerBuilder.setSize(15);
                            MarkerStyle style = markerBuilder.buildStyle();

                            MapPos pos = new MapPos(spatialResultSet.getDouble("x"), spatialResultSet.getDouble("y"));
                            VectorElement marker = new Marker(pos, style);
                            // The row id is kept as a string, and showPersonalInfo parses it back
                            // to an int.
                            marker.setMetaDataElement("id", new Variant(spatialResultSet.getString("id")));
                            marker.setMetaDataElement("__class_name", new Variant("personalLayer"));

                            add(marker);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                statement.close();

            } catch (SQLException throwables) {
                throwables.printStackTrace();

            }
            return null;
        }

    }

}
