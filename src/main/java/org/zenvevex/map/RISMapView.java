/*
 * Map view that routes gestures to registered listeners and touch-capable overlays, and prepares
 * map data files from the app's assets. The constructor installs a generator, hides the built-in
 * zoom controls, and sets the center, zoom limits and position from shared map settings. Taps and
 * long presses go through listener lists in registration order until one consumes the event, while
 * raw touch events go to overlays before the view's own handling. Assets are copied or unzipped
 * into a cache directory once and then reused by path on later calls.
 */
package org.zenvevex.map;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.zenvevex.android.maps.MapView;

import unnamed.GeoPoint;
import unnamed.LongPressListener;
import unnamed.MapGenerator;
import unnamed.Overlay;
import unnamed.TapListener;
import unnamed.TouchOverlay;
import unnamed.AppContext;
import unnamed.ServiceLocator;

public class RISMapView extends MapView {

    private ArrayList tapListeners;
    private ArrayList longPressListeners;
    private List pendingOverlays;

    public RISMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tapListeners = new ArrayList();
        this.longPressListeners = new ArrayList();
        this.pendingOverlays = new ArrayList();
        // the generator attribute is read but not used
        attrs.getAttributeValue(null, "generator");
        MapGenerator mg = new MapGenerator(context);
        setMapGenerator(mg);
        super.setBuiltInZoomControls(false);
        // center and zoom
        final AppContext appCtx = null;
        setCenter(ServiceLocator.get(appCtx).getMapSettings().getDefaultCenter());
        // Zoom limits come from the view's XML attributes and default to 17 and 11. The int is
        // narrowed to a byte, so only values up to 127 keep their meaning.
        getMapZoomControls().setMaxZoom((byte) attrs.getAttributeIntValue(null, "maxZoom", 17));
        getMapZoomControls().setMinZoom((byte) attrs.getAttributeIntValue(null, "minZoom", 11));
        getMapPosition().setPosition(ServiceLocator.get(appCtx).getMapSettings().getDefaultPosition());
    }

    /**
     * Asks long-press listeners in the order they were added. The first one that returns true
     * stops the loop and the press counts as handled; an empty list, or no listener consuming it,
     * gives false.
     */
    @Override
    public boolean onLongPress(GeoPoint geoPoint) {
        Iterator iterator = this.longPressListeners.iterator();

        LongPressListener longPressListeners;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            longPressListeners = (LongPressListener)iterator.next();
        } while(!longPressListeners.onLongPress(geoPoint, this));

        return true;
    }

    /**
     * Same dispatch as long presses: listeners run in insertion order, the first true result ends
     * the loop and returns true, and otherwise false is returned.
     */
    @Override
    public boolean onTap(GeoPoint geoPoint) {
        Iterator iterator = this.tapListeners.iterator();

        TapListener tapListener;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            tapListener = (TapListener)iterator.next();
        } while(!tapListener.onTap(geoPoint, this));

        return true;
    }

    /**
     * Each call appends rather than replaces, so several listeners can be active at once, and a
     * listener added twice is called twice.
     */
    public void setOnLongPressListener(LongPressListener listener) {
        this.longPressListeners.add(listener);
    }

    /**
     * Copies an asset into the cache directory under the same relative name and returns that path,
     * moving data in 128 KiB chunks. If the file already exists nothing is read, so the first copy
     * is reused even if the asset later differs.
     */
    protected String copyAssetToCache(String map) throws IOException {
        String outPath = getCacheDir() + "/" + map;
        if (!(new File(outPath)).exists()) {
            InputStream myInput = getContext().getAssets().open(map);
            OutputStream myOutput = new FileOutputStream(outPath);
            byte[] buffer = new byte[128 * 1024];
            int length;
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
        return outPath;
    }

    /**
     * With zip false the asset is copied as is. With zip true the archive asset is extracted into
     * a cache file named after the archive itself, so both branches return the same path, and an
     * existing file at that path skips the work.
     */
    protected String getAssetPath(String map, boolean zip) throws IOException {
        String outPath = "";
        if (!zip) {
            outPath = copyAssetToCache(map);
        } else {
            outPath = getCacheDir() + "/" + map;
            if (!(new File(outPath)).exists()) {
                InputStream zipInputStream = getContext().getAssets().open(map);
                unzipTo(zipInputStream, outPath);
            }
        }
        return outPath;
    }

    /**
     * Prefers the app's external cache when external storage reports mounted and falls back to the
     * internal cache otherwise, so the same asset can land in either place depending on storage
     * state at call time.
     */
    private String getCacheDir() {
        if (isExternalStorageMounted()){
            return getContext().getExternalCacheDir().toString();
        } else {
            return getContext().getCacheDir().toString();
        }
    }

    public boolean isExternalStorageMounted(){
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    // every entry of the archive is written to the same output file
    private boolean unzipTo(InputStream zipIs, String output) throws IOException {
            // Each chunk of up to 1024 bytes passes through byteBuff and is written straight out.
            // Opening the output anew for each entry truncates it, so the file ends up holding
            // only the last entry's bytes.
            ZipInputStream zins = new ZipInputStream(new BufferedInputStream(zipIs));
            while (zins.getNextEntry() != null) {
                ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
                final int BUFFER = 1024;
                byte[] buffer = new byte[BUFFER];
                int count = 0;
                FileOutputStream out = new FileOutputStream(output);
                while ((count = zins.read(buffer)) != -1) {
                    byteBuff.write(buffer, 0, count);
                    out.write(byteBuff.toByteArray());
                    byteBuff.reset();
                }
                out.close();
                zins.closeEntry();
            }
            zins.close();
            return true;
    }



    public void setOnTapListener(TapListener listener) {
        this.tapListeners.add(listener);
    }

    /**
     * Removes one occurrence of the listener. The return value is false in every case, so callers
     * cannot learn from it whether anything was removed.
     */
    public boolean removeOnTapListener(TapListener tapListener) {
        this.tapListeners.remove(tapListener);
        return false;
    }

    /**
     * Offers the event to overlays in list order and skips any that are not a TouchOverlay. The
     * first one that returns true consumes the event, and only if none does is the view's own
     * onTouchEvent run.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Iterator iterator = this.getOverlays().iterator();

        Overlay overlay;
        do {
            if(!iterator.hasNext()) {
                return super.onTouchEvent(event);
            }

            overlay = (Overlay)iterator.next();
        } while(!(overlay instanceof TouchOverlay) || !((TouchOverlay)overlay).onTouchEvent(event, this));

        return true;
    }
}
