/*
 * Deletes, inserts and updates rows of the LAYERS table through one JDBC connection taken from
 * DatabaseHelper in the constructor. The nested Layer2 is a mutable bean that fromJson fills from
 * a JSON object. insert and update read its getters and bind the same fifteen values at the same
 * indexes. A layer usually goes JSON to Layer2.fromJson to insert or update, and delete needs only
 * the id.
 */
package app.data.recent;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;

import database.DatabaseHelper;

public class LayerDao implements PointCallback {
    /**
     * Shared by all three methods and never closed here.
     */
    public final Connection connection;

    public LayerDao(Context context) {
        this.connection = DatabaseHelper.getConnection(context);
    }

    public void delete(int id) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("DELETE FROM LAYERS WHERE id=?");
        statement.setInt(1, id);
        statement.execute();
        statement.close();
    }

    /**
     * Binds the fifteen parameters in the order of the column list. TABLE and TYPE are in
     * backquotes because both are SQL keywords. Adding or moving a column means changing both this
     * list and the binding lines, and keeping update the same.
     */
    public void insert(Layer2 layer) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO LAYERS (ID, NAME, `TABLE`, `TYPE`, ICON, ISGAMIFICATION, TITLE, SIMILAR, ALTER_NAME, ZOOM_LEVEL_ICON_VISIBILITY, ZOOM_LEVEL_TEXT_VISIBILITY, FLAG, BOOST, RELATED_TITLES, STYLE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        statement.setInt(1, layer.getId());
        statement.setString(2, layer.getName());
        statement.setString(3, layer.getTable());
        statement.setString(4, layer.getType());
        statement.setString(5, layer.getTable());
        statement.setInt(6, layer.getGamification());
        statement.setString(7, layer.getTitle());
        statement.setString(8, layer.getSimilar());
        statement.setString(9, layer.getAlterName());
        statement.setInt(10, layer.getZoomLevelIconVisibility());
        statement.setInt(11, layer.getZoomLevelTextVisibility());
        statement.setInt(12, layer.getFlag());
        // boost is a float, so setFloat sends the value as fromJson narrowed it from a JSON
        // double.
        statement.setFloat(13, layer.getBoost());
        statement.setString(14, layer.getRelatedTitles());
        statement.setString(15, layer.getStyle());
        statement.execute();
        statement.close();
    }

    /**
     * Uses numbered placeholders, so id binds at index 1 although its WHERE clause comes last, and
     * indexes 2 to 15 are the same as in insert. A layer whose id has no row updates nothing and
     * raises no error.
     */
    public void update(Layer2 layer) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(
                "UPDATE LAYERS SET NAME=?2, `TABLE`=?3, `TYPE`=?4, ICON=?5, ISGAMIFICATION=?6, TITLE=?7, " +
                        "SIMILAR=?8, ALTER_NAME=?9, ZOOM_LEVEL_ICON_VISIBILITY=?10, ZOOM_LEVEL_TEXT_VISIBILITY=?11, " +
                        "FLAG=?12,  BOOST=?13,  RELATED_TITLES=?14,  STYLE=?15  WHERE id=?1");
        statement.setInt(1, layer.getId());
        statement.setString(2, layer.getName());
        statement.setString(3, layer.getTable());
        statement.setString(4, layer.getType());
        statement.setString(5, layer.getTable());
        statement.setInt(6, layer.getGamification());
        statement.setString(7, layer.getTitle());
        statement.setString(8, layer.getSimilar());
        statement.setString(9, layer.getAlterName());
        statement.setInt(10, layer.getZoomLevelIconVisibility());
        statement.setInt(11, layer.getZoomLevelTextVisibility());
        statement.setInt(12, layer.getFlag());
        statement.setFloat(13, layer.getBoost());
        statement.setString(14, layer.getRelatedTitles());
        statement.setString(15, layer.getStyle());
        statement.execute();
        statement.close();
    }

    /**
     * Fields are public and also have getters and setters, so either can change them. Fields that
     * are never set keep the Java defaults, 0 for numbers and null for strings.
     */
    public static class Layer2 {
        public int id;
        public String name;
        public String table;
        public String type;
        public String iconUrl;

        public int getGamification() {
            return gamification;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getName() {
            return name;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setZoomLevelIconVisibility(int zoomLevelIconVisibility) {
            this.zoomLevelIconVisibility = zoomLevelIconVisibility;
        }

        public void setZoomLevelTextVisibility(int zoomLevelTextVisibility) {
            this.zoomLevelTextVisibility = zoomLevelTextVisibility;
        }

        /**
         * Filled from the JSON key "is_gamification" and written as an int to the ISGAMIFICATION
         * column.
         */
        public int gamification;

        public String getAlterName() {
            return alterName;
        }

        public float getBoost() {
            return boost;
        }


        public int getFlag() {
            return flag;
        }

        public int getZoomLevelIconVisibility() {
            return zoomLevelIconVisibility;
        }

        public int getZoomLevelTextVisibility() {
            return zoomLevelTextVisibility;
        }

        public void setAlterName(String alterName) {
            this.alterName = alterName;
        }

        public void setBoost(float boost) {
            this.boost = boost;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public void setGamification(int gamification) {
            this.gamification = gamification;
        }

        public String title;
        public String similar;

        public String getIconUrl() {
            return iconUrl;
        }

        public String alterName;
        public int zoomLevelIconVisibility;
        public int zoomLevelTextVisibility;
        public int flag;
        public String style;

        public void setStyle(String style) {
            this.style = style;
        }

        public float boost;
        public String relatedTitles;

        public String getStyle() {
            return style;
        }

        public String getRelatedTitles() {
            return relatedTitles;
        }

        /**
         * Reads the keys in a fixed order. The first one that is missing or of the wrong type
         * throws, the catch prints the trace, and the partly filled layer is still returned, so
         * the caller cannot tell. Example: without "similar", id, name, title, type, style and
         * table are set, but similar, alterName, gamification, iconUrl, both zoom levels, flag,
         * boost and relatedTitles keep their defaults.
         */
        public static Layer2 fromJson(JSONObject jLayer) {
            Layer2 layer = new Layer2();
            try {
                layer.setId(jLayer.getInt("id"));
                layer.setName(jLayer.getString("name"));
                layer.setTitle(jLayer.getString("title"));
                layer.setType(jLayer.getString("type"));
                // optString returns an empty string when "style" is absent, so style is the only
                // string field here whose absence never stops parsing.
                layer.setStyle(jLayer.optString("style"));
                layer.setTable(jLayer.getString("table"));
                layer.setSimilar(jLayer.getString("similar"));
                // The JSON key is "altername" in lower case, unlike the alterName field.
                layer.setAlterName(jLayer.getString("altername"));
                layer.setGamification(jLayer.getInt("is_gamification"));
                layer.setIconUrl(jLayer.getString("layer_icon"));
                layer.setZoomLevelIconVisibility(jLayer.getInt("zoom_level_icon_visibility"));
                layer.setZoomLevelTextVisibility(jLayer.getInt("zoom_level_text_visibility"));
                layer.setFlag(jLayer.getInt("flag"));
                // getDouble also takes numeric strings, and the cast to float can lose precision,
                // so boost may differ slightly from the JSON value.
                layer.setBoost((float) jLayer.getDouble("boost"));
                layer.setRelatedTitles(jLayer.getString("related_titles"));
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            return layer;
        }

        public int getId() {
            return id;
        }

        public String getSimilar() {
            return similar;
        }

        public String getTable() {
            return table;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRelatedTitles(String relatedTitles) {
            this.relatedTitles = relatedTitles;
        }

        public void setSimilar(String similar) {
            this.similar = similar;
        }

        /**
         * style is not included in this string, so it does not show in logged layers.
         */
        @Override
        public String toString() {
            return "Layer{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", table='" + table + '\'' +
                    ", type='" + type + '\'' +
                    ", iconURL='" + iconUrl + '\'' +
                    ", gamification=" + gamification +
                    ", title='" + title + '\'' +
                    ", similar='" + similar + '\'' +
                    ", alterName='" + alterName + '\'' +
                    ", zoomLevelIconVisibility=" + zoomLevelIconVisibility +
                    ", zoomLevelTextVisibility=" + zoomLevelTextVisibility +
                    ", flag=" + flag +
                    ", boost=" + boost +
                    ", relatedTitles=" + relatedTitles +
                    '}';
        }
    }
}
