package org.zenvevex.neshan.model.BottomSheetLayout;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util2.FileUtils;
import database.DatabaseHelper;

/**
 * The bus stop sheet's rows: the lines of a stop of the shipped database, read as the sheet reads
 * them, with the stored line number shown without ".0" and the line's kinds as tags.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomSheetLayoutBusItemTest {

    @Test
    public void busStopLinesCarryTheirNumberAndTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
        List<BottomSheetLayoutBusItem> lines = new ArrayList<>();
        try (Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(context))) {
            PreparedStatement statement = connection.prepareStatement("SELECT BUS_LINES.* FROM BUS_LINES JOIN STATION_LINE ON BUS_LINES.ID = STATION_LINE.LINE_ID WHERE STATION_LINE.STATION_ID = ? ORDER BY BUS_LINES.ID");
            // the stop of Haram - Bab al-Javad, on lines 1 and 82
            statement.setInt(1, 6);
            SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
            while (rs.next()) {
                lines.add(new BottomSheetLayoutBusItem(rs));
            }
        }

        assertEquals(2, lines.size());
        BottomSheetLayoutBusItem brt = lines.get(0);
        assertEquals("1", brt.lineNumber);
        // the kinds in their fixed order, then the line's own tag
        List<String> tags = new ArrayList<>();
        for (BottomSheetLayoutTagItem tag : brt.tagItems) {
            tags.add(tag.text);
        }
        assertEquals(List.of("شب\u200cکار", "تندرو", "بی\u200cآر\u200cتی", "بی آر تی"), tags);
        assertEquals("82", lines.get(1).lineNumber);
        assertEquals("مینی\u200cبوس", lines.get(1).tagItems.get(0).text);
    }
}
