/*
 * Manages METADATA_DIC, a table of field definitions per layer, and fills the METADATA table with
 * default values for existing points. The nested Metadata bean is built from JSON by fromJson.
 * insert writes the definition row and then insertMetadataValues copies the default value to every
 * point of that layer. update changes only the definition row, and delete removes only that row.
 */
package app.data.recent;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;

import database.DatabaseHelper;

public class MetadataDao implements PointCallback {
    /**
     * Shared by all methods and never closed here.
     */
    public final Connection connection;

    public MetadataDao(Context context) {
        this.connection = DatabaseHelper.getConnection(context);
    }

    public void delete(int id) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("DELETE FROM METADATA_DIC WHERE id=?");
        statement.setInt(1, id);
        statement.execute();
        statement.close();
    }

    /**
     * The definition row is written before the value rows, whose DIC_ID holds the same id.
     */
    public void insert(Metadata metadata) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(
                "insert INTO METADATA_DIC (ID,LAYER_ID,FIELDVIEWNAME,FIELDNAME,TYPE,DATA,IS_SHOWED,IS_SEARCH) VALUES (?,?,?,?,?,?,?,?)");
        statement.setInt(1, metadata.getId());
        statement.setInt(2, metadata.getLid());
        statement.setString(3, metadata.getFieldViewName());
        statement.setString(4, metadata.getFieldName());
        statement.setString(5, metadata.getType());
        statement.setString(6, metadata.getData());
        // The two booleans are bound with setBoolean, and how they are stored depends on the
        // driver and the column type.
        statement.setBoolean(7, metadata.isShow());
        statement.setBoolean(8, metadata.isSearch());
        statement.execute();
        insertMetadataValues(metadata);
    }

    /**
     * Does nothing when the default value is null or empty. Otherwise INSERT ... SELECT adds one
     * METADATA row for each POINTS row with the layer id. Example: points 10, 11 and 12 on layer 7
     * with metadata id 3 and default "0" give (10,3,"0"), (11,3,"0") and (12,3,"0"). A layer with
     * no points gets no rows. Being final, it cannot be overridden.
     */
    public final void insertMetadataValues(Metadata metadata) throws SQLException {
        if (metadata.getDefaultValue() == null || metadata.getDefaultValue().length() == 0)
            return;
        PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO METADATA (POINT_ID,DIC_ID,VALUE) SELECT ID,?1,?2 FROM POINTS WHERE LAYER_ID=?3");
        statement.setInt(1, metadata.getId());
        statement.setString(2, metadata.getDefaultValue());
        statement.setInt(3, metadata.getLid());
        statement.execute();
    }

    /**
     * Changes only the definition. The default value is not used, so METADATA rows written earlier
     * keep their old values.
     */
    public void update(Metadata metadata) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(
                "UPDATE METADATA_DIC SET LAYER_ID=?2,FIELDVIEWNAME=?3,FIELDNAME=?4,TYPE=?5,DATA=?6,IS_SHOWED=?7,IS_SEARCH=?8 WHERE id=?1");
        statement.setInt(1, metadata.getId());
        statement.setInt(2, metadata.getLid());
        statement.setString(3, metadata.getFieldViewName());
        statement.setString(4, metadata.getFieldName());
        statement.setString(5, metadata.getType());
        statement.setString(6, metadata.getData());
        statement.setBoolean(7, metadata.isShow());
        statement.setBoolean(8, metadata.isSearch());
        statement.execute();
    }

    /**
     * Mutable bean for one field definition plus its default value. Unset fields keep the Java
     * defaults, so defaultValue stays null when parsing stops early.
     */
    public static class Metadata {
        public int id;
        /**
         * Filled from the JSON key "layer_id" and written to the LAYER_ID column, and also used to
         * choose the points that receive default values.
         */
        public int lid;
        public String fieldName;
        public String fieldViewName;
        public String type;
        public String data;
        public boolean search;
        public boolean show;
        public String defaultValue;

        public String getData() {
            return data;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFieldViewName() {
            return fieldViewName;
        }

        public int getId() {
            return id;
        }

        public int getLid() {
            return lid;
        }

        public String getType() {
            return type;
        }

        public boolean isSearch() {
            return search;
        }

        public boolean isShow() {
            return show;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setFieldViewName(String fieldViewName) {
            this.fieldViewName = fieldViewName;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLid(int lid) {
            this.lid = lid;
        }

        public void setSearch(boolean search) {
            this.search = search;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Any missing or wrongly typed key throws. The catch prints it and returns the partly
         * filled object, so every field after the failing key keeps its default.
         */
        public static Metadata fromJson(JSONObject jMeta) {
            Metadata meta = new Metadata();
            try {
                meta.setId(jMeta.getInt("id"));
                meta.setLid(jMeta.getInt("layer_id"));
                meta.setFieldName(jMeta.getString("fieldname"));
                meta.setFieldViewName(jMeta.getString("view_fieldname"));
                meta.setType(jMeta.getString("type"));
                meta.setData(jMeta.getString("data"));
                // Only the number 1 makes search true, so 0 and also 2 both give false.
                meta.setSearch(jMeta.getInt("is_search") == 1);
                meta.setShow(jMeta.getInt("is_showed") == 1);
                // "default" is read last, so any earlier failure leaves defaultValue null and
                // insertMetadataValues then adds no value rows.
                meta.setDefaultValue(jMeta.getString("default"));
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            return meta;
        }

        @Override
        public String toString() {
            return "Metadata{" +
                    "defaultValue='" + defaultValue + '\'' +
                    ", show=" + show +
                    ", search=" + search +
                    ", data='" + data + '\'' +
                    ", type='" + type + '\'' +
                    ", fieldViewName='" + fieldViewName + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", lid=" + lid +
                    ", id=" + id +
                    '}';
        }
    }
}
