/*
 * Holds one map point's data and renders it into a local vector data source, either as an icon
 * marker or as line or polygon elements built by LayerStyles. Several methods query a SQL database
 * through DatabaseHelper: group membership counts, the layer's gamification flag, and per-point
 * icon and colour metadata. Two fields carry state between calls: groupCache memoizes the group
 * answer, and gamified is overwritten whenever refreshGamified finds a row. The class is
 * Parcelable, and writeToParcel and the Parcel constructor must list fields in exactly the same
 * order.
 */
package app.feature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.graphics.Color;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.styles.Style;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElementVector;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import app.data.LayerStyles;

import app.image.BitmapUtils2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.neshan.map.tools.GeoType;

import app.util2.BitmapHelper;
import app.util2.StringUtils;
import app.session.UserProfile;
import database.DatabaseHelper;

public class MapFeature implements Parcelable {
    public final String description;
    public String iconName;
    public String address;
    public MapPos position;
    public final String title;
    public double distance = 0.0;
    public final int pointId;
    public float iconSize = 0.0f;
    /**
     * Layer 20000 makes toMarker take the icon from point metadata. refreshGamified looks up the
     * layer row by this id.
     */
    public int layerId = -1;
    public String phone;
    public String category;
    public boolean archived;
    public boolean visible = true;
    public boolean selected = false;
    public boolean highlighted = false;
    public boolean locked = false;
    public boolean gamified = false;
    public Bitmap icon;
    public int rank;
    /**
     * Null means not computed yet. Once hasMultipleInGroup sets it, later calls return it without
     * querying, and it survives parcelling as null, true or false.
     */
    public Boolean groupCache = null;

    public int renderMode = 1;
    public int revision;
    /**
     * LineFeature copies baseColor into lineColor each time it draws. Both values are parcelled.
     */
    public int lineColor = 0x700000FF, baseColor = 0x700000FF;
    public int kind;
    public String note;
    public String label;
    public boolean hidden;
    public boolean emphasized;
    public float score;
    public int sequence;
    public int groupId;
    /**
     * When set, getLongId appends it to the decimal digits of pointId.
     */
    public String subId = null;
    public int sourceId;
    /**
     * Only the styled constructor and the Parcel constructor change this. addToLayer uses it to
     * choose between a marker and styled line or polygon elements.
     */
    public GeoType geoType = GeoType.Point;
    public String styleName = "";
    public Geometry geometry;

    /**
     * Leaves geoType at Point, and geometry and subId null.
     */
    public MapFeature(int pointId, MapPos position,
                      String title, String description, String iconName, String address) {
        this.pointId = pointId;
        this.position = position;
        this.title = title;
        this.description = description;
        setIconName(iconName);
        setAddress(address);
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Checks run in order: the cached value, then hasUserPointsInGroup, then a zero group id, and
     * only then the count query. Each path stores its result, including the SQL-error path, so a
     * failed query is not retried on this instance. Example: group 5 holds 3 points and the user
     * has none of them, so the count 3 > 1 caches true.
     */
    public boolean hasMultipleInGroup(Context context) {
        if (groupCache != null) return groupCache;
        if (!hasUserPointsInGroup(context)) {
            return (groupCache = false);
        }
        if (getGroupId() == 0) {
            //has no group
            return (groupCache = false);
        }
        try {
            PreparedStatement st = DatabaseHelper.getConnection(context).prepareStatement("SELECT count(*) from points WHERE `group`=?");
            st.setInt(1, getGroupId());
            ResultSet resultSet = st.executeQuery();
            // A query with no row gives false, because next() short-circuits the count check.
            return (groupCache = resultSet.next() && resultSet.getInt(1) > 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (groupCache = false);//set group cache to avoid getting this value twice
    }

    public boolean isGamified() {
        return gamified;
    }

    /**
     * Reads ISGAMIFICATION for this layerId, and only the value 1 counts as true. If no row
     * matches or the query fails, gamified keeps its previous value and that value is returned.
     */
    public final boolean refreshGamified(Context context) {
        try {
            PreparedStatement st = DatabaseHelper.getConnection(context).prepareStatement("SELECT ISGAMIFICATION FROM layers Where id=?");
            st.setInt(1, layerId);
            ResultSet resultSet = st.executeQuery();
            if (resultSet.next()) {
                gamified = resultSet.getInt("ISGAMIFICATION") == 1;
                return gamified;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return gamified;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEmphasized() {
        return emphasized;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPosition(MapPos position) {
        this.position = position;
    }

    /**
     * The icon comes either from the named layer icon or, for layer 20000, from point metadata. A
     * missing bitmap returns null, and addToLayer then skips the marker. The style has size 15, is
     * never hidden when overlapped, and is tinted opaque white; emphasized features outside layer
     * 20000 are tinted white with alpha 100 instead.
     */
    public final Marker toMarker(Context context) {
        Bitmap bitmap = null;
        // layer 20000 takes its icon from the point's metadata
        if (layerId != 20000) {
            Drawable drawable = LayerStyles.loadIcon(context, getIconName());
            if (drawable != null) {
                bitmap = BitmapUtils2.drawableToBitmap(drawable);
            }
        } else {
            bitmap = loadPointIcon(context);
        }
        if (bitmap == null) return null;
        MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
        markerStyle.setBitmap(BitmapHelper.toCartoBitmap(bitmap));
        markerStyle.setSize(15.0f);
        markerStyle.setHideIfOverlapped(false);
        markerStyle.setColor(new Color((0XFFFFFFFF)));
        if (emphasized && layerId != 20000) {
            markerStyle.setColor(new Color((short) 255, (short) 255, (short) 255, (short) 100));
        }
        Marker marker = new Marker(position, markerStyle.buildStyle());
        // The metadata type is busstations only for that exact icon name and point for every other
        // name. The id is stored as the decimal string of pointId.
        marker.setMetaDataElement("type", new Variant(iconName.equals("busstations") ? "busstations" : "point"));
        marker.setMetaDataElement("id", new Variant(getPointId() + ""));
        return marker;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The && operators short-circuit, so refreshGamified and its update of gamified run only for
     * users at level 2 or above. The group query runs only after that.
     */
    public boolean isGamifiable(Context context) {
        return UserProfile.getInstance(context).getLevel() >= 2 &&
                refreshGamified(context) &&
                hasUserPointsInGroup(context);
    }

    public void setScore(float score) {
        this.score = score;
    }

    /**
     * Hidden features return false before any database query runs. Otherwise this refreshes
     * gamified as a side effect.
     */
    public boolean isAvailableFor(Context context) {
        return !hidden && refreshGamified(context) &&
                hasUserPointsInGroup(context);
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Counts points in this group where the current user is the player or the editor, and returns
     * true only when that count is 0. Example: two matching rows give false. A missing row or a
     * SQL error also gives false.
     */
    public final boolean hasUserPointsInGroup(Context context) {
        try {
            UserProfile userProfile = UserProfile.getInstance(context);
            PreparedStatement st = DatabaseHelper.getConnection(context).prepareStatement("SELECT count(1) as cnt from points WHERE (player_id=? or editor_id=?) and `group`=?");
            st.setInt(1, userProfile.getPlayerId());
            st.setInt(2, userProfile.getPlayerId());
            st.setInt(3, getGroupId());
            ResultSet resultSet = st.executeQuery();
            if (resultSet.next())
                return resultSet.getInt(1) == 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getSubId() {
        return subId;
    }

    public final void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getAddress() {
        return address;
    }

    public void setIconSize(float iconSize) {
        this.iconSize = iconSize;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns early when the feature is invisible or has no position, for every geoType. Any
     * geoType other than Point or Line is styled as a polygon.
     */
    public void addToLayer(Context context, LocalVectorDataSource layer) {
        if (!visible || position == null) return;
        if (geoType == GeoType.Point) {
            Marker marker = toMarker(context);
            if (marker != null)
                layer.add(marker);
        } else {
            try {
                Style style = (geoType == GeoType.Line) ? LayerStyles.createLineStyle(styleName, false) : LayerStyles.createPolygonStyle(styleName, false);
                VectorElementVector vectorElementVector = new VectorElementVector();
                // Elements are collected into a vector first and then added in one addAll. Any
                // Throwable while styling or building is caught, so a failure adds nothing.
                LayerStyles.addElements(vectorElementVector, geoType, geometry, pointId, style, styleName);
                layer.addAll(vectorElementVector);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public double getDistance() {
        return distance;
    }

    public int getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getPointId() {
        return pointId;
    }

    public int getLayerId() {
        return layerId;
    }

    public String getNote() {
        return note;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Joins the decimal strings before parsing. Example: pointId 12 with subId "3" gives "123",
     * which is 123. A subId that is not numeric, or a joined value beyond the long range, throws
     * NumberFormatException.
     */
    public long getLongId() {
        return Long.parseLong(subId != null ? (pointId + subId) : String.valueOf(pointId));
    }

    /**
     * Left-joins the icontype and iconcolor metadata values for this point, so a point without
     * them still yields a row with nulls. Each row is tried in turn, and the first one that
     * produces a tinted bitmap is returned. If no row works, the result is null.
     */
    public final Bitmap loadPointIcon(Context context) {
        PreparedStatement statement;
        ResultSet resultSet;
        try {
            String sql = "SELECT \n" +
                    "icon.point_icon,\n" +
                    "color.point_icon_color\n" +
                    "from points\n" +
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
                    "WHERE points.id=?";
            statement = DatabaseHelper.getConnection(context).prepareStatement(sql);
            statement.setInt(1, getPointId());
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                try {
                    Drawable drawable = LayerStyles.loadIcon(context, resultSet.getString("point_icon"));
                    Bitmap conf = BitmapUtils2.drawableToBitmap(drawable);
                    // The copy is one pixel narrower and shorter than the source, and the source
                    // is drawn onto it. A missing icon or unparsable colour throws here
                    // or below, and the loop then moves on to the next row.
                    Bitmap resBmp = Bitmap.createBitmap(conf.getWidth() - 1, conf.getHeight() - 1, Bitmap.Config.ARGB_8888);
                    Paint paint = new android.graphics.Paint();
                    // The lighting filter multiplies each channel of the icon by the parsed
                    // colour, so white areas take that colour. The add argument 1 is itself a
                    // colour int and touches only the blue channel.
                    ColorFilter filter = new LightingColorFilter(android.graphics.Color.parseColor(resultSet.getString("point_icon_color")), 1);
                    paint.setColorFilter(filter);
                    Canvas canvas = new Canvas(resBmp);
                    canvas.drawBitmap(conf, 0, 0, paint);
                    return resBmp;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getSequence() {
        return sequence;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        // Uses the display title, so a blank title shows the address instead.
        return getDisplayTitle() + "\n" + getDescription();
    }

    public MapPos getPosition() {
        return position;
    }

    public float getScore() {
        return score;
    }

    public int getRank() {
        return rank;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order and encoding here are the parcel format that the Parcel constructor reads back. A
     * byte flag comes before the optional coordinates, and groupCache goes through writeValue so
     * that null stays distinct from false. geoType is written as its string and read back with
     * valueOf, which expects the enum constant name.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(sequence);
        parcel.writeInt(layerId);
        parcel.writeInt(sourceId);
        parcel.writeByte((byte) (gamified ? 1 : 0));
        parcel.writeByte((byte) (position != null ? 1 : 0));
        if (position != null) {
            parcel.writeDouble(position.getX());
            parcel.writeDouble(position.getY());
        }
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(iconName);
        parcel.writeDouble(distance);
        parcel.writeString(address);
        parcel.writeInt(pointId);
        parcel.writeString(phone);
        parcel.writeByte((byte) (hidden ? 1 : 0));
        // The icon bitmap is parcelled with flags 0 and read back with Bitmap's class loader.
        parcel.writeParcelable(icon, 0);
        parcel.writeString(label);
        parcel.writeInt(kind);
        parcel.writeByte((byte) (emphasized ? 1 : 0));
        parcel.writeInt(rank);
        parcel.writeInt(groupId);
        parcel.writeString(note);
        parcel.writeFloat(iconSize);
        parcel.writeValue(groupCache);
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeByte((byte) (selected ? 1 : 0));
        parcel.writeByte((byte) (archived ? 1 : 0));
        parcel.writeInt(renderMode);
        parcel.writeInt(revision);
        parcel.writeInt(lineColor);
        parcel.writeInt(baseColor);
        parcel.writeString(geoType.toString());
        parcel.writeString(styleName);
        // geometry is written last, as a null string when absent.
        parcel.writeString(geometry != null ? geometry.toText() : null);
    }

    public static final Parcelable.Creator<MapFeature> CREATOR = new Parcelable.Creator<MapFeature>() {
        @Override
        public MapFeature createFromParcel(Parcel parcel) {
            return new MapFeature(parcel);
        }

        @Override
        public MapFeature[] newArray(int i) {
            return new MapFeature[i];
        }
    };

    /**
     * A title that is null or only whitespace falls back to the address, which may itself be null.
     */
    public String getDisplayTitle() {
        return (title == null || title.trim().length() == 0) ? address : title;
    }

    public String getIconName() {
        return iconName;
    }

    public float getIconSize() {
        return iconSize;
    }

    /**
     * This is the only ordinary constructor that sets geoType, geometry and styleName, which
     * addToLayer needs to draw lines and polygons.
     */
    public MapFeature(int pointId, MapPos position, GeoType geoType, Geometry geometry, String styleName,
               String title, String description, String iconName, String address) {
        this.pointId = pointId;
        this.position = position;
        this.geoType = geoType;
        this.geometry = geometry;
        this.styleName = styleName;
        this.title = title;
        this.description = description;
        setIconName(iconName);
        setAddress(address);
    }

    /**
     * Same as the six-argument constructor, and also records subId for getLongId.
     */
    public MapFeature(int pointId, MapPos position, String title, String description, String iconName, String address, String subId) {
        this.pointId = pointId;
        this.position = position;
        this.title = title;
        this.description = description;
        setIconName(iconName);
        setAddress(address);
        this.subId = subId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The final fields title,
     * description and pointId are assigned once, at their place in that order.
     */
    public MapFeature(Parcel parcel) {
        sequence = parcel.readInt();
        layerId = parcel.readInt();
        sourceId = parcel.readInt();
        gamified = parcel.readByte() != 0;
        if (parcel.readByte() != 0) {
            position = new MapPos(parcel.readDouble(), parcel.readDouble());
        }
        title = parcel.readString();
        description = parcel.readString();
        iconName = parcel.readString();
        distance = parcel.readDouble();
        address = parcel.readString();
        pointId = parcel.readInt();
        phone = parcel.readString();
        hidden = parcel.readByte() != 0;
        icon = parcel.readParcelable(Bitmap.class.getClassLoader());
        label = parcel.readString();
        kind = parcel.readInt();
        emphasized = parcel.readByte() != 0;
        rank = parcel.readInt();
        groupId = parcel.readInt();
        note = parcel.readString();
        iconSize = parcel.readFloat();
        groupCache = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        visible = parcel.readByte() != 0;
        selected = parcel.readByte() != 0;
        archived = parcel.readByte() != 0;
        renderMode = parcel.readInt();
        revision = parcel.readInt();
        lineColor = parcel.readInt();
        baseColor = parcel.readInt();
        geoType = GeoType.valueOf(parcel.readString());
        styleName = parcel.readString();
        // Geometry text is parsed only when StringUtils.isNotEmpty accepts it. Well-known text
        // that cannot be parsed is logged and leaves geometry null.
        try {
            String txt = parcel.readString();
            if (StringUtils.isNotEmpty(txt)) {
                geometry = new WKTReader().read(txt);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
