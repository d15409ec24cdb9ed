/*
 * Builds the map bottom sheet shown for a tapped point or a previewed road, and keeps the map
 * camera in step with the sheet. showPointInfo fills the generic point sheet and starts two
 * lookups that report through OwnerHandler: a remote road query and a local nearest-place lookup.
 * showRoadPreview instead shows a named road at a stored zoom and switches to expanded mode, which
 * changes how sheet state changes move the map. The "pos" and "title" entries of sheetArguments
 * are shared by the menu, share, measure and camera code, so showPlaceSheet must run before any of
 * them.
 */
package detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.rallevia.core.MapPos;
import com.rallevia.ui.MapView;

import app.util.ActivityLauncher;
import app.util.AppUtils;
import app.util.RoadLookup;
import app.util2.BitmapHelper;
import app.util2.DimenUtils;
import app.util2.StringUtils;
import app.data.LayerStyles;
import app.routing.PointCache;
import app.model2.RoadSegment;
import app.mapui.MapDetailSheet;

import database.DatabaseHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

public class LocationInfoFragment extends MapDetailSheet {

    public OwnerHandler handler;

    /**
     * True once showRoadPreview has run; it makes sheet state 0 use zoomLevel instead of the map's
     * current zoom, and it keeps the add-place popup item out of showPlaceSheet.
     */
    public boolean expanded = false;
    /**
     * Zoom stored by showRoadPreview and applied when the sheet reaches state 0 in expanded mode.
     */
    public float zoomLevel = 0;

    /**
     * Last road delivered to showRoadInfo; reportRoadIssue passes it to the error report screen.
     */
    public RoadSegment road;
    public View nameView;

    public View measureButton;
    public View reportButton;


    /**
     * WGS84 form of the point whose panorama was last requested; onMapPosChanged compares against
     * it, and resetLayout clears it.
     */
    public MapPos panoramaPos;

    @Override
    public void onSheetStateChanged(int newState) {
        // Calls the superclass first so its own state handling runs before the map moves.
        super.onSheetStateChanged(newState);

        if( !expanded ){
            // State 0 refocuses on the stored point at the current zoom, keeping the zoom the user
            // has now.
            if( newState == 0 ){
                if(sheetArguments.get("pos")!=null){
                ((MainActivity2) getActivity()).getMapView().setFocusAndZoom((MapPos) sheetArguments.get("pos"),((MainActivity2) getActivity()).getMapView().getZoom(),0.5f);
                }
            }else if( newState == 1 ) {
                if (sheetArguments.get("pos") != null) {
                    // The offset is the peek height minus 56 dp, turned into pixels, so the point
                    // sits clear of the sheet; with a peek height of 200 dp the offset is 144 dp.
                    centerOnPos((MapPos) sheetArguments.get("pos"), DimenUtils.dpToPx(getContext(), peekHeight - 56), true);
                }
            }
        }else{
            // Expanded mode uses the zoom saved by showRoadPreview rather than the live zoom.
            if( newState == 0 ){
                if(sheetArguments.get("pos")!=null){
                ((MainActivity2) getActivity()).getMapView().setFocusAndZoom((MapPos) sheetArguments.get("pos"),zoomLevel,0.5f);
                }
            }
            else if( newState == 1 ) {
                if (sheetArguments.get("pos") != null) {
                    centerOnPos((MapPos) sheetArguments.get("pos"), DimenUtils.dpToPx(getContext(), peekHeight - 56), true);

                }
            }
        }
    }

    @Override
    public void onMenuItemClick(int itemId) {
        super.onMenuItemClick(itemId);
        // The ids 0 to 4 match the ActionPopupItem ids added in showPlaceSheet; id 2 is added only
        // when the sheet is not expanded, and none of the shown code adds id 5.
        switch (itemId){
            case 0:
                openMapNearby();
                break;
            case 1:
                shareMapLocation();
                break;
            case 2:
                addPlaceAtStoredPos();
                break;
            case 3:
                shareLocation2();
                break;
            case 4:
                ((MainActivity2) getActivity()).showMeasure((MapPos) sheetArguments.get("pos"));
                break;
            case 5:
                ActivityLauncher.handlePosition(getContext(), (MapPos) sheetArguments.get("pos"));
                break;
        }

    }

    /**
     * Opens the add-point screen for the stored point and passes the current zoom, rotation and
     * focus so that screen can restore the same view.
     */
    public final void addPlaceAtStoredPos() {
        MapPos mapPos = (MapPos) sheetArguments.get("pos");
        MapView mapView= getMapView();
        ActivityLauncher.startAddPointActivity(getContext(), 1, mapPos.getX(), mapPos.getY(), -1, -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
    }

    /**
     * expanded and zoomLevel must be set before showPlaceSheet, because showPlaceSheet reads
     * expanded to choose the popup items.
     */
    public final void showRoadPreview(MapPos pos, String roadName, String roadType, float zoom) {
        expanded = true;
        zoomLevel = zoom;
        super.addPeekHeight(16);
        showPlaceSheet(pos);
        setHeader1Colored(roadName, R.color.theme_color, R.color.white);
        setIconDrawableColored(LayerStyles.loadIcon(getContext(), roadType), null, 1);
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("CAN_NOT_EXPAND"));
        hideLoading();
        // Adds a routing action to the stored point, which the sheet header names.
        showMoreAction("مسیریابی", R.drawable.ic_directions_white_18dp, () -> {
            navigateToPos(pos);
        });
    }

    /**
     * Converts the new point to WGS84 and rebuilds only when it differs from panoramaPos by exact
     * coordinate equality, so the point whose panorama is already shown does not reset the sheet.
     */
    public void onMapPosChanged(MapPos pos) {
        MapPos posFrom4326 = org.zenvevex.carto.map.android.view.MapView.webMercatorProjection.toWgs84(pos);
        if (panoramaPos == null || posFrom4326.getX() != panoramaPos.getX() || posFrom4326.getY() != panoramaPos.getY()) {
            resetLayout();
            showPointInfo(pos);
        }
    }

    public void resetRoadPreview(MapPos pos, String roadName, String roadType, float zoom) {
        resetLayout();
        showRoadPreview(pos, roadName, roadType, zoom);
    }

    /**
     * Returns an icon from a PNG cache in the app cache dir; on a miss it decodes the bundled
     * asset, falls back to the bundled marker when that asset is absent, and writes the result to
     * the cache under iconName.
     */
    public final Drawable loadIconDrawable(String iconName) throws IOException {
        InputStream bitmapStream = null;
        String dir = getActivity().getCacheDir() + "/icons/";
        File file = new File(dir + iconName + ".png");
        if (!file.exists()) {
            try {
                bitmapStream = getActivity().getAssets().open("icons/" + iconName + ".png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // After this fallback the marker bitmap is saved under the requested name, so
                // later calls for that name read the marker from the cache.
                bitmapStream = getActivity().getAssets().open("icons/marker.png");
            }
            Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream);
            BitmapHelper.saveBitmapToDir(bitmap, dir, iconName);
            return new BitmapDrawable(getResources(), bitmap);
        } else return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(dir + iconName + ".png"));
    }


    @Override
    public void restoreArguments() {
        super.restoreArguments();

        // Missing keys give 0 from the Bundle getters, so without a zoom the zoom > 0 test fails
        // and the generic point sheet is shown.
        double x = getArguments().getDouble("x");
        double y = getArguments().getDouble("y");
        MapPos pos = new MapPos(x, y);
        String title = getArguments().getString("title");
        String type = getArguments().getString("type");
        float zoom = getArguments().getFloat("zoom");

        // A road preview needs a non-empty title, a non-empty type and a positive zoom; for
        // example title and type set with zoom 0 still falls through to showPointInfo.
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(type) && zoom > 0)
            showRoadPreview(pos, title, type, zoom);
        else
            showPointInfo(pos);
    }

    public final void showPlaceSheet(MapPos pos) {
        // When detached there is no activity to cast, so the sheet closes and stops here.
        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }

        ((MainActivity2) getActivity()).getMapFragment().selectLocation(pos);

        // Stored first because the menu, measure, share and camera code all read "pos" from
        // sheetArguments.
        sheetArguments.put("pos", pos);
        List<BottomSheetLayoutFrequentItem> frequentItems = new ArrayList<>();
        // The first quick action is offered only when a specific messaging app package is
        // installed; the share and personal actions always follow.
        if (AppUtils.isPackageInstalled(getActivity(), "org.telegram.messenger"))
            frequentItems.add(this.frequentItems.get("telegram"));
        frequentItems.add(this.frequentItems.get("share"));
        frequentItems.add(this.frequentItems.get("personal"));
        setFrequentItems(frequentItems);
        popupItems.add(new ActionPopupItem(0, "این دوروبرها"));
        popupItems.add(new ActionPopupItem(1, "ذخیره در مکان‌های شخصی"));
        if( ! expanded ){
        popupItems.add(new ActionPopupItem(2, "اضافه کردن مکان"));
        }
        popupItems.add(new ActionPopupItem(3, "اشتراک گذاری"));
        popupItems.add(new ActionPopupItem(4, "اندازه‌گیری"));
        // Street name lookup runs on the shared thread pool and fills the second header later.
        new AddressLookupTask(getActivity(), pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The button shows the formatted coordinates and copies them with digits normalized when
        // tapped.
        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatPos(pos), R.drawable.ic_gps_fixed_white_18dp, () -> {
            copyCoordinates(pos);
        }), true);

        if (AppUtils.isPackageInstalled(getContext(), "org.telegram.messenger"))
            enableTelegramShare();

        super.addPeekHeight(8);
        showMenuButton();
        reloadPeekSize();
    }

    /**
     * Resolves a street name off the main thread for the given point.
     */
    public class AddressLookupTask extends AsyncTask<Void, Void, String> {
        public Context context;
        public MapPos pos;

        public AddressLookupTask(Context context, MapPos pos) {
            this.context = context;
            this.pos = pos;
        }

        @Override
        public String doInBackground(Void... objects) {
            return RoadLookup.getStreetName(context, pos);
        }

        @Override
        public void onPostExecute(String addr) {
            super.onPostExecute(addr);
            // The fragment may detach before the lookup ends, so the header is set only while
            // attached and only for a non-empty name.
            if (isAttached() && StringUtils.isNotEmpty(addr))
                setHeader2Colored(addr, R.color.dark_gray, R.color.white);
        }
    }

    /**
     * Builds the point sheet's buttons, requests a panorama for the point and starts the road and
     * place lookups whose results arrive through handler.
     */
    public final void showNewPlaceSheet(MapPos pos) {
        ((MainActivity2) getActivity()).getMapFragment().selectLocation(pos);
        ((MainActivity2) getActivity()).getMapView().setFocusAndZoom(pos,((MainActivity2) getActivity()).getMapView().getZoom(),0.5f);

        setHeader1Colored("نقطه انتخاب شده", R.color.theme_color, R.color.white);
        setIconDrawableColored(getResources().getDrawable(R.drawable.ic_marker), null, 1);


        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("اضافه کردن مکان جدید", R.drawable.ic_add_location_white_18dp, () -> {
            addPlaceAt(pos);
        }), true);


        // The measure divider view is kept in a field so showRoadInfo can set it visible after a
        // road arrives.
        measureButton = addDivider(true);
        measureButton.setVisibility(View.GONE);
        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("اندازه‌گیری", R.drawable.ic_straighten_white_18dp, () -> {
            startMeasure();
        }), true);
        measureButton.setVisibility(View.VISIBLE);



        super.addPeekHeight(17);
        // The report button stays hidden until showRoadInfo receives a road, since reportRoadIssue
        // needs road.
        reportButton = addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("گزارش اشکال برای این معبر", R.drawable.ic_report_white_18dp, () -> {
            this.reportRoadIssue(pos);
        }), false);
        reportButton.setVisibility(View.GONE);

        if (StringUtils.isNotEmpty("http://panorama-service.example:8104/PanoService/")) {
            // The panorama intent carries the point in map projection, while panoramaPos keeps it
            // in WGS84 for comparison in onMapPosChanged.
            Intent showPanoBtn = new Intent(("SHOW_PANORAMA"));
            showPanoBtn.putExtra("x", pos.getX());
            showPanoBtn.putExtra("y", pos.getY());
            ((MainActivity2) getActivity()).dispatchIntent(showPanoBtn);
            panoramaPos = org.zenvevex.carto.map.android.view.MapView.webMercatorProjection.toWgs84(pos);
        }
        reloadPeekSize();
        // The handler must exist before RoadFetchThread starts, because both lookup results are
        // posted to it.
        handler = new LocationInfoFragment.OwnerHandler(this);
        // Loading stays visible until the handler gets a message or the road request fails.
        showLoading();

        showMoreAction("مسیریابی", R.drawable.ic_directions_white_18dp, () -> {
            navigateToNewPos(pos);
        });

        // Both results may come back in either order; OwnerHandler decides which one the header
        // keeps.
        new LocationInfoFragment.RoadFetchThread(pos).start();
    }

    private void copyCoordinates(MapPos mapPos) {
        // Digits are normalized before copying so the clipboard gets plain coordinates.
        AppUtils.copyToClipboard(getActivity(), StringUtils.normalizeDigits(StringUtils.formatPos(mapPos)), "موقعیت");
    }

    private void navigateToPos(MapPos pos) {
        ((MainActivity2) getActivity()).openRouting(null, null, pos, getHeader1Text(), false, true, true);
    }


    private void addPlaceAt(MapPos pos) {
        MapView mapView= getMapView();
        ActivityLauncher.startAddPointActivity(getContext(), 1, pos.getX(), pos.getY(), -1, -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
    }

    private void startMeasure() {
        ((MainActivity2) getActivity()).showMeasure((MapPos) sheetArguments.get("pos"));
    }

    private void reportRoadIssue(MapPos pos) {
        ActivityLauncher.startRoadErrorReport(getActivity(), road, pos);
    }

    private void navigateToNewPos(MapPos pos) {
        ((MainActivity2) getActivity()).openRouting(null, null, pos, getHeader1Text(), false, true, true);
    }

    /**
     * Receives lookup results on the main thread and holds the fragment weakly, so a pending
     * message does not keep a closed fragment alive.
     */
    public static class OwnerHandler extends Handler {

        public boolean roadReceived = false;
        public WeakReference<LocationInfoFragment> ownerRef;

        public OwnerHandler(LocationInfoFragment fragment) {
            ownerRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // Both lookups send what 0, so the message kind is told apart only by the type of obj.
            LocationInfoFragment dialog = ownerRef.get();
            if (dialog != null) {
                // Any message ends the loading state; a null road body matches neither type and
                // only hides the spinner.
                dialog.hideLoading();
                // once a road has arrived, later place results are ignored
                if (message.obj instanceof PointCache && !roadReceived) dialog.showPlaceInfo((PointCache) message.obj);
                else if (message.obj instanceof RoadSegment) {
                    roadReceived = true;
                    dialog.showRoadInfo((RoadSegment) message.obj);
                }
            }
        }
    }

    /**
     * Issues the remote road query asynchronously, then runs the local nearest-place lookup on
     * this thread.
     */
    public class RoadFetchThread extends Thread {

        public MapPos pos;

        public RoadFetchThread(MapPos pos1) {
            pos = pos1;
        }

        @Override
        public void run() {
            // Retrofit's enqueue returns at once, so the local lookup below runs while the road
            // request is in flight.
            DatabaseHelper.getInstance().findRoad(pos.getX(), pos.getY()).enqueue(new Callback<RoadSegment>() {
                @Override
                public void onResponse(Call<RoadSegment> call, Response<RoadSegment> response) {
                    // The road body goes to the handler, which marks the road as received and
                    // shows it.
                    handler.obtainMessage(0, response.body()).sendToTarget();
                }

                @Override
                public void onFailure(Call<RoadSegment> call, Throwable t) {
                    t.printStackTrace();
                    hideLoading();
                }
            });

            // Blocking lookup; running it here keeps it off the main thread.
            PointCache placeInfo = RoadLookup.findNearestRoad(LocationInfoFragment.this.getActivity(), pos);
            handler.obtainMessage(0, placeInfo).sendToTarget();
        }
    }

    /**
     * Shows a nearby place from the local lookup unless a road result has already replaced it.
     */
    public final void showPlaceInfo(PointCache pointCache) {
        if (isAttached()) {
            try {
                // A null or blank title falls back to the default point label so the header and
                // shared text are never empty.
                if(pointCache.getTitle()==null || pointCache.getTitle().trim().length()==0){
                    pointCache.setTitle("نقطه انتخاب شده");
                }
                setHeader1Text(pointCache.getTitle());
                // Saved so shareLocation2 starts the shared text with this title.
                sheetArguments.put("title", pointCache.getTitle());
                try {
                    setIconDrawableColored(loadIconDrawable(pointCache.getIcon()), null, 1);
                } catch (IOException e) {
                    // An unreadable icon falls back to the bundled marker drawable.
                    setIconDrawableColored(getResources().getDrawable(R.drawable.ic_marker), null, 1);
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns a road result into the header text and icon and shows the measure and report buttons.
     */
    public final void showRoadInfo(RoadSegment roadInfo) {
        if (isAttached() && roadInfo != null) {
            try {
                // A detached fragment has no context for the name and icon lookups, so it stops
                // here.
                if (getContext() == null) return;
                road = roadInfo;
                measureButton.setVisibility(View.VISIBLE);
                reportButton.setVisibility(View.VISIBLE);

                String category = null;
                super.addPeekHeight(32);

                // Category priority is bridge, then tunnel, then the mapped highway type; for
                // bridge 1 with tunnel 1 the bridge label wins.
                if (road.bridge != null && road.bridge == 1) {
                    // is Bridge
                    category = "پل";

                } else if (road.tunnel != null && road.tunnel == 1) {
                    // is Tunnel
                    category = "تونل";
                } else {
                    category = RoadLookup.toPersianRoadType(road.highway);
                }

                // An unnamed road becomes its category followed by a fixed unnamed label, and the
                // extra name view adds 32 more to the peek height when present.
                if (!road.hasName(getContext())) {
                    road.name = category + " " + "بدون نام";
                    if (nameView != null) {
                        nameView.setVisibility(View.VISIBLE);
                        super.addPeekHeight(32);
                    }
                } else {
                    String roadName = road.name;
                    // Replaces Arabic yeh with Persian yeh so the contains checks below match the
                    // labels.
                    roadName = roadName.replace("ي", "ی");
                    // The category is prefixed unless the name already holds it or one of the
                    // square or boulevard words, so no label is doubled.
                    if (!roadName.contains("میدان") && !roadName.contains(category) && !roadName.contains("بلوار")
                            && !roadName.contains("بولوار"))
                        roadName = category + " " + roadName;
                    road.name = roadName;
                }
                setHeader1Text(road.name);
                sheetArguments.put("title", road.name);
                // Names containing the square word get the square icon; others get the icon for
                // their highway category.
                if (!road.name.contains("میدان"))
                    setIconDrawableColored(LayerStyles.loadIcon(getContext(), RoadLookup.toRoadCategory(road.highway)), null, 1);
                else
                    setIconDrawableColored(LayerStyles.loadIcon(getContext(), "square"), null, 1);
                reloadPeekSize();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The generic sheet must run before the new-place sheet, which adds its buttons and lookups on
     * top of it.
     */
    public final void showPointInfo(MapPos pos) {
        showPlaceSheet(pos);
        showNewPlaceSheet(pos);
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("CAN_EXPAND"));
    }

    /**
     * Shares the optional title on its own line, then a map query link built from the WGS84
     * position.
     */
    public void shareLocation2() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        StringBuilder sb = new StringBuilder();
        if (sheetArguments.get("title") != null) {
            sb.append(sheetArguments.get("title"));
            sb.append('\n');
        }
        MapPos shareLoc = org.zenvevex.carto.map.android.view.MapView.webMercatorProjection.toWgs84((MapPos) sheetArguments.get("pos"));
        // Latitude (Y) comes before longitude (X) in the query; a point at x 59.6, y 36.3 gives
        // q=36.3,59.6.
        intent.putExtra(Intent.EXTRA_TEXT, sb.append("http://maps.google.com/maps?").append("q=").append(shareLoc.getY()).append(",").append(shareLoc.getX()).toString());
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
    }


    @Override
    public void resetLayout() {
        // The superclass clears the sheet first, then the panorama and any route on the floating
        // map are removed.
        super.resetLayout();
        if (isAttached()) {
            ((MainActivity2) getActivity()).dispatchIntent(new Intent("HIDE_PANORAMA"));
            if (getFloatMapFragment() != null) getFloatMapFragment().clearRoute();
        }
        // Clearing panoramaPos makes the next onMapPosChanged rebuild the sheet even for the same
        // point.
        panoramaPos = null;
    }
}
