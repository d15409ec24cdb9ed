package org.zenvevex.neshan.activities.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.rallevia.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

import app.addpoint.CategoryStepFragment;
import app.addpoint.MapStepFragment;
import app.addpoint.PointMetadataFragment;
import app.addpoint.SelectedItemsStepFragment;
import app.session.UserProfile;
import app.util2.FileUtils;
import database.DatabaseHelper;

/**
 * Adding a place: the wizard goes from the category to the map, lists the place of the same layer
 * nearby, and the information step stores the new place and queues its addPoint job.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPointActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsAPlaceAndQueuesItsJob() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
        // a registered user
        UserProfile.getInstance(context).setName("کاربر نمونه");
        // 40 m from place 4, a hospital
        MapPos pos = MapView.webMercatorProjection.fromWgs84(new MapPos(59.5872, 36.2985));
        Intent intent = new Intent(context, AddPointActivity.class)
                .putExtra("type", 1).putExtra("x", pos.getX()).putExtra("y", pos.getY())
                .putExtra("point_id", -1).putExtra("layer_id", -1)
                .putExtra("map_zoom", 15f).putExtra("map_rotate", 0f)
                .putExtra("map_center_x", pos.getX()).putExtra("map_center_y", pos.getY());
        AddPointActivity activity = Robolectric.buildActivity(AddPointActivity.class, intent).setup().get();
        idle();
        CategoryStepFragment category = (CategoryStepFragment) activity.steps.get(3);
        MapStepFragment map = (MapStepFragment) activity.steps.get(2);
        SelectedItemsStepFragment nearby = (SelectedItemsStepFragment) activity.steps.get(1);
        PointMetadataFragment information = (PointMetadataFragment) activity.steps.get(0);
        assertEquals(3, activity.getViewPager().getCurrentItem());

        // the category shown first is the health one: hospital, pharmacy
        ((ListView) category.getView().findViewById(R.id.groupListView)).performItemClick(null, 0, 0);
        idle();
        assertEquals(10002, activity.getLayerId());
        assertEquals(2, activity.getViewPager().getCurrentItem());

        map.getView().findViewById(R.id.nextLinearLayout).performClick();
        idle();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals(1, nearby.itemsAdapter.getItemCount());
        assertEquals(4, activity.getPoints().get(0).getPointId());

        nearby.getView().findViewById(R.id.nextLinearLayout).performClick();
        idle();
        assertEquals(0, activity.getViewPager().getCurrentItem());
        information.textFields.get(0).setText("درمانگاه نمونه");
        information.getView().findViewById(R.id.nextLinearLayout).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(10002, shadowOf(activity).getResultIntent().getIntExtra("layer_id", 0));
        try (Connection connection = DatabaseHelper.getConnection(context)) {
            ResultSet job = connection.createStatement().executeQuery("SELECT type, data FROM jobs");
            assertTrue(job.next());
            assertEquals("addPoint", job.getString(1));
            int pointId = new org.json.JSONObject(job.getString(2)).getInt("point_id");
            PreparedStatement place = connection.prepareStatement("SELECT layer_id, title FROM view_points_data WHERE id=?");
            place.setInt(1, pointId);
            ResultSet stored = place.executeQuery();
            assertTrue(stored.next());
            assertEquals(10002, stored.getInt(1));
            assertEquals("درمانگاه نمونه", stored.getString(2));
        }
    }
}
