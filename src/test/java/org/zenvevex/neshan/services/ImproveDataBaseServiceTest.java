/*
 * Fills a points table in the app's H2 database, then deletes most of it. It runs
 * ImproveDataBaseService once on the calling thread and checks that the .mv.db file got smaller
 * while the remaining rows are intact.
 */
package org.zenvevex.neshan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DatabaseHelper;

/**
 * The periodic compaction of the app's database: the file shrinks and its data stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ImproveDataBaseServiceTest {

    @Test
    public void compactsTheDatabaseAndKeepsItsData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (Connection connection = DatabaseHelper.getConnection(context); Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE points (id INT PRIMARY KEY, title VARCHAR)");
            // SYSTEM_RANGE(1, 5000) yields 5000 rows. Each title is 500 spaces followed by the id,
            // so id 42 gives 502 characters.
            st.execute("INSERT INTO points SELECT X, SPACE(500) || X FROM SYSTEM_RANGE(1, 5000)");
            // Leaves ids 1 to 10, so most of the file becomes free space that compaction can give
            // back.
            st.execute("DELETE FROM points WHERE id > 10");
        }
        File file = new File(context.getApplicationInfo().dataDir + "/databases/" + DatabaseHelper.DATABASE_NAME + ".mv.db");
        long before = file.length();

        Robolectric.buildService(ImproveDataBaseService.class).create().get().onHandleIntent(new Intent());

        // Only a strictly smaller file passes; an unchanged size fails.
        assertTrue(file.length() < before);
        try (Connection connection = DatabaseHelper.getConnection(context); Statement st = connection.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT COUNT(*), MAX(id) FROM points");
            rs.next();
            // The rows left can only be ids 1 to 10, so a count of 10 with a maximum of 10 means
            // all of them survived.
            assertEquals(10, rs.getInt(1));
            assertEquals(10, rs.getInt(2));
        }
    }
}
