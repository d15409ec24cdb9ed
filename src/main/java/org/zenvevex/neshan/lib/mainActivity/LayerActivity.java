/*
 * Adds selectable map layers on top of routing. Once the overlay manager exists, it creates a
 * LayerManager, registers its listeners, starts the manager and calls the subclass's loadLayers.
 * Items are switched on and off through addItem, which outside classes reach via addItemFor. The
 * first time an id is selected, addItem builds a POI overlay for point items or a filled shape
 * layer for any other type.
 */
package org.zenvevex.neshan.lib.mainActivity;

import android.graphics.Paint;
import android.os.Bundle;

import java.io.IOException;

import unnamed.ShapeLayer;
import unnamed.GeometryType;
import unnamed.OverlayListener;
import unnamed.DrawableResolver;
import unnamed.LayerItem;
import unnamed.LayerListener;
import unnamed.LayerManager;
import unnamed.ActivityLayerListener;
import unnamed.ActivityOverlayListener;
import unnamed.CityZoneLayer;
import unnamed.PoiOverlay;

public abstract class LayerActivity extends RoutingActivity {
    private final LayerListener layerListener = new ActivityLayerListener(this);
    public LayerManager layerManager;
    private final OverlayListener mapListener2 = new ActivityOverlayListener(this);

    protected abstract void loadLayers() throws IOException;

    public static boolean addItemFor(LayerActivity target, LayerItem item, boolean select){
        return target.addItem(item, select);
    }

    /**
     * super.onPostInit must run first because it creates overlayManager. An exception is printed
     * and swallowed, so the steps after the failing one are skipped without stopping the activity.
     */
    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        try{
            layerManager = new LayerManager(this, layerListener);
            overlayManager.addListener(mapListener2);

            initLayers();
            loadLayers();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void initLayers() {
        layerManager.start();
    }

    /**
     * Returns false only when an exception is thrown. A selected id the manager already holds is
     * not rebuilt; the manager is given only its id. Deselecting just hides the layer.
     */
    private synchronized boolean addItem(LayerItem item, boolean select) {
        try {
            if(select){
                if(!overlayManager.hasLayer(item.getId())){
                    if(item.getType() == GeometryType.Point){
                        addPoi(item.getId());
                    } else{
                        addZoneLayer(item.getId());
                    }
                } else{
                    overlayManager.addLayer(null, item.getId(), false);
                }
            } else{
                overlayManager.setLayerVisible(item.getId(), false);
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void addPoi(String id) throws IOException {
        // The cast requires this activity to be a NeshanActivity.
        PoiOverlay layer = new PoiOverlay((NeshanActivity) this, id,
                getResources().getDrawable(DrawableResolver.resolve(id)), mapView);

        overlayManager.addLayer(layer, id, false);
    }

    /**
     * The fill is blue at alpha 55 of 255, and the stroke copies the fill, then becomes alpha 150
     * and width 2. Ids match case-insensitively: "city_zone" gets a CityZoneLayer, "odd_even" gets
     * a red ShapeLayer, and any other id gets a blue ShapeLayer.
     */
    private void addZoneLayer(String id) throws IOException {
        Paint fillPaint = new Paint();
        fillPaint.setColor(0xff0000ff);
        fillPaint.setAlpha(55);

        Paint pStrokeFill = new Paint(fillPaint);
        pStrokeFill.setStyle(Paint.Style.STROKE);
        pStrokeFill.setAlpha(150);
        pStrokeFill.setStrokeWidth(2);

        ShapeLayer layer = null;
        if (id.equalsIgnoreCase("city_zone")) {
            layer = new CityZoneLayer(this, id, pStrokeFill, fillPaint);
        } else {
            if (id.equalsIgnoreCase("odd_even")) {
                fillPaint.setColor(0xFFFF0000);
                pStrokeFill.setColor(0xFFFF0000);
            }

            layer = new ShapeLayer(this, id, pStrokeFill, fillPaint);
        }
        overlayManager.addLayer(layer, id, false);
    }
}
