package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util2.FileUtils;

/**
 * Validating one place (PointSubmissionActivity's single-point mode) walks groups: the pending id of
 * a place is the group it is in, read from the shipped database.
 */
@RunWith(RobolectricTestRunner.class)
public class PointQueriesTest {

    private Context context;

    @Before
    public void unzipDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
    }

    @Test
    public void pendingIdOfAPlaceIsItsGroup() {
        // place 1 is in group 7 together with places 2 and 8
        assertEquals(Collections.singletonList(7), PointQueries.loadGroupPointIds(context, 1));
        assertTrue(PointQueries.loadGroupPointIds(context, 999).isEmpty());
    }
}
