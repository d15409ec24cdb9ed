/*
 * Checks that the layer DAOs write pack rows into the unpacked app database in a shape that joins
 * the way the layers menu reads it. The first test adds a category, a layer and the link between
 * them. The second updates and then deletes a layer by its id. The third adds a dictionary field
 * whose default must reach the points of its layer. Each test opens its own DAOs, reads rows back
 * through a DAO's public connection with plain SQL, and closes the connections it opened.
 */
package app.data.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util2.FileUtils;

/**
 * A pack sync writes the layers menu's rows (categories, layers, their links and the metadata
 * dictionary) into the shipped database through the layer DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerDaoTest {

    /**
     * The application context that every DAO in these tests opens its database from.
     */
    private Context context;

    /**
     * Runs before each test and unpacks the zurich.zip asset into the app's databases directory,
     * where the DAOs look for the database.
     */
    @Before
    public void unzipDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
    }

    /** A new layer from a pack is listed under its new category, with its icon named by its table. */
    @Test
    public void packLayerIsListedUnderItsCategory() throws Exception {
        CategoryDao categories = new CategoryDao(context);
        // Category 60 goes in first so the link written further down has a category to join to;
        // without it the joined query below returns no row.
        categories.insert(60, "گردشگری", 8, false);

        LayerDao layers = new LayerDao(context);
        // The JSON gives layer_icon as a URL, yet the check below expects the stored icon to equal
        // the table name, museum.
        layers.insert(LayerDao.Layer2.fromJson(new JSONObject("{id: 10007, name: 'موزه', title: 'موزه',"
                + " type: 'point', style: '', table: 'museum', similar: 'گنجینه', altername: 'موزه',"
                + " is_gamification: 1, layer_icon: 'http://icons.example/museum.png',"
                + " zoom_level_icon_visibility: 15, zoom_level_text_visibility: 16, flag: -1, boost: 2,"
                + " related_titles: 'تاریخ'}")));

        LayerCategoryDao links = new LayerCategoryDao(context);
        // Here start_date is the text 'null', not a JSON null; the row read back must still hold
        // SQL NULL for it.
        links.insert(LayerCategoryDao.LayerCategory.fromJson(new JSONObject(
                "{layer_id: 10007, category_id: 60, order: 1, start_date: 'null', end_date: '2099-01-01 00:00:00'}")));

        // Both joins are inner joins, so a row comes back only if the layer, its link and the
        // category all exist and match on their ids.
        PreparedStatement query = layers.connection.prepareStatement(
                "SELECT category.name AS cat, layers.`table`, layers.icon, cl.start_date, cl.end_date FROM layers"
                        + " JOIN layers_categories AS cl ON (layers.id = cl.layer_id)"
                        + " JOIN category ON (category.id = cl.category_id) WHERE layers.id = ?");
        query.setInt(1, 10007);
        ResultSet row = query.executeQuery();
        assertTrue(row.next());
        assertEquals("گردشگری", row.getString("cat"));
        assertEquals("museum", row.getString("table"));
        assertEquals("museum", row.getString("icon"));
        // getTimestamp gives null for a NULL column, so this shows the 'null' text was not stored
        // as a date.
        assertNull(row.getTimestamp("start_date"));
        // Timestamp.toString prints fractional seconds, which is why the whole-second value reads
        // back with a trailing ".0".
        assertEquals("2099-01-01 00:00:00.0", row.getTimestamp("end_date").toString());
        // a link that comes without dates has none
        links.insert(LayerCategoryDao.LayerCategory.fromJson(new JSONObject("{layer_id: 10001, category_id: 60, order: 2}")));
        // This link is read straight from layers_categories, so the check does not depend on rows
        // for layer 10001 in the other tables.
        row = layers.connection.createStatement().executeQuery("SELECT start_date, end_date FROM layers_categories WHERE layer_id = 10001 AND category_id = 60");
        assertTrue(row.next());
        // With no start_date or end_date keys in the JSON, both columns read back as null.
        assertNull(row.getString(1));
        assertNull(row.getString(2));
        // Each DAO holds its own connection, so all three are closed.
        categories.connection.close();
        layers.connection.close();
        links.connection.close();
    }

    /** An edited layer keeps its id; a deleted one is gone. */
    @Test
    public void updateRewritesTheLayerByItsId() throws Exception {
        LayerDao layers = new LayerDao(context);
        // This JSON is passed to update, not insert, so the existing row with id 10004 is
        // rewritten and no new row is added.
        LayerDao.Layer2 layer = LayerDao.Layer2.fromJson(new JSONObject("{id: 10004, name: 'داروخانه',"
                + " title: 'داروخانه شبانه‌روزی', type: 'point', table: 'pharmacy', similar: 'دارو',"
                + " altername: 'داروخانه', is_gamification: 1, layer_icon: '', zoom_level_icon_visibility: 14,"
                + " zoom_level_text_visibility: 16, flag: -1, boost: 3, related_titles: 'دارو'}"));
        layers.update(layer);

        // Reading back title and icon zoom shows that the new values replaced the old row's
        // values.
        ResultSet row = layers.connection.createStatement()
                .executeQuery("SELECT title, zoom_level_icon_visibility FROM layers WHERE id = 10004");
        assertTrue(row.next());
        assertEquals("داروخانه شبانه‌روزی", row.getString(1));
        assertEquals(14, row.getInt(2));

        // delete takes only the layer id; the query after it must find no row.
        layers.delete(10004);
        assertFalse(layers.connection.createStatement().executeQuery("SELECT * FROM layers WHERE id = 10004").next());
        layers.connection.close();
    }

    /** A new field of the dictionary gives every point of its layer the field's default value. */
    @Test
    public void newFieldGivesEveryPointOfItsLayerTheDefault() throws Exception {
        MetadataDao metadata = new MetadataDao(context);
        // Dictionary entry 90 belongs to layer 10001 and carries a default value; inserting it is
        // expected to write that value for the layer's points as well.
        metadata.insert(MetadataDao.Metadata.fromJson(new JSONObject("{id: 90, layer_id: 10001,"
                + " fieldname: 'open', view_fieldname: 'ساعت کار', type: 'text', data: '', is_search: 0,"
                + " is_showed: 1, default: '۸ تا ۲۳'}")));

        // One query returns two counts: metadata rows of dictionary 90 that hold the default, and
        // the points of layer 10001.
        ResultSet counts = metadata.connection.createStatement().executeQuery(
                "SELECT (SELECT count(*) FROM metadata WHERE dic_id = 90 AND value = '۸ تا ۲۳'),"
                        + " (SELECT count(*) FROM points WHERE layer_id = 10001)");
        assertTrue(counts.next());
        // The layer has 4 points in this database. The first count must equal the second, so there
        // are as many rows with the default as there are points.
        assertEquals(4, counts.getInt(2));
        assertEquals(counts.getInt(2), counts.getInt(1));
        metadata.connection.close();
    }
}
