/*
 * Reads the wizard's starting state from the intent, builds the step fragments for the given type
 * and shows them in a pager. It then serves as the shared state that the steps read and change
 * through its getters and setters. Steps call loadSimilarPoints to fill points from the spatial
 * database around the current position. They call checkDistance to refuse a move that goes too
 * far. Camera and gallery results are passed on to the information step, and the camera's target
 * URI is kept across recreation.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rallevia.core.MapPos;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.addpoint.CategoryStepFragment;
import app.addpoint.MapStepFragment;
import app.addpoint.PointMetadataFragment;
import app.addpoint.SelectedItemsStepFragment;
import app.data.LayerStyles;
import app.feature.MapFeature;
import app.ui.base.BaseActivity;
import app.util2.GeoUtils;
import database.DatabaseHelper;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * Host of the add-point wizard, started by ActivityLauncher.startAddPointActivity with request 2.
 * The steps sit in the pager in reverse order, the first step at the highest index, and the wizard
 * opens on it: category, map, nearby points of the same layer, place information.
 * <p>
 * Types: 1 and 5 add a place (5 without a position), 12 adds an event, 9 a personal place (layer
 * 20000); 2 and 10 only move a place, 11 only edits its information; 3, 6, 7 and 8 edit a place's
 * position and information. An edit that gives no layer takes the layer of the place.
 */
public class AddPointActivity extends BaseActivity {

    /**
     * Farthest an edit may move a place from where it was, in meters.
     */
    public static final int MAX_MOVE_DISTANCE = 500;

    /**
     * Where the camera writes the photo that the information step asked for (request 6001).
     */
    public Uri photoUri;

    /**
     * One of the type codes listed above; 1 when the intent gives none.
     */
    public int type;
    /**
     * -1 when no place is given; a value above 0 marks an edit of an existing place.
     */
    public int pointId;
    /**
     * -1 until the intent, the place's own layer or setLayerId provides one.
     */
    public int layerId;
    /**
     * The chosen position, -1 for each coordinate when the intent has none; the steps move it
     * through setPointX and setPointY.
     */
    public double pointX, pointY;
    /**
     * Where the place being edited was.
     */
    public double startX, startY;
    public float mapZoom;
    public float mapRotation;
    public MapPos mapPos;
    /**
     * Filled by loadSimilarPoints; getPoints hands out this same list object.
     */
    public final ArrayList<MapFeature> points = new ArrayList<>();
    /**
     * Kept in pager order, which is the reverse of the order the user walks through.
     */
    public final List<Fragment> steps = new ArrayList<>();

    public Toolbar toolbar;
    public ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_point);
        // The camera may return after the activity was recreated, so the target URI saved in
        // onSaveInstanceState is restored before onActivityResult needs it.
        if (savedInstanceState != null)
            photoUri = savedInstanceState.getParcelable("photo_uri");
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 1);
        pointX = intent.getDoubleExtra("x", -1);
        pointY = intent.getDoubleExtra("y", -1);
        // Kept unchanged so that checkDistance can measure from the original position.
        startX = pointX;
        startY = pointY;
        pointId = intent.getIntExtra("point_id", -1);
        layerId = intent.getIntExtra("layer_id", -1);
        // Without map extras the camera starts at zoom 14 with no rotation, centered on the given
        // position.
        mapZoom = intent.getFloatExtra("map_zoom", 14);
        mapRotation = intent.getFloatExtra("map_rotate", 0);
        mapPos = new MapPos(intent.getDoubleExtra("map_center_x", pointX), intent.getDoubleExtra("map_center_y", pointY));

        // Only an edit of a known place looks up its layer, and only when the intent gave none; a
        // place that isn't found leaves -1.
        if (layerId == -1 && pointId > 0) {
            MapFeature point = LayerStyles.getPointById(this, pointId);
            if (point != null)
                layerId = point.getLayerId();
        }

        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.viewPager);

        // The steps title the toolbar as they are shown; the first one is shown before it is
        // added, so the toolbar starts with its title.
        switch (type) {
            // Information only.
            case 11:
                steps.add(new PointMetadataFragment());
                toolbar.setTitle(R.string.add_step_4_title);
                break;
            // Map only.
            case 2:
            case 10:
                steps.add(new MapStepFragment());
                toolbar.setTitle(R.string.add_step_2_title);
                break;
            // For example, type 3 gives [information, nearby, map], and type 1 also adds category
            // at index 3; the pager then starts at index 2 or 3 respectively.
            default:
                steps.add(new PointMetadataFragment());
                steps.add(new SelectedItemsStepFragment());
                steps.add(new MapStepFragment());
                toolbar.setTitle(R.string.add_step_2_title);
                if (type == 1 || type == 5 || type == 12) {
                    steps.add(new CategoryStepFragment());
                    toolbar.setTitle(R.string.add_step_1_title);
                }
                break;
        }
        // Every step is made at once: the information step builds its fields when it is shown, and
        // the map step may jump over the step between.
        viewPager.setOffscreenPageLimit(steps.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return steps.get(position);
            }

            @Override
            public int getCount() {
                return steps.size();
            }
        });
        // Opens on the highest index, the first step, without a scroll animation.
        viewPager.setCurrentItem(steps.size() - 1, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    public int getAddPointType() {
        return type;
    }

    public int getPointId() {
        return pointId;
    }

    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public double getPointX() {
        return pointX;
    }

    public void setPointX(double pointX) {
        this.pointX = pointX;
    }

    public double getPointY() {
        return pointY;
    }

    public void setPointY(double pointY) {
        this.pointY = pointY;
    }

    public MapPos getMapPos() {
        return mapPos;
    }

    public float getMapZoom() {
        return mapZoom;
    }

    public float getMapRotation() {
        return mapRotation;
    }

    public ArrayList<MapFeature> getPoints() {
        return points;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The places of the chosen layer within 100 meters of the chosen position, nearest first,
     * without the place being edited; the third step lists them so that a place is not added twice.
     */
    public void loadSimilarPoints() {
        // Emptied first, so a failed query leaves only the rows read before the failure.
        points.clear();
        try {
            PreparedStatement statement = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(this)).prepareStatement(
                    "SELECT ID, ST_X(ST_CENTROID(GEOMETRY)) as X, ST_Y(ST_CENTROID(GEOMETRY)) as Y," +
                    " LOWER(ST_GEOMETRYTYPE(GEOMETRY)) AS geo_type, GEOMETRY AS geom, TYPE, NAME, TITLE, DESCRIPTION," +
                    " PLAYER_ID, PLAYER_NAME, EDITOR_ID, EDITOR_NAME, IS_TRANSPARENT, SERVER_ID, `GROUP`, is_validate, layer_id, style," +
                    " ST_DISTANCE(GEOMETRY, ST_GEOMFROMTEXT(?1, 3857)) AS distance" +
                    " FROM VIEW_POINTS_DATA WHERE layer_id=?2 AND id<>?3" +
                    " AND ST_BUFFER(ST_GEOMFROMTEXT(?1, 3857), 100) && GEOMETRY" +
                    " AND ST_DISTANCE(GEOMETRY, ST_GEOMFROMTEXT(?1, 3857)) < 100" +
                    " ORDER BY distance");
            // One WKT point fills all three uses of ?1. Locale.US keeps the decimal point a dot,
            // and in EPSG:3857 the 100 is meters. The buffer && test is a bounding-box prefilter,
            // which the exact distance test then narrows.
            statement.setString(1, String.format(Locale.US, "POINT (%f %f)", pointX, pointY));
            statement.setInt(2, layerId);
            // For a new place pointId is -1, so id<>?3 excludes nothing.
            statement.setInt(3, pointId);
            SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
            MapFeature point;
            // Reads rows until readPoint gives null, attaching each row's distance to its feature.
            while ((point = LayerStyles.readPoint(rs)) != null) {
                point.setDistance(rs.getDouble("distance"));
                points.add(point);
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An edit may move a place at most MAX_MOVE_DISTANCE meters from where it was; a new place may
     * go anywhere. Says why when it refuses.
     */
    public boolean checkDistance() {
        // A non-positive pointId means a new place, which is never limited.
        if (pointId <= 0)
            return true;
        double distance = GeoUtils.haversineDistance(new MapPos(startX, startY), new MapPos(pointX, pointY));
        // For example, a move of 600 m exceeds 500 and is refused, while exactly 500 passes.
        if (distance > MAX_MOVE_DISTANCE) {
            Toast.makeText(this, getString(R.string.add_point_too_far, MAX_MOVE_DISTANCE), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The photo for the information step: 6001 from the camera into photoUri, 6002 picked from the
     * gallery.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery leaves the current image untouched.
        if (resultCode != Activity.RESULT_OK)
            return;
        Uri image = null;
        // The camera writes to photoUri, so its result needs no data intent; the gallery's URI
        // comes in data.
        if (requestCode == 6001)
            image = photoUri;
        else if (requestCode == 6002 && data != null)
            image = data.getData();
        if (image == null)
            return;
        // Searches the fragment manager's fragments rather than steps, and every information step
        // found gets the image as a string.
        for (Fragment step : getSupportFragmentManager().getFragments()) {
            if (step instanceof PointMetadataFragment)
                ((PointMetadataFragment) step).setImage(image.toString());
        }
    }
}
