/*
 * Keeps one location point on a vector layer, with its icon chosen by accuracy and rotated by
 * bearing, and can draw an accuracy circle under it. The setters store new state and call refresh.
 * Refresh either clears the layer's data source and rebuilds the circle and marker, or only
 * restyles and moves the existing point. A rebuild happens when the position changes or the zoom
 * settles near a new whole level.
 */
package app.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rallevia.core.MapPos;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.layers.VectorLayer;
import com.rallevia.styles.PointStyle;
import com.rallevia.styles.PointStyleBuilder;
import com.rallevia.vectorelements.Point;
import com.rallevia.vectorelements.VectorElement;

import org.zenvevex.map.traffic.mashhad.R;

import app.util2.BitmapHelper;
import app.util2.MapLayers;

public class LocationMarker {
	public final VectorLayer layer;
	public final Context context;
	public MapPos position = new MapPos(0,0);
	
	/**
	 * Position at the last full rebuild. Refresh compares it with position, and lastZoom with
	 * zoom, to choose between a rebuild and an in-place update; lastZoom starts at -1 so the first
	 * near-whole zoom counts as a change.
	 */
	public MapPos renderedPosition = new MapPos(0,0);

	public boolean visible = false;
	public float bearing = 0;
	public float accuracy = 0;
	public float zoom = 0;
	public float lastZoom = -1;
	public Point marker;

	public LocationMarker(Context context, VectorLayer layer){
		this.layer = layer;
		this.context = context;
	}


	public final void addAccuracyCircle(LocalVectorDataSource source) {
		int accuracyFilterValue = 0;
		// Zoom is rounded, so 14.4 uses 50, and an accuracy of 60 then draws the circle. Levels
		// outside 11 to 18 leave the threshold at 0, so any non-negative accuracy draws it.
		switch((int)Math.round(zoom)){
			case 11: accuracyFilterValue = 170; break;
			case 12: accuracyFilterValue = 120; break;
			case 13: accuracyFilterValue = 80; break;
			case 14: accuracyFilterValue = 50; break;
			case 15: accuracyFilterValue = 30; break;
			case 16: accuracyFilterValue = 20; break;
			case 17: accuracyFilterValue = 15; break;
			case 18: accuracyFilterValue = 10; break;
		}

		if(accuracy>=accuracyFilterValue){
			VectorElement circle = MapLayers.createStyledPolygon(0x99FF7BAC, 0.6f, MapLayers.bufferPoint(position, accuracy));
			source.add(circle);
			circle.setVisible(visible);
		}
	}

	/**
	 * Always adds the point to the source, because refresh calls this right after clearing the
	 * source.
	 */
	public final void addMarker(LocalVectorDataSource source) {
		PointStyle style = createStyle();

		if (marker == null){
			marker = new Point(position, style);
		}else{
			marker.setStyle(style);
			marker.setPos(position);
		}
		source.add(marker);

		marker.setVisible(visible);
	}

	public final PointStyle createStyle() {
		PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
		pointStyleBuilder.setSize(25.0f);



		// Accuracy bands pick the icon: 30 falls in 25 to 35 and picks marker03, and 35 or more
		// picks marker04.
		int markerIcon;
		if (accuracy < 10) {
			markerIcon = R.drawable.marker01;
		} else if (accuracy < 25) {
			markerIcon = R.drawable.marker02;
		} else if (accuracy < 35) {
			markerIcon = R.drawable.marker03;
		} else {
			markerIcon = R.drawable.marker04;
		}

		Bitmap b = BitmapFactory.decodeResource(context.getResources(), markerIcon);
		b = BitmapHelper.rotateBitmap(b, bearing);
		pointStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(b));

		return pointStyleBuilder.buildStyle();
	}

	public void setBearing(float bearing) {
		// Changes of 3 or less are ignored, so a move from 90 to 92 does nothing, while 90 to 94
		// redraws.
		if(Math.abs(this.bearing-bearing)>3) {
			this.bearing = bearing;
			refresh();
		}
	}

	/**
	 * An existing point is only restyled and moved, not added again. A new point is added once.
	 */
	public final void updateMarker(LocalVectorDataSource source){
		PointStyle style = createStyle();

		if (marker == null){
			marker = new Point(position, style);
			source.add(marker);
		}else{
			marker.setStyle(style);
			marker.setPos(position);
		}
		marker.setVisible(visible);
	}

	public synchronized void setPosition(MapPos pos, float accuracy, float zoom, boolean visible) {
		this.position = pos;
		this.accuracy = accuracy;
		this.zoom = zoom;
		this.visible = visible;
		refresh();
	}

	public synchronized void setZoom(float zoom){
		// Only near-whole zoom values count: 14.05 is applied, but 14.5 is ignored because its
		// fraction is 0.5.
		if(this.zoom!=zoom && zoom%1<0.1f) {
			this.zoom = zoom;

			refresh();
		}
	}

	public synchronized void refresh(){
		// A position whose coordinates sum to zero, such as the initial (0,0), is never drawn.
		if(position.getX()+position.getY()==0)return;
		LocalVectorDataSource source = ((LocalVectorDataSource) layer.getDataSource());
		if((this.zoom%1<0.1f && lastZoom !=this.zoom) || position.getX()!=renderedPosition.getX() || position.getY()!=renderedPosition.getY()){
			renderedPosition = new MapPos(position.getX(), position.getY());
			lastZoom = this.zoom;

			// Everything in the data source is removed here, including any elements not made by
			// this class.
			source.removeAll(source.getAll());
			addAccuracyCircle(source);
			addMarker(source);
		}else {
			updateMarker(source);
		}
	}
}
