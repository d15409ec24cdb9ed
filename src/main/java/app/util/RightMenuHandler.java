/*
 * Turns right-menu item selections into map changes. handleItem switches on the item type and does
 * one of these: toggles feature layers through MapLayerManager, moves the camera for action types,
 * swaps the base map, writes active or inactive style values into styled vector tile layers, loads
 * an image overlay from a JSON request, or builds a metro layer from a spatial database query.
 * trialApply runs the same paths off and then on. The userInitiated flag is set by both entry
 * points and read later to decide camera moves and the hybrid 3d warning. Layers are added and
 * removed by string keys: the item tag, the item key, or "__metro__".
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Toast;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.ScreenPos;
import com.rallevia.core.ScreenPosVector;
import com.rallevia.datasources.BitmapOverlayRasterTileDataSource;
import com.rallevia.layers.Layer;
import com.rallevia.layers.RasterTileLayer;
import com.rallevia.vectorelements.VectorElement;

import app.feature.MetroLine;

import app.data.StyledVectorTileLayer;
import database.DatabaseHelper;
import app.layers.BaseMapOverlay;
import app.layers.LayerManager;
import app.layers.MapLayerManager;
import app.map.geo.Screen;
import app.model.Feature;
import app.model2.MapImage;
import api.ApiClient;
import app.util2.BitmapHelper;
import app.util2.MapLayers;
import app.util2.Preferences;
import app.util2.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.model.core.MapItemStyle;
import org.zenvevex.neshan.model.core.RightMenuItem;

public class RightMenuHandler {

	public MainActivity2 activity = null;

	/**
	 * Captured once in the constructor, while camera moves in handleItem read
	 * activity.getMapView() again.
	 */
	public MapView mapView = null;
	
	/**
	 * Controls whether the map focuses on action items and whether warnings are shown
	 */
	public boolean userInitiated = false;

	public RightMenuHandler(MainActivity2 activity) {
		this.activity = activity;
		this.mapView = activity.getMapView();
	}

	/**
	 * Lets the anonymous metro overlay in toggleMetro reach the activity through
	 * RightMenuHandler.this.
	 */
	public static MainActivity2 getActivity(RightMenuHandler handler) {
		return handler.activity;
	}

	/**
	 * Passes the tag to MapLayers.hideLayerByName and returns true when validateLayer is null or
	 * empty, or contains the current layer key. For example, ["hybrid"] with current key "hybrid"
	 * gives true. Otherwise it returns false, and any exception is printed and also gives false.
	 */
	public final boolean activateTag(RightMenuItem item) {
		try {
			if (item.validateLayer == null ||
					item.validateLayer.size() == 0 ||
					matchesCurrentMap(item.validateLayer)) {
				MapLayers.hideLayerByName(activity, mapView, item.tag);
				return true;
			}
			else
				if (userInitiated &&
						activity.getCurrentLayer().key.equals("hybrid") &&
						item.tag.equals("3d")){
					// The warning appears only for a user-started 3d item on the hybrid map; the
					// toast is posted to the UI thread and false is still returned.
					activity.runOnUiThread(() -> Toast.makeText(
							activity,
							"\u0642\u0627\u0628\u0644\u06cc\u062a \u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u00ab\u0646\u0645\u0627\u06cc \u0633\u0647 \u0628\u0639\u062f\u06cc \u0634\u0647\u0631\u00bb \u0628\u0631 \u0631\u0648\u06cc \u00ab\u0646\u0642\u0634\u0647 \u0645\u0627\u0647\u0648\u0627\u0631\u0647\u200c\u0627\u06cc\u00bb \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
							Toast.LENGTH_LONG).show());
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final void activateStyle(final RightMenuItem item) {
		applyStyle(item, true);
	}

	/**
	 * For each mapTarget name that resolves to a StyledVectorTileLayer, sets every style key to
	 * its active or deactivate value. Names that are missing, or that resolve to another layer
	 * type, are skipped. Nothing happens when style is null or empty.
	 */
	public final void applyStyle(final RightMenuItem item, boolean active) {
		if (item.style != null && item.style.size() > 0) {
			for (String layer : item.mapTarget) {
				final Layer layer2 = MapLayerManager.getInstance(activity).getLayers().getLayer(layer);
				if (layer2 != null && layer2 instanceof StyledVectorTileLayer) {
					for (String s : item.style) {
						// findLayerMapItem uses the target layer name, so each mapTarget layer
						// supplies its own style values for the same style key.
						MapItemStyle style = ((NeshanApplication)activity.getApplication()).findLayerMapItem(layer).getStyle(s);
						((StyledVectorTileLayer)layer2).updateStyleParameter(s, active ? style.active : style.deactivate);
					}
					// Refreshes once per layer, after all its parameters are set.
					layer2.refresh();
				}
			}
		}
	}

	/**
	 * Unlike activateTag, there is no validateLayer check, so turning off works on any base map;
	 * an exception gives false.
	 */
	public final boolean deactivateTag(RightMenuItem item) {
		try {
			MapLayers.removeLayerByName(activity, mapView, item.tag);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final void deactivateStyle(RightMenuItem item) {
		applyStyle(item, false);
	}

	/**
	 * True while the item's layer, registered under its tag, is shown on the map.
	 */
	public boolean isDisplayed(RightMenuItem item) {
		return MapLayerManager.getInstance(activity).getLayers().isLayerVisible(item.tag);
	}

	/**
	 * Returns true as soon as one listed key equals the current layer key; an empty list gives
	 * false, which activateTag avoids by checking the size first.
	 */
	public final boolean matchesCurrentMap(List<String> maps) {
		for (String s : maps) {
			if (activity.getCurrentLayer().key.equals(s))
				return true;
		}
		return false;
	}

	/**
	 * A null name is the off case; the result is always true.
	 */
	public final boolean setBaseMap(RightMenuItem item, boolean active) {
		if (active)
			MapLayers.selectLayerByName(activity, mapView, item.tag);
		else
			MapLayers.selectLayerByName(activity, mapView, null);
		return true;
	}
	
	/**
	 * Re-applies the item by turning it off and on again
	 */
	public boolean trialApply(RightMenuItem item) {
		// Set before the switch so activateTag can show its warning during the re-apply; unlike
		// handleItem, the action types here never move the camera.
		userInitiated = true;
		switch (item.type) {
		case manual:
			// Each layer type is turned off and then on with a new Feature carrying the same tag,
			// name and id.
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Custom, item.name, item.id, true), false);
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Custom, item.name, item.id, true), true);
			return true;
		case polygon:
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Polygon, item.name, item.id, true), false);
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Polygon, item.name, item.id, true), true);
			return true;
		case point:
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Point, item.name, item.id, true), false);
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Point, item.name, item.id, true), true);
			return true;
		case online:
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Online, item.name, item.id, true), false);
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Online, item.name, item.id, true), true);
			return true;
		case action:
			return true;
		case baseMap:
			setBaseMap(item, false);
			return setBaseMap(item, true);
		case mapStyle:
			toggleMapStyle(item, false);
			return toggleMapStyle(item, true);
		case map:
			toggleMap(item, false);
			return toggleMap(item, true);
		case style:
			toggleStyle(item, false);
			return toggleStyle(item, true);
		case manualStyle:
			// Both the layer and its styles are turned off, then both on; if the style step
			// reports false, the layer is turned off again and control falls through to return
			// false.
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Custom, item.name, item.id, true), false);
			toggleStyle(item, false);
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Custom, item.name, item.id, true), true);
			if (!toggleStyle(item, true)) {
				MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Custom, item.name, item.id, true), false);
				break;
			}
			else
				return true;
		case actionStyle:
			toggleStyle(item, false);
			return toggleStyle(item, true);
		case actionMap:
			toggleMap(item, false);
			return toggleMap(item, true);
		case metro:
			toggleMetro(false);
			return toggleMetro(true);
		case imageOverlay:
			toggleImageOverlay(item, false);
			return toggleImageOverlay(item, true);
		}
		// Reached after a manualStyle failure or for a type that has no case.
		return false;
	}

	public boolean handleItem(RightMenuItem item, boolean active, boolean userInitiated) {
		// Stored on the handler, so it also governs later calls such as activateTag made from this
		// dispatch.
		this.userInitiated = userInitiated;
		switch (item.type) {
		case manual:
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Custom, item.name, item.id, true), active);
			// Layer-toggle and action cases break to the final true; the other cases return their
			// helper's result.
			break;
		case online:
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Online, item.name, item.id, true), active);
			break;
		case point:
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Point, item.name, item.id, true), active);
			break;
		case polygon:
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Polygon, item.name, item.id, true), active);
			break;
		case action:
			if (active && userInitiated) {
				// The camera moves only when turning on at the user's request, to item.x and
				// item.y at the item's zoom.
				activity.getMapView().setFocusAndZoom(new MapPos(item.x, item.y), item.zoom, .5f);
			}
			break;
		case baseMap:
			return setBaseMap(item, active);
		case mapStyle:
			return toggleMapStyle(item, active);
		case map:
			return toggleMap(item, active);
		case style:
			return toggleStyle(item, active);
		case manualStyle:
			// The custom layer and its styles follow the same flag, but only the style result is
			// returned.
			MapLayerManager.getInstance(activity).toggleLayer(new Feature(item.tag, GeoType.Custom, item.name, item.id, true), active);
			return toggleStyle(item, active);
		case actionStyle:
			if (active && userInitiated) {
				activity.getMapView().setFocusAndZoom(new MapPos(item.x, item.y), item.zoom, .5f);
			}
			return toggleStyle(item, active);
		case actionMap:
			if (active && userInitiated) {
				activity.getMapView().setFocusAndZoom(new MapPos(item.x, item.y), item.zoom, .5f);
			}
			return toggleMap(item, active);
		case metro:
			return toggleMetro(active);
		case imageOverlay:
			return toggleImageOverlay(item, active);
		}
		return true;
	}
	
	/**
	 * Turning on only starts an asynchronous JSON request and returns true at once; the overlay is
	 * built later in showImageOverlay or reported by handleOverlayError. Turning off removes the
	 * layer stored under item.key.
	 */
	public final boolean toggleImageOverlay(final RightMenuItem item, boolean active) {
		if (active) {
			try {
				ApiClient.requestJson(item.url, null,
						jsonObject -> showImageOverlay(item, jsonObject),
						volleyError -> handleOverlayError(item, volleyError)
				);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		else {
			MapLayerManager.getInstance(activity).getLayers().removeLayer(item.key, false);
			return true;
		}
	}

	private void handleOverlayError(final RightMenuItem item, final Exception e) {
		e.printStackTrace();
		// The toast and the drawer update are run through runOnUiThread.
		activity.runOnUiThread(() -> showServerError(item));
	}



	private void showImageOverlay(final RightMenuItem item, final JSONObject p) {
		// The overlay is built only if the preference stored for this item name is true when the
		// response arrives; the default is false.
		if (Preferences.getInstance(activity).getBoolean(Screen.RightMenu5, StringUtils.toPrefKey(item.name), false)) {
			try {
				MapImage mapImage = MapImage.parseJson(p);
				// The image field is Base64 text that decodes to the bitmap's encoded bytes.
				byte[] decodedString = Base64.decode(mapImage.image, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				MapPosVector latLngs = new MapPosVector();
				ScreenPosVector screenPositions = new ScreenPosVector();
				for (MapImage.ImageGeoReference geoRef : mapImage.imageGeoReferences) {
					// MapPos takes longitude first; each geo reference adds a map position and a
					// pixel position at the same index of the two vectors.
					MapPos latLng = new MapPos(geoRef.lng, geoRef.lat);
					latLngs.add(latLng);
					screenPositions.add(new ScreenPos(geoRef.x, geoRef.y));
				}
				// remove existing bitmap overlay layers
				for (int i = 0; i < activity.getMapView().getLayers().count(); i++) {
					Layer layer = activity.getMapView().getLayers().get(i);
					if (layer instanceof RasterTileLayer &&
							((RasterTileLayer) layer).getDataSource() instanceof BitmapOverlayRasterTileDataSource) {
						activity.getMapView().getLayers().remove(layer);
					}
				}
				// The new layer spans the response's min and max zoom and is registered under
				// item.key, the key that toggleImageOverlay removes when turning off.
				Layer layer = MapLayers.createBitmapOverlayLayer(mapImage.minZoom,
						mapImage.maxZoom, BitmapHelper.toCartoBitmap(bitmap), latLngs, screenPositions);
				LayerManager layerManager =
						MapLayerManager.getInstance(activity).getLayers();
				layerManager.addLayer(layer, item.key, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showServerError(final RightMenuItem item) {
		Toast.makeText(activity, R.string.server_access_error, Toast.LENGTH_LONG).show();
		// The drawer is told to deselect the item after the failure.
		activity.getRightDrawerFragment().deselectItem(item, true);
	}

	public final boolean toggleMap(RightMenuItem item, boolean active) {
		if (active)
			return activateTag(item);
		else
			return deactivateTag(item);
	}

	/**
	 * Always returns true, whether or not any layer was restyled.
	 */
	public final boolean toggleStyle(RightMenuItem item, boolean active) {
		if (active)
			activateStyle(item);
		else
			deactivateStyle(item);
		return true;
	}

	public final boolean toggleMapStyle(RightMenuItem item, boolean active) {
		if (active) {
			// Styles change only after the tag step succeeds; for example, when the current map is
			// not in validateLayer, activateTag gives false, the styles stay, and false is
			// returned.
			if (activateTag(item)) {
				activateStyle(item);
				return true;
			}
		}
		else
			if (deactivateTag(item)) {
				deactivateStyle(item);
				return true;
			}
		return false;
	}

	/**
	 * Turning on copies every METRO_LINES row into MetroLine objects, then replaces the layer
	 * under "__metro__" with a new overlay holding all the lines. Any exception is printed and
	 * gives false. Turning off removes both "__metro__" and "__metro_gates__".
	 */
	public final boolean toggleMetro(boolean active) {
		if (active) {
			try {
				Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(activity));
				PreparedStatement statement = connection.prepareStatement("SELECT * FROM METRO_LINES");
				ResultSet rs = statement.executeQuery();
				SpatialResultSet srs = rs.unwrap(SpatialResultSet.class);
				List<MetroLine> lines = new ArrayList<>();
				while (srs.next()) {
					MetroLine line = new MetroLine(
							srs.getInt("LINENUMBER"), null,
							srs.getGeometry("GEOMETRY"),
							String.format(Locale.US, "%s %s-%s", srs.getString("title"), srs.getString("origin"), srs.getString("DESTINATION")),
							null, "metro", "METRO",
							Color.parseColor(srs.getString("color")));
					lines.add(line);
				}
				// All rows are copied into lines before closing, so the overlay is built without
				// the connection.
				srs.close();
				connection.close();
				BaseMapOverlay vectorLayer = new BaseMapOverlay() {
					private void openMetroStation(final VectorElement vectorElement) {
						// An empty id does nothing; otherwise it is parsed as an int and opens
						// that station's detail.
						String id = vectorElement.getMetaDataElement("id").getString();
						if (StringUtils.isNotEmpty(id))
							RightMenuHandler.getActivity(RightMenuHandler.this).showMetroStationDetail(Integer.parseInt(id));
					}
					// Every tapped element is accepted and handled on the UI thread.
					@Override
					public boolean accept(final VectorElement vectorElement) {
						RightMenuHandler.getActivity(RightMenuHandler.this).runOnUiThread(
								() -> openMetroStation(vectorElement));
						return true;
					}
				};
				for (MetroLine metroLine : lines)
					metroLine.addToLayer(activity, vectorLayer);
				LayerManager layerManagerFA = MapLayerManager.getInstance(activity).getLayers();
				// Removing first leaves a single metro layer under the key, even when it is turned
				// on again as trialApply does.
				layerManagerFA.removeLayer("__metro__", false);
				layerManagerFA.addVectorLayer(vectorLayer, "__metro__", false);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		else {
			LayerManager mapManager = MapLayerManager.getInstance(activity).getLayers();
			mapManager.removeLayer("__metro__", false);
			mapManager.removeLayer("__metro_gates__", false);
		}
		return true;
	}

}
