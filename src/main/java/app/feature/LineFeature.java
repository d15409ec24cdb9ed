/*
 * Draws a feature's JTS geometry as styled lines. The constructors place the feature at the
 * geometry's interior point and keep the geometry itself. addToLayer and addLinesWithDefaultColor
 * each choose a colour, store it in lineColor, and then split the geometry into line parts. Every
 * part becomes a Line that shares one style from buildLineStyle.
 */
package app.feature;

import android.content.Context;

import com.rallevia.core.MapPos;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.geometry.LineGeometry;
import com.rallevia.graphics.Color;
import com.rallevia.styles.LineJoinType;
import com.rallevia.styles.LineStyle;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.vectorelements.Line;
import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

import app.util2.MapLayers;

public class LineFeature extends MapFeature {
    /**
     * A null geometry gives a null position. The six-argument base constructor leaves geoType at
     * Point, so the geometry type is not recorded here.
     */
    public LineFeature(int pointId, Geometry geometry, String title, String description, String iconName, String address) {
        super(pointId, geometry != null ? new MapPos(
                        geometry.getInteriorPoint().getX(), geometry.getInteriorPoint().getY()
                ) : null, title, description, iconName, address
        );
        this.geometry = geometry;
    }

    @Override
    public void addToLayer(Context context, LocalVectorDataSource layer) {
        lineColor = baseColor;
        addLines(layer, lineColor);
    }

    public void addLines(LocalVectorDataSource layer, int color) {
        try {
            if (geometry != null) {
                // Conversion and adding run inside the try. If a part fails midway, lines already
                // added stay in the layer and the remaining parts are skipped.
                List<LineGeometry> lines = MapLayers.toLineGeometries(geometry);
                if (lines != null && lines.size() > 0) {
                    LineStyle lineStyle = buildLineStyle(color);
                    for (LineGeometry line : lines) {
                        layer.add(new Line(line, lineStyle));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Width 4, round joins and stretch factor 10. The Integer is unboxed, so a null colour throws;
     * addLines catches that because it calls this inside its try.
     */
    public final LineStyle buildLineStyle(Integer color) {
        LineStyleBuilder builder = new LineStyleBuilder();
        builder.setWidth(4.0f);
        builder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        builder.setStretchFactor(10);
        builder.setColor(new Color(color));
        return builder.buildStyle();
    }

    /**
     * Uses a fixed colour instead of baseColor and writes it to lineColor first, so later readers
     * of lineColor see the colour that was drawn.
     */
    public void addLinesWithDefaultColor(LocalVectorDataSource layer) {
        lineColor = 0x70666666;
        addLines(layer, lineColor);
    }

    public LineFeature(int pointId, Geometry geometry, String title, String description, String iconName, String address, String subId) {
        super(pointId, geometry != null ? new MapPos(
                        geometry.getInteriorPoint().getX(), geometry.getInteriorPoint().getY()
                ) : null, title, description, iconName, address, subId
        );
        this.geometry = geometry;
    }
}
