/*
 * Hosts one bottom-sheet layout that shows a detail pane for whatever map item was picked, and
 * keeps the overlay views around it (helper bar, menu and close buttons, action text, center
 * marker, street-view preview) in step with the sheet. The "BST" argument read in initData picks
 * which pane to show first, and later requests arrive as actions through handleIntent. Each show
 * method either feeds new data into the pane already inside the sheet when it is of the wanted
 * type, or launches a new pane through FragmentLauncher. A background POST looks up a panorama
 * near a point, and the preview is shown only if that point is still the current one. Closing
 * clears map overlays and resets the activity's shared transitioning flag.
 */
package app.bottomsheet;

import app.ui.base.BaseFragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallevia.core.MapPos;
import com.rallevia.projections.Projection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.model.PanoramaServerResultModel;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

import app.feature.MapFeature;
import app.layers.GeoTypeOverlay;
import app.util2.GeoUtils;
import app.util2.StringUtils;
import app.mapui.MapDetailSheet;
import app.mapui.PoiBottomSheet;
import app.mapui.PoiBottomSheetFragment;

import launcher.FragmentLauncher;

import detail.BusLineFragment;
import detail.BusLineSheet;
import detail.BusStationFragment;
import detail.CameraDetailFragment;
import detail.CapacitySheet;
import detail.CultureEventSheet;
import detail.EventDetailFragment;
import detail.GraveSheet;
import detail.LocationInfoFragment;
import detail.MeasureFragment;
import detail.MessageFragment;
import detail.MetroLineBottomSheet;
import detail.MetroStationBottomSheet;
import detail.PlayerLocationFragment;
import detail.PoiDetailFragment;
import detail.PoiDetailSheet;
import detail.TaxiFragment;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.Callback;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * View fields are public and are bound once in createView. Listeners are wired in initListeners,
 * and every handler below assumes both steps have run.
 */
public class FloatBottomSheetFragment extends BaseFragment {
    public BottomSheetLayout bottomSheet;
    public ImageButton menuButton, closeButton;
    public TextView actionText;
    public TextView helperText, expandText,nearbyTransportText, nearbyText, routingText;
    public ImageView centerScreenImage;
    public View helperView, helperShadow;
    public View frequentLink;
    public LinearLayout frequentLinkBack;
    public View userHelperView;
    public View moreActionView;
    public RelativeLayout panoramaLayout;
    public ImageView panoramaImage;
    /**
     * Latches the first back press that closes the sheet. Once it is true, closeBottomSheet(false)
     * skips the close broadcast. Nothing in this class sets it back to false.
     */
    public boolean backPressed = false;

    /**
     * Fetches panorama metadata for one WGS84 point off the main thread and, on the main thread,
     * shows its preview image in panoramaLayout. The result is used only if the layout's tag still
     * holds the same point.
     */
    public class PanoramaLoadTask extends AsyncTask<Void, Void, PanoramaServerResultModel> {

        /**
         * WGS84 coordinates as received from showPanorama. They are kept so that onPostExecute can
         * compare them exactly against the layout tag.
         */
        public double longitude, latitude;
        public String requestBody, baseUrl, requestPath;

        /**
         * Builds the JSON request body up front, for example
         * {"lng":59.6,"lat":36.3,"layers":[...]}, so doInBackground only has to send it.
         */
        public PanoramaLoadTask(double longitude, double latitude, int[] layers) {
            baseUrl = "http://pano.example:8104/PanoService/";
            requestPath = "GetPanoDataInLayers?prefetch=true&fillxml=false";
            this.latitude = latitude;
            this.longitude = longitude;
            try {
                JSONArray layerArray = new JSONArray();
                for (int layer : layers) {
                    layerArray.put(layer);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lng", longitude);
                jsonObject.put("lat", latitude);
                jsonObject.put("layers", layerArray);
                // If building the JSON throws, the exception is printed and requestBody is left
                // unset.
                requestBody = jsonObject.toString();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        /**
         * Runs on a pool thread. It creates a new OkHttpClient per call, POSTs the JSON body and
         * parses the response text with PanoramaServerResultModel.pars.
         */
        @Override
        public PanoramaServerResultModel doInBackground(Void... voids) {
            try {
                String url = baseUrl + requestPath;
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(JSON, requestBody);
                Request request = new Request.Builder().url(url).post(body).build();
                Response response = client.newCall(request).execute();
                // Any failure on the way, whether network, HTTP body or parsing, falls through to
                // return null, which onPostExecute treats as no panorama found.
                return PanoramaServerResultModel.pars(response.body().string());
            } catch (Exception ignore) {
            }
            return null;
        }

        /**
         * Runs on the main thread once the request finishes. Each check below can silently drop
         * the result, so the preview appears only when every condition holds.
         */
        @Override
        public void onPostExecute(PanoramaServerResultModel panoramaResult) {
            super.onPostExecute(panoramaResult);
            // The fragment may have been detached while the request was in flight. Touching its
            // views then would fail, so the result is discarded.
            if (!isFragmentReady(FloatBottomSheetFragment.this)) return;
            if (panoramaResult != null) {
                Projection proj = MapView.webMercatorProjection;
                // Projects the requested point and the panorama's center (CenterX/CenterY) with
                // the same web-mercator projection before they are compared by distance.
                MapPos userPos = proj.fromWgs84(new MapPos(longitude, latitude));
                MapPos selectedPos = proj.fromWgs84(new MapPos(panoramaResult.feature.CenterX, panoramaResult.feature.CenterY));
                // only show the panorama if it was taken close to the requested point
                if (GeoUtils.haversineDistance(userPos, selectedPos) <= 15) {
                    // The tile URL always asks for x=0, y=0, z=0 of the sphere identified by CD,
                    // on the provider base the server returned.
                    final String panoUrl = String.format("%sPanoSphereProvider.ashx?cd=%s&x=%d&y=%d&z=%d", panoramaResult.panoProvider, panoramaResult.feature.CD, 0, 0, 0);
                    // showPanorama tags the layout with the point it asked for, and hidePanorama
                    // clears the tag. A missing or changed tag therefore means this result is
                    // stale. For example, if point A is requested and then point B, A's late
                    // response finds B's tag and is dropped.
                    if (getPanoramaLayout(FloatBottomSheetFragment.this).getTag() != null && getPanoramaLayout(FloatBottomSheetFragment.this).getTag() instanceof MapPos) {
                        final MapPos lngLat = (MapPos) getPanoramaLayout(FloatBottomSheetFragment.this).getTag();
                        // Compares doubles exactly. This works only because the tag and the task
                        // were both given the same MapPos values in showPanorama.
                        if (lngLat.getX() == longitude && lngLat.getY() == latitude && StringUtils.isValidUrl(panoUrl)) {
                            getPanoramaLayout(FloatBottomSheetFragment.this).setVisibility(View.VISIBLE);
                            // Stays unclickable until the image has loaded, so onPanoramaClick
                            // cannot open the viewer for an empty preview.
                            getPanoramaLayout(FloatBottomSheetFragment.this).setClickable(false);
                            // Picasso calls back on the main thread, so the callbacks can touch
                            // views directly.
                            Picasso.with(getActivity()).load(panoUrl).into(getPanoramaImage(FloatBottomSheetFragment.this), new Callback() {
                                @Override
                                public void onError() {
                                    // A failed load hides the preview, but only while it is still
                                    // on screen. If the sheet was already closed, the layout has
                                    // been hidden and is left alone.
                                    if (getPanoramaLayout(FloatBottomSheetFragment.this).isShown())
                                        hidePanorama();
                                }

                                @Override
                                public void onSuccess() {
                                    // Enables the tap to open PanoramaActivity only after a
                                    // successful load, and only if the layout is still visible.
                                    if (getPanoramaLayout(FloatBottomSheetFragment.this).isShown())
                                        getPanoramaLayout(FloatBottomSheetFragment.this).setClickable(true);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
    /**
     * These static accessors are how PanoramaLoadTask reaches the outer fragment's views. They
     * return the fields as they are at call time, so they reflect later rebinding or hiding.
     */
    public static RelativeLayout getPanoramaLayout(FloatBottomSheetFragment fragment) {
        return fragment.panoramaLayout;
    }

    public static ImageView getPanoramaImage(FloatBottomSheetFragment fragment) {
        return fragment.panoramaImage;
    }

    /**
     * Is true between closeBottomSheet and the next onSheetShown. onSheetSlide ignores slide
     * events while it is set.
     */
    public boolean isClosed;

    /**
     * Inflates without a parent, then binds every view used elsewhere. All the show and hide
     * helpers dereference these fields without null checks, so this must run before them.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_bottom_sheet_fragment, null);
        bottomSheet = (BottomSheetLayout) view.findViewById(R.id.bslMain);
        helperView = view.findViewById(R.id.vBSLHelper);
        helperShadow = view.findViewById(R.id.vBSLHelperShadow);
        frequentLink = view.findViewById(R.id.vFrequentLink);
        expandText = (TextView) view.findViewById(R.id.tvExpand);
        nearbyTransportText = (TextView) view.findViewById(R.id.tvNearbyTransportation);
        nearbyText = (TextView) view.findViewById(R.id.tvNearby);
        routingText = (TextView) view.findViewById(R.id.tvRouting);
        helperText = (TextView) view.findViewById(R.id.tvHelper);
        userHelperView = view.findViewById(R.id.vUserHelper);
        actionText = (TextView) view.findViewById(R.id.tvAction);
        moreActionView = view.findViewById(R.id.vMoreAction);
        menuButton = (ImageButton) view.findViewById(R.id.ibMenu);
        closeButton = (ImageButton) view.findViewById(R.id.ibClose);
        centerScreenImage = (ImageView) view.findViewById(R.id.ivCenterScreen);
        panoramaLayout = (RelativeLayout) view.findViewById(R.id.rlStreetView);
        panoramaImage = (ImageView) view.findViewById(R.id.ivStreetView);
        frequentLinkBack = (LinearLayout) view.findViewById(R.id.llFrequentLinkBack);
        return view;
    }

    /**
     * Shows the pane chosen by the arguments first. It then hides the routing entry and its
     * background when the routing_types resource array is empty.
     */
    @Override
    public void initData() {
        if(getArguments()!=null)
        {
            // The arguments must carry a "BST" string. dispatchDetail switches on it, and a switch
            // on a null String throws.
            dispatchDetail(getArguments());
        }
        TypedArray routingTypes = getResources().obtainTypedArray(R.array.routing_types);
        if(routingTypes.length() == 0)
        {
            routingText.setVisibility(View.GONE);
            frequentLinkBack.setVisibility(View.GONE);
        }
        // A TypedArray must be recycled after use. It is released here whether or not the views
        // were hidden.
        routingTypes.recycle();
    }

    /**
     * Tints the top compound drawable (index 1 of left, top, right, bottom) of three labels.
     * mutate() keeps the tint from spreading to other views sharing the same drawable. Each label
     * must have a top drawable in the layout.
     */
    @Override
    public void initViews() {
        expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyTransportText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Routes every sheet and click event to a private handler below. Registering listeners here,
     * after createView, guarantees the views exist.
     */
    @Override
    public void initListeners() {
        bottomSheet.setOnSheetSlideListener((index, slideOffset) -> {
            onSheetSlide(index, slideOffset);
        });

        bottomSheet.setOnDismissSheetListener(() -> {
            onSheetDismissed();
        });

        bottomSheet.setOnShowSheetListener(() -> {
            onSheetShown();
        });

        menuButton.setOnClickListener(view -> {
            onMenuClick(view);
        });

        closeButton.setOnClickListener(view -> {
            onCloseClick(view);
        });

        helperText.setOnClickListener(view -> {
            onHelperClick(view);
        });

        panoramaLayout.setOnClickListener(view -> {
            onPanoramaClick(view);
        });

        expandText.setOnClickListener(view -> {
            onExpandClick(view);
        });

        nearbyTransportText.setOnClickListener(view -> {
            onNearbyTransportClick(view);
        });

        nearbyText.setOnClickListener(view -> {
            onNearbyClick(view);
        });

        routingText.setOnClickListener(view -> {
            onRoutingClick(view);
        });
    }

    /**
     * Keeps the helper bar in step with the sheet while it slides. It reacts only while the sheet
     * is open and its inner pane is a MapDetailSheet, so other panes keep their own header.
     */
    private void onSheetSlide(int index, int slideOffset) {
        if (isClosed || bottomSheet.getInnerFragment() == null || !(bottomSheet.getInnerFragment() instanceof MapDetailSheet))
            return;

        // The shadow under the helper bar shows for every index except 0.
        if (index != 0)
            helperShadow.setVisibility(View.VISIBLE);
        else
            helperShadow.setVisibility(View.GONE);
        // At peek index 0 both labels get one text and the info and arrow-up icons. At any other
        // index they get the other text with the map and arrow-down icons. Right-side drawables
        // are index 2 and top drawables index 1 of getCompoundDrawables, and each is mutated
        // before tinting.
        if (bottomSheet.getPeekActiveIndex() == 0) {
            helperText.setText("نمایش جزییات");
            helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
            helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            expandText.setText("نمایش جزییات");
            expandText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null, null);
            expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            helperText.setText("نمایش نقشه");
            helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_map_white_24dp), null);
            helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            expandText.setText("نمایش نقشه");
            expandText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, null);
            expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        }
        // Fades the extra-action view while sliding at index 2. The integer difference is divided
        // as a float: an offset of 40 gives (100 - 40) / 100f = 0.6, 0 gives full opacity and 100
        // gives 0.
        if (index == 2) {
            moreActionView.setAlpha((100 - slideOffset) / 100f);
        }
    }

    /**
     * A dismissal by the sheet itself runs the full close, including the dismiss calls on bus
     * panes and the close broadcast.
     */
    private void onSheetDismissed() {
        closeBottomSheet(false);
    }

    /**
     * Hands touches outside the sheet to the map view, once only, and hides the map's GPS button
     * while the sheet is up. When no map is available only isClosed changes.
     */
    private void onSheetShown() {
        if (getFloatMap() != null && getFloatMap().getMap() != null) {
            if (bottomSheet.getTouchDispatcherView() == null) {
                bottomSheet.setTouchDispatcherView(getFloatMap().getMap());
            }
            getFloatMap().hideGpsButton();
        }
        isClosed = false;
    }

    /**
     * The menu belongs to the inner pane. It is shown, anchored at menuButton, only when that pane
     * is a MapDetailSheet.
     */
    private void onMenuClick(View view) {
        if (bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MapDetailSheet) {
            ((MapDetailSheet) bottomSheet.getInnerFragment()).showMenu(menuButton);
        }
    }

    /**
     * Collapses the sheet rather than closing it directly. The full close follows from the sheet's
     * own dismiss callback if it fires.
     */
    private void onCloseClick(View view) {
        bottomSheet.collapse();
    }

    /**
     * Toggles between peek indexes 0 and 1. Moving up from 0 happens only when getPeekSheetSize()
     * is positive; any index above 0 goes straight back to 0.
     */
    private void onHelperClick(View view) {
        if (bottomSheet.getPeekActiveIndex() == 0) {
            if (bottomSheet.getPeekSheetSize() > 0) {
                bottomSheet.setPeekActiveIndex(1);
            }
        } else {
            bottomSheet.setPeekActiveIndex(0);
        }
    }

    /**
     * Opens the full panorama viewer for the point stored as the tapped view's tag. A null or
     * non-MapPos tag throws, and the catch then only prints the error.
     */
    private void onPanoramaClick(View view) {
        try {
            Intent intent = new Intent(getActivity(), PanoramaActivity.class);
            MapPos lngLat = (MapPos) view.getTag();
            intent.putExtra("lng", lngLat.getX());
            intent.putExtra("lat", lngLat.getY());
            // 5050 is the request code under which a result from PanoramaActivity comes back to
            // this fragment.
            startActivityForResult(intent, 5050);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same toggle as onHelperClick, for the expand label in the sheet's header row.
     */
    private void onExpandClick(View view) {
        if (bottomSheet.getPeekActiveIndex() == 0) {
            if (bottomSheet.getPeekSheetSize() > 0) {
                bottomSheet.setPeekActiveIndex(1);
            }
        } else {
            bottomSheet.setPeekActiveIndex(0);
        }
    }

    /**
     * Passes the nearby-transport request to the inner pane. Nothing happens if the pane is not a
     * MapDetailSheet.
     */
    private void onNearbyTransportClick(View view) {
        if (bottomSheet.getInnerFragment() instanceof MapDetailSheet) {
            ((MapDetailSheet) bottomSheet.getInnerFragment()).openMapFull();
        }
    }

    /**
     * Passes the nearby-places request to the inner pane, with the same MapDetailSheet check as
     * above.
     */
    private void onNearbyClick(View view) {
        if (bottomSheet.getInnerFragment() instanceof MapDetailSheet) {
            ((MapDetailSheet) bottomSheet.getInnerFragment()).openMapNearby();
        }
    }

    /**
     * Passes the routing request to the inner pane, with the same MapDetailSheet check as above.
     */
    private void onRoutingClick(View view)
    {
        if (bottomSheet.getInnerFragment() instanceof MapDetailSheet) {
            ((MapDetailSheet) bottomSheet.getInnerFragment()).openRouteToPoi();
        }
    }

    /**
     * When the sheet is raised above peek index 0, back only steps the sheet down and returns
     * false. At index 0, the first back press closes the sheet and later ones skip the close. Both
     * of those paths return true.
     */
    @Override
    public boolean allowsBackNavigation() {
        if (bottomSheet.getPeekActiveIndex() > 0) {
            // A synthetic key event is fed to the sheet's onKeyPreIme with KEYCODE_BACK, so the
            // sheet handles it as a back press.
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
            bottomSheet.onKeyPreIme(KeyEvent.KEYCODE_BACK, keyEvent);
            return false;
        } else if (!backPressed) {
            // The latch is set before closing so closeBottomSheet sees it and does not broadcast
            // CLOSE_BOTTOM_SHEET for this close.
            backPressed = true;
            closeBottomSheet(false);
        }
        return true;
    }

    /**
     * Maps action strings from the activity to sheet and overlay operations. Every action handled
     * here returns false, and unknown actions fall through to the base class. The action must be
     * non-null, because a switch on a null String throws.
     */
    @Override
    public boolean handleIntent(Intent intent, final Runnable dispatcher) {
        switch (intent.getAction()) {
            case "SHOW_MENU":
                showMenuButton();
                return false;
            case "HIDE_MENU":
                hideMenu();
                return false;
            case "SHOW_CENTER_SCREEN":
                showCenterScreen();
                return false;
            case "SHOW_HELPER":
                updateHelper();
                return false;
            case "SHOW_PANORAMA":
                // Extras x and y are web-mercator coordinates. showPanorama converts them to WGS84
                // itself.
                showPanorama(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")));
                return false;
            case "MORE_ACTION":
                // The dispatcher passed in becomes the click action of the extra-action label.
                showMoreAction(intent.getExtras().getString("title"), intent.getExtras().getInt("resId"), dispatcher);
                return false;
            case "UNLOCK":
                bottomSheet.unlock();
                return false;
            case "LOCK":
                bottomSheet.lock();
                return false;
            case "CAN_NOT_EXPAND":
                bottomSheet.setCanExpand(false);
                return false;
            case "ACTIVE_INNER_CLOSE":
                bottomSheet.setInnerCloser(true);
                return false;
            case "CAN_EXPAND":
                bottomSheet.setCanExpand(true);
                return false;
            case "HIDE_PANORAMA":
                hidePanorama();
                return false;
            case "SET_PEEK_ACTIVE_INDEX":
                // SET_PEEK_ACTIVE_INDEX, ADD_PEEK_INDEX and RELOAD_SECOND_SIZE pass integer extras
                // straight to the sheet. RELOAD_SECOND_SIZE always rewrites the peek size at index
                // 1.
                bottomSheet.setPeekActiveIndex(intent.getExtras().getInt("index"));
                return false;
            case "ADD_PEEK_INDEX":
                bottomSheet.addPeekIndex(intent.getExtras().getInt("peek"));
                return false;
            case "RELOAD_SECOND_SIZE":
                bottomSheet.setPeekSize(1, intent.getExtras().getInt("peek"));
                return false;
            case "HEADER_CLICK_HANDLER":
                // A header tap moves to peek index 1 when there are at least two peek states. With
                // fewer, it fully expands the sheet, but only if expanding is allowed.
                if (bottomSheet.getPeekSheetSize() > 1)
                    bottomSheet.setPeekActiveIndex(1);
                else if (bottomSheet.canExpand()) bottomSheet.expand();
                return false;
            // This case is what the close broadcast in closeBottomSheet reaches when it is
            // delivered back to this fragment.
            case "CLOSE_BOTTOM_SHEET":
                closeBottomSheet(false);
                return false;
        }
        // Actions not listed above keep the base class behaviour and its return value.
        return super.handleIntent(intent, dispatcher);
    }

    /**
     * Static wrapper used by PanoramaLoadTask to ask whether the outer fragment can still touch
     * its views.
     */
    public static boolean isFragmentReady(FloatBottomSheetFragment fragment) {
        return fragment.isFragmentReady();
    }

    /**
     * Tears down the sheet's overlays. With pause true (from onPause) it skips the bus dismiss
     * calls and the close broadcast. With pause false it performs both unless back was already
     * pressed. Map layers are cleared only when this is the activity's last fragment.
     */
    public final void closeBottomSheet(boolean pause) {
        // With two or more fragments reported by the activity, the map's route, polygon, accuracy
        // and POI layers are left in place, and so is the GPS button's visibility.
        if (((MainActivity2) getActivity()).getFragmentCount() < 2 && getFloatMap() != null) {
            getFloatMap().clearRoute();
            getFloatMap().clearPolygon();
            getFloatMap().clearAccuracy();
            getFloatMap().clearPoiLayer();
            getFloatMap().showGpsButton();
            getFloatMap().clearPois();
        }
        // The panorama is hidden, and its tag cleared, before isClosed is set, so any
        // still-running panorama task finds no tag and drops its result.
        hidePanorama();
        hideCenterScreen();
        isClosed = true;

        // Each of these checks looks at the pane currently inside the sheet. The selection style
        // is refreshed only for PoiDetailFragment, and onDismiss is called only for
        // PoiDetailSheet.
        if (bottomSheet.getInnerFragment() instanceof PoiDetailFragment) {
            GeoTypeOverlay.refreshSelectionStyle(false);
        }
        if (bottomSheet.getInnerFragment() instanceof PoiDetailSheet) {
            ((PoiDetailSheet) bottomSheet.getInnerFragment()).onDismiss();
        }

        // Bus panes are dismissed only on a real close and only when the sheet is ready. A pause
        // leaves them as they are.
        if (!pause) {
            if (bottomSheet != null && bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineFragment) {
                ((BusLineFragment) bottomSheet.getInnerFragment()).onDismiss();
            }
        }

        if (!pause) {
            if (bottomSheet != null && bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineSheet) {
                ((BusLineSheet) bottomSheet.getInnerFragment()).onDismiss();
            }
        }
        // The close is broadcast to this class's own handler. handleIntent's CLOSE_BOTTOM_SHEET
        // case calls closeBottomSheet(false) again, so the teardown steps above must be harmless
        // to repeat.
        if (!pause && !backPressed) {
            ((MainActivity2) getActivity()).dispatchIntentTo(FloatBottomSheetFragment.class.getName(), new Intent("CLOSE_BOTTOM_SHEET"));
        }
        // Clears the activity's transitioning flag at the end of every close, including closes
        // caused by a pause.
        if (getActivity() != null) ((MainActivity2) getActivity()).transitioning = false;
    }

    /**
     * Leaving the foreground runs the light close (pause = true): overlays are hidden, but inner
     * panes are not dismissed and nothing is broadcast.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeBottomSheet(true);
    }

    public BottomSheetLayout getBottomSheet() {
        return bottomSheet;
    }

    /**
     * Returns null while the fragment is not ready, so callers such as onSheetShown and
     * closeBottomSheet check for null before using the map.
     */
    public final FloatMapFragment getFloatMap() {
        if (isFragmentReady())
            return ((MainActivity2) getActivity()).getMapFragment();
        else
            return null;
    }

    /**
     * Takes a web-mercator position, converts it to WGS84 and records it as the tag of both the
     * layout and the image before starting the lookup. The tag is what PanoramaLoadTask later
     * checks against and what onPanoramaClick reads.
     */
    public void showPanorama(MapPos pos) {
        MapPos lngLat = MapView.webMercatorProjection.toWgs84(pos);
        panoramaLayout.setTag(lngLat);
        panoramaImage.setTag(lngLat);
        // The parallel pool lets several lookups run at once. Only the one whose point matches the
        // last tag written here can show its image.
        new PanoramaLoadTask(lngLat.getX(), lngLat.getY(), getPanoramaLayers()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a fresh array holding a single fixed layer id, sent as the "layers" list of every
     * panorama request.
     */
    public final int[] getPanoramaLayers() {
        return new int[]{661};
    }

    /**
     * Clearing the tag as well as hiding the layout makes any panorama task still in flight drop
     * its result.
     */
    public void hidePanorama() {
        panoramaLayout.setVisibility(View.GONE);
        panoramaLayout.setTag(null);
    }

    public void hideMenu() {
        menuButton.setVisibility(View.GONE);
    }

    public void hideCenterScreen() {
        centerScreenImage.setVisibility(View.GONE);
    }

    public void showMenuButton()
    {
        menuButton.setVisibility(View.VISIBLE);
    }

    /**
     * The helper bar is shown only when the sheet has more than one peek state. It then starts
     * with the same text and info icon used at peek index 0 in onSheetSlide. With one state or
     * none it is hidden.
     */
    public void updateHelper() {
        if (bottomSheet.getPeekSheetSize() <= 1) {
            helperView.setVisibility(View.GONE);
        } else if (bottomSheet.getPeekSheetSize() > 1) {
            helperView.setVisibility(View.VISIBLE);
            helperText.setText("نمایش جزییات");
            helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
            helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Swaps the user-helper view for the frequent-links view. Launches of multi-peek POI and
     * location panes call it.
     */
    public final void showUserHelper()
    {
        frequentLink.setVisibility(View.VISIBLE);
        userHelperView.setVisibility(View.GONE);
    }

    /**
     * Shows the extra-action label with the given text and right-hand icon. Each call replaces the
     * previous click action.
     */
    public void showMoreAction(String text, int drawable, Runnable runnable) {
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(text);
        actionText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(drawable), null);
        // The click does not run the runnable directly; runOnClick posts it instead.
        actionText.setOnClickListener(view -> runOnClick(runnable, view));
    }

    /**
     * A null runnable makes the click a no-op. Otherwise the runnable is posted and runs after the
     * current click handling returns.
     */
    public static void runOnClick(Runnable runnable, View view) {
        if (runnable != null) {
            // new Handler() binds to the calling thread's looper. Click listeners run on the main
            // thread, so the runnable runs there on a later pass.
            Handler handler = new Handler();
            handler.post(runnable);
        }
    }

    /**
     * Routes the "BST" argument value to the matching show method, passing the whole bundle along.
     * An unknown value does nothing. There is no try here, so exceptions thrown outside the show
     * methods' own catch blocks reach the caller.
     */
    public void dispatchDetail(Bundle arguments)
    {
        // A missing "BST" key yields null, and the switch then throws a NullPointerException.
        switch (arguments.getString("BST"))
        {
            case "showPointDetail" :
                this.showPointDetail(arguments);
                return;
            case "showCameraDetail" :
                this.showCamera(arguments);
                return;
            case "showMessage" :
                this.showMessage(arguments);
                return;
            case "showMeasure" :
                this.showMeasure(arguments);
                return;
            case "showGraveDetail" :
                this.showGrave(arguments);
                return;
            case "showMetroLineDetail" :
                this.showMetroLine(arguments);
                return;
            case "showMetroStationDetail" :
                this.showMetroStation(arguments);
                return;
            case "showEventDetail" :
                this.showEvent(arguments);
                return;
            case "showOnlinePointDetail" :
                this.showOnlinePoint(arguments);
                return;
            case "showCultureEventDetail" :
                this.showCultureEvent(arguments);
                return;
            case "showOnlineRealtimePointDetail" :
                this.showOnlineRealtimePoint(arguments);
                return;
            case "showBusStationDetail" :
                this.showBusStation(arguments);
                return;
            case "showTaxiDetail" :
                this.showTaxiDetail(arguments);
                return;
            case "showBusDetail":
                this.showBusDetail(arguments);
                return;
            case "showBusLineDetail":
                this.showBusLineDetail(arguments);
                return;
            case "showRoadDetailByNode":
                this.showRoadDetailByNode(arguments);
                return;
            case "showRoadDetailByPos":
                this.showRoadDetailByPos(arguments);
                return;
            case "showPersonWhereIs":
                this.showPersonWhereIs(arguments);
                return;
        }
    }

    /**
     * Reuses an open MessageFragment by setting its text and clearing the transitioning flag.
     * Otherwise it launches one with a single peek state.
     */
    public void showMessage(Bundle arguments) {
        try {
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MessageFragment) {
                ((MessageFragment)bottomSheet.getInnerFragment()).setMessage(arguments.getString("message"));
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                // Most show methods share this pattern. The reuse branch clears transitioning
                // itself, while the launch branch leaves it as it is. Errors from either branch
                // are caught and printed.
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, MessageFragment.class)
                        .setRetainState(true)
                        .setPeekStates(MessageFragment.messageOffset)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuses any PoiBottomSheet pane: the same point id raises the sheet to peek index 1, and a
     * different id reloads the pane. Otherwise it launches PoiDetailFragment with two peek states
     * and refreshes the helper bars.
     */
    public void showPointDetail(final Bundle arguments) {
        try {
            int mapFeatureId = arguments.getInt("point_id");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiBottomSheet) {
                MapFeature poi = ((PoiBottomSheet) bottomSheet.getInnerFragment()).getPoi();
                // A missing POI (null) counts as different, so the pane loads the requested id.
                // For example, with point_id 12 and a pane showing 12, the sheet only moves to
                // peek index 1.
                if (poi != null && poi.getPointId() == mapFeatureId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheet) bottomSheet.getInnerFragment()).loadPoi(mapFeatureId);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, PoiDetailFragment.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight, MapDetailSheet.peekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
                // Runs after the launch so updateHelper sees the peek states just configured. With
                // two states it shows the helper bar.
                updateHelper();
                showUserHelper();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Same flow as showPointDetail, but reuse is keyed on PoiBottomSheetFragment, and a different
     * id restores the pane from the whole bundle rather than from the id alone.
     */
    public void showGrave(final Bundle arguments) {
        try {
            int pointId = arguments.getInt("point_id");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiBottomSheetFragment) {
                MapFeature poi = ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).getPoi();
                if (poi != null && poi.getPointId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).restoreState(arguments);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, GraveSheet.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight, MapDetailSheet.peekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
                updateHelper();
                showUserHelper();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Always launches a new MeasureFragment with one peek state. No reuse check is made and the
     * helper bars are not touched.
     */
    public void showMeasure(final Bundle arguments) {
        try {
            FragmentLauncher fL = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, MeasureFragment.class)
                    .setRetainState(true)
                    .setPeekStates(MeasureFragment.markerOffset)
                    .withArguments(arguments)
                    .build();
            fL.show();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuse is keyed on the event position instead of an id. The same point only re-centers the
     * map, and a different point rebinds title, description, icon and position. The peek index is
     * not changed in either case.
     */
    public void showEvent(final Bundle arguments) {
        try {
            MapPos pos = new MapPos(arguments.getDouble("x")
                    , arguments.getDouble("y"));
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof EventDetailFragment) {
                MapPos point = ((EventDetailFragment) bottomSheet.getInnerFragment()).getPosition();
                // Compares x and y exactly as doubles. A point that differs in the last digit
                // counts as a different event and is rebound.
                if (point.getX() == pos.getX() && point.getY() == pos.getY()) {
                    ((EventDetailFragment) bottomSheet.getInnerFragment()).updateMapPosition();
                } else {
                    ((EventDetailFragment) bottomSheet.getInnerFragment()).bind(
                            arguments.getString("title"),
                            arguments.getString("description"),
                            arguments.getInt("icon"),
                            pos);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, EventDetailFragment.class)
                        .setRetainState(true)
                        .setPeekStates(EventDetailFragment.peekHeight3)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuses an open CultureEventSheet by event id: the same id raises the sheet to index 1, and a
     * different one replaces all event fields from the bundle. Otherwise it launches one with a
     * single peek state.
     */
    public void showCultureEvent(final Bundle arguments) {
        try {
            int eventId = arguments.getInt("event_id");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CultureEventSheet) {
                if (((CultureEventSheet) bottomSheet.getInnerFragment()).getEventId() == eventId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((CultureEventSheet) bottomSheet.getInnerFragment()).setEvent(eventId,
                            new MapPos(arguments.getDouble("x"),
                            arguments.getDouble("y")),
                            arguments.getString("name"),
                            arguments.getString("description"),
                            arguments.getString("unit"),
                            arguments.getString("date"),
                            arguments.getString("link"));
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, CultureEventSheet.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuses an open CameraDetailFragment. The same cam_id only re-centers the map, and a
     * different one sets the id, title and position. Otherwise it launches one with a single peek
     * state.
     */
    public void showCamera(final Bundle arguments) {
        try {
            int camId = arguments.getInt("cam_id");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CameraDetailFragment) {
                if (((CameraDetailFragment) bottomSheet.getInnerFragment()).getCamId() == camId) {
                    ((CameraDetailFragment) bottomSheet.getInnerFragment()).updateMapPosition();
                } else {
                    ((CameraDetailFragment) bottomSheet.getInnerFragment()).setCamera(
                            camId,
                            arguments.getString("title"),
                            new MapPos(arguments.getDouble("x"),
                                    arguments.getDouble("y")));
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, CameraDetailFragment.class)
                        .setRetainState(true)
                        .setPeekStates(CameraDetailFragment.peekHeight2)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuse is keyed on CapacitySheet. A different point id is loaded through the PoiBottomSheet
     * interface. The launch branch uses two peek states and refreshes the helper bars.
     */
    public void showOnlinePoint(final Bundle arguments) {
        try {
            int pointId = arguments.getInt("point_id");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CapacitySheet) {
                MapFeature poi = ((CapacitySheet) bottomSheet.getInnerFragment()).getPoi();
                if (poi.getPointId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheet) bottomSheet.getInnerFragment()).loadPoi(pointId);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, CapacitySheet.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight, MapDetailSheet.peekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
                updateHelper();
                showUserHelper();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Ids here are strings, and the comparison treats two nulls as equal. For example, id null
     * with a pane whose getPoiId() is null raises the sheet, while "a" against null calls showPoi
     * with the bundle's layer, icon and position.
     */
    public void showOnlineRealtimePoint(final Bundle arguments) {
        try {
            String id = arguments.getString("id");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiDetailSheet) {
                if (id == null ? ((PoiDetailSheet) bottomSheet.getInnerFragment()).getPoiId() == null : id.equals(((PoiDetailSheet) bottomSheet.getInnerFragment()).getPoiId())) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiDetailSheet) bottomSheet.getInnerFragment()).showPoi(
                            id,
                            arguments.getString("layer_name"),
                            arguments.getString("icon"),
                            new MapPos(arguments.getDouble("x"),
                                    arguments.getDouble("y")));
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, PoiDetailSheet.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuse compares the pane's callNumber() with sid. A match raises the sheet, and a mismatch
     * sets the new stop id. The launch branch refreshes the helper bar but does not call
     * showUserHelper.
     */
    public void showBusStation(final Bundle arguments) {
        try {
            int sid = arguments.getInt("sid");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusStationFragment) {
                if (((BusStationFragment) bottomSheet.getInnerFragment()).callNumber() == sid) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusStationFragment) bottomSheet.getInnerFragment()).setStopId(sid);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, BusStationFragment.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight, MapDetailSheet.peekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
                updateHelper();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuse compares the pane's callNumber() with tid. A mismatch loads the new taxi. The launch
     * branch uses one peek state.
     */
    public void showTaxiDetail(final Bundle arguments) {
        try {
            int tid = arguments.getInt("tid");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof TaxiFragment) {
                if (((TaxiFragment) bottomSheet.getInnerFragment()).callNumber() == tid) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((TaxiFragment) bottomSheet.getInnerFragment()).loadTaxi(tid);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, TaxiFragment.class)
                        .setRetainState(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuse compares the pane's navigateToPoi() result with the line number. A mismatch loads the
     * new line. Exceptions are swallowed here without printing.
     */
    public void showMetroLine(final Bundle arguments) {
        try {
            int lineNumber = arguments.getInt("lineNumber");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MetroLineBottomSheet) {
                if (((MetroLineBottomSheet) bottomSheet.getInnerFragment()).navigateToPoi() == lineNumber) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((MetroLineBottomSheet) bottomSheet.getInnerFragment()).loadLine(lineNumber);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, MetroLineBottomSheet.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reuse is by station id: the same id raises the sheet, and a different one loads the new
     * station. Exceptions are swallowed without printing.
     */
    public void showMetroStation(final Bundle arguments) {
        try {
            int stationId = arguments.getInt("stationId");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MetroStationBottomSheet) {
                if (((MetroStationBottomSheet) bottomSheet.getInnerFragment()).getStationId() == stationId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((MetroStationBottomSheet) bottomSheet.getInnerFragment()).loadStation(stationId);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, MetroStationBottomSheet.class)
                        .setRetainState(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * An open LocationInfoFragment always resets its road preview from x, y, title, type and zoom,
     * with no sameness check. Otherwise one is launched with two peek states and the helper bars
     * are refreshed.
     */
    public final void showRoadDetailByNode(final Bundle arguments) {
        try {
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof LocationInfoFragment) {
                ((LocationInfoFragment) bottomSheet.getInnerFragment()).resetRoadPreview(new MapPos(arguments.getDouble("x"),
                                arguments.getDouble("y")),
                        arguments.getString("title"),
                        arguments.getString("type"),
                        arguments.getFloat("zoom"));
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, LocationInfoFragment.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight, MapDetailSheet.peekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
                updateHelper();
                showUserHelper();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Bus line ids are longs. A mismatch reloads the pane with the line name and the start point
     * read from srx/sry. The launch branch refreshes the helper bar only.
     */
    public void showBusLineDetail(final Bundle arguments) {
        try {
            long bid = arguments.getLong("bid");
            String lineName = arguments.getString("ln");
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineFragment) {
                if (((BusLineFragment) bottomSheet.getInnerFragment()).getBusLineId() == bid) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusLineFragment) bottomSheet.getInnerFragment()).loadBusLine(bid, lineName, new MapPos(arguments.getDouble("srx"), arguments.getDouble("sry")));
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, BusLineFragment.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight, MapDetailSheet.peekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
                updateHelper();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reuse is keyed on busId in an open BusLineSheet. A mismatch passes the line id, the
     * accessibility flag and the position. Exceptions are swallowed without printing.
     */
    public void showBusDetail(Bundle arguments) {
        try {
            int busId = arguments.getInt("busId");
            long lineId = arguments.getLong("lineId");
            boolean accessibility = arguments.getBoolean("is_accessibility");
            MapPos pos = new MapPos(arguments.getDouble("x"),
                    arguments.getDouble("y"));
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineSheet) {
                if (((BusLineSheet) bottomSheet.getInnerFragment()).getBusId() == busId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusLineSheet) bottomSheet.getInnerFragment()).setBusLine(busId, lineId, accessibility, pos);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, BusLineSheet.class)
                        .setRetainState(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * An open LocationInfoFragment just moves to the new position. Otherwise one is launched with
     * two peek states and both helper bars are refreshed, as in showRoadDetailByNode.
     */
    public final void showRoadDetailByPos(final Bundle arguments) {
        try {
            if (bottomSheet.isReady() && bottomSheet.getInnerFragment() != null
                    && bottomSheet.getInnerFragment() instanceof LocationInfoFragment) {
                ((LocationInfoFragment) bottomSheet.getInnerFragment()).onMapPosChanged(new MapPos(arguments.getDouble("x"),
                        arguments.getDouble("y")));
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                new FragmentLauncher.Builder<>(getActivity(), bottomSheet, LocationInfoFragment.class)
                        .setRetainState(true)
                        .setAnimated(true)
                        .setPeekStates(MapDetailSheet.maxPeekHeight, MapDetailSheet.peekHeight)
                        .withArguments(arguments)
                        .build()
                        .show();
                updateHelper();
                showUserHelper();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Always launches a new PlayerLocationFragment with one peek state. No reuse check is made.
     */
    public void showPersonWhereIs(final Bundle arguments) {
        try {
            new FragmentLauncher.Builder<>(getActivity(), bottomSheet, PlayerLocationFragment.class)
                    .setRetainState(true)
                    .setPeekStates(MapDetailSheet.maxPeekHeight)
                    .withArguments(arguments)
                    .build()
                    .show();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Only showCenterScreen and hideCenterScreen change the center marker's visibility.
     * closeBottomSheet hides it on every close.
     */
    public void showCenterScreen() {
        centerScreenImage.setVisibility(View.VISIBLE);
    }
}
