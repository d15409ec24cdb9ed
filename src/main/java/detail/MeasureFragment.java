/*
 * Lets the user measure a path length or a polygon area on the map by dropping points at the map
 * focus. The ordered points list is the shared state: each add or undo redraws pins and the route
 * through the float map fragment, then calls updateResult, which shows length or area depending on
 * isLineMode. onCreateView must run bindViews4 first, because it finds the views and creates the
 * list. After that, initViews styles the views, addPointFromArguments seeds the first point from
 * the "x" and "y" arguments, and the click listeners are attached last.
 */
package detail;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rallevia.core.MapPos;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.mapui.MapBaseFragment;

import app.util2.FontManager;
import app.util2.GeoUtils;
import app.util2.MapLayers;
import app.util2.StringUtils;

public class MeasureFragment extends MapBaseFragment {

	public ImageButton addButton;
	public ImageButton undoButton;
	public ImageButton modeButton;

	public TextView titleText2;
	/**
	 * Vertices in tap order; it only exists after bindViews4, so every other method depends on
	 * that call having run.
	 */
	public ArrayList<MapPos> points;
	/**
	 * True shows summed length, false shows area and draws the polygon; it is forced back to true
	 * whenever fewer than three points remain.
	 */
	public boolean isLineMode = true;
	public static float markerOffset = 114;

	private void onAddClicked(View v) {
		addFocusPoint();
	}

	private void onUndoClicked(View v) {
		if (getFloatMapFragment() == null || getMapView() == null) return;

		// The route is cleared here and rebuilt from the remaining points by the loop below.
		getFloatMapFragment().clearRoute();

		MapView map = getMapView();
		// The camera centres on the last point, keeping the current zoom, before that point is
		// removed from the list.
		MapPos point = points.get(points.size() - 1);
		map.setFocusAndZoom(point, getMapView().getZoom(), 0.3f);

		points.remove(points.size() - 1);
		updateResult();

		// storeInArray is false so pins and route are redrawn without adding list entries twice;
		// each call also reruns updateResult.
		for (MapPos p : points)
			addPoint(p, false);

		// Once a single point remains, undo is hidden, so the seed point cannot be removed with
		// this button.
		if (points.size() < 2)
			undoButton.setVisibility(View.GONE);

		// With fewer than three points there is no polygon, so the toggle is hidden and reset to
		// the area icon, and length mode is restored; otherwise area mode redraws the polygon from
		// the shortened list.
		if (points.size() < 3) {
			modeButton.setVisibility(View.GONE);
			modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
			getFloatMapFragment().clearPolygon();
			isLineMode = true;
			updateResult();
		} else if (!isLineMode) {
			getFloatMapFragment().showPolygon(MapLayers.createStyledPolygon(
					0xBBFFBA7A,
					3.2f,
					points.toArray(new MapPos[points.size()])
			));
		}
	}

	private void onModeClicked(View v) {
		if (getFloatMapFragment() == null) return;

		// The button icon always shows the mode a tap switches to, so entering area mode puts the
		// line icon on it.
		if (isLineMode) {
			modeButton.setImageResource(R.drawable.ic_measure_line_white_24dp);
			getFloatMapFragment().showPolygon(MapLayers.createStyledPolygon(
					0xBBFFBA7A,
					3.2f,
					points.toArray(new MapPos[points.size()])
			));
		} else {
			modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
			getFloatMapFragment().clearPolygon();
		}

		// The flag is flipped after drawing so that updateResult reports the newly chosen mode.
		isLineMode = !isLineMode;
		updateResult();
	}

	public final void showLengthResult() {
		if (points.size() < 2) {
			titleText2.setText("لطفا یک نقطه دیگر انتخاب کنید.");
			return;
		}

		double total = 0;
		// Sums the haversine distances between consecutive points; for A, B, C this is AB plus BC,
		// with no closing segment back to A.
		for (int i = 0; i < points.size() - 1; i++)
			total += GeoUtils.haversineDistance(points.get(i), points.get(i + 1));

		titleText2.setText(String.format("طول خط: %s", StringUtils.formatDistance(total)));
	}

	// Closed ring: the first point is repeated at the end
	public final Coordinate[] buildRingCoordinates() {
		// Three points give size 4, with coords[3] copying points[0]; an empty list makes get(0)
		// throw.
		final int size = points.size() + 1;
		Coordinate[] coords = new Coordinate[size];
		for (int i = 0; i < points.size(); i++) {
			MapPos point = points.get(i);
			coords[i] = new Coordinate(point.getX(), point.getY());
		}
		MapPos first = points.get(0);
		coords[size - 1] = new Coordinate(first.getX(), first.getY());
		return coords;
	}

	public final void showAreaResult() {
		// Three points give a four-coordinate ring, the smallest closed ring JTS accepts for a
		// polygon shell.
		if (points.size() < 3) {
			titleText2.setText("لطفا یک نقطه دیگر انتخاب کنید.");
			return;
		}

		final GeometryFactory factory = new GeometryFactory();
		Coordinate[] ring = buildRingCoordinates();
		MapPos ref = points.get(0);
		// Each coordinate becomes its offset in meters from the first point, so getArea returns
		// square meters; the first and last entries both map to (0, 0).
		for (int i = 0; i < ring.length; i++)
			ring[i] = toLocalMeters(ref, new MapPos(ring[i].x, ring[i].y));
		Polygon area = factory.createPolygon(ring);
		// Area is computed by JTS on the points placed in meters around the first point.
		titleText2.setText(String.format(Locale.US, "مساحت: %d مترمربع", Math.round(area.getArea())));
	}

	private Coordinate toLocalMeters(MapPos ref, MapPos p) {
		// east is measured along the X axis at ref's Y and north along the Y axis at ref's X; a
		// point with larger X and smaller Y than ref maps to (+east, -north).
		double east = GeoUtils.haversineDistance(ref, new MapPos(p.getX(), ref.getY()));
		double north = GeoUtils.haversineDistance(ref, new MapPos(ref.getX(), p.getY()));
		return new Coordinate(p.getX() < ref.getX() ? -east : east, p.getY() < ref.getY() ? -north : north);
	}

	public final void updateResult() {
		if (isLineMode)
			showLengthResult();
		else
			showAreaResult();
	}

	public final void bindViews4(View v) {
		titleText2 = (TextView) v.findViewById(R.id.tvTitle);
		addButton = (ImageButton) v.findViewById(R.id.ibAdd);
		undoButton = (ImageButton) v.findViewById(R.id.ibUndo);
		modeButton = (ImageButton) v.findViewById(R.id.ibMode);
		// A fresh list is made on every view inflation, so recreating the view drops all earlier
		// points.
		points = new ArrayList<>();
	}

	public final void moveCameraNear(MapPos point) {
		MapPos[] positions = MapLayers.bufferPoint(point, 50);
		// The camera focuses on one randomly chosen position from bufferPoint rather than on the
		// point itself.
		int random = new Random().nextInt(positions.length);
		point = positions[random];

		MapView map = getMapView();
		map.setFocusAndZoom(point, getMapView().getZoom(), 0.3f);
	}

	public final void addPoint(MapPos point, boolean storeInArray) {
		// When storeInArray is false, only the map drawing and the result text are refreshed.
		if (storeInArray)
			points.add(point);

		getFloatMapFragment().addPin(point);
		getFloatMapFragment().addRoutePoint(point);
		updateResult();
	}

	public final void addFocusPoint() {
		MapPos point = getMapView().getFocusPos();
		addPoint(point, true);
		undoButton.setVisibility(View.VISIBLE);
		// The mode toggle appears from the third point on, matching the minimum that
		// showAreaResult needs.
		if (points.size() > 2)
			modeButton.setVisibility(View.VISIBLE);

		if (!isLineMode) {
			getFloatMapFragment().showPolygon(MapLayers.createStyledPolygon(
					0xBBFFBA7A,
					3.2f,
					points.toArray(new MapPos[points.size()])
			));
		}
	}

	public final void bindClickListeners() {
		addButton.setOnClickListener((v) -> onAddClicked(v));
		undoButton.setOnClickListener((v) -> onUndoClicked(v));
		modeButton.setOnClickListener((v) -> onModeClicked(v));
	}

	public final void addPointFromArguments() {
		Bundle args = getArguments();
		// Bundle.getDouble returns 0 when a key is absent, so missing arguments seed a point at
		// (0, 0).
		double x = args.getDouble("x");
		double y = args.getDouble("y");

		MapPos point = new MapPos(x, y);
		addPoint(point, true);
		moveCameraNear(point);

		((MainActivity2) getActivity()).dispatchIntent(new Intent("SHOW_CENTER_SCREEN"));
		((MainActivity2) getActivity()).dispatchIntent(new Intent("ACTIVE_INNER_CLOSE"));
	}

	public final void initViews(View v) {
		FontManager.applyFontsToViews(getActivity(), (ViewGroup) v);
		((MainActivity2) getActivity()).dispatchIntent(new Intent("HIDE_MENU"));

		titleText2.setText("لطفا یک نقطه دیگر انتخاب کنید.");

		// mutate gives each button its own drawable state, so the tint does not spread to other
		// users of the same background.
		addButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		undoButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		modeButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.measure_detail, container, false);
		bindViews4(v);
		initViews(v);
		addPointFromArguments();
		bindClickListeners();

		// Clears the activity's transitioning flag once the view is fully set up.
		if (getActivity() != null && getActivity() instanceof MainActivity2) ((MainActivity2) getActivity()).transitioning = false;

		return v;
	}

}
