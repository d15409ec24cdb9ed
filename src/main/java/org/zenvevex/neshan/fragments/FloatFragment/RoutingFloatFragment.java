/*
 * Runs the routing panel that floats over the map: the user picks an origin and a destination, a
 * travel type and its options, and the fragment fetches routes, draws them and lists their steps
 * in a draggable bottom sheet. A RoutingMode state machine in setMode decides which panel views
 * showViews makes visible, and previousMode lets search and type selection return to the mode they
 * came from. Choosing a location runs setEndpoint, then advanceEndpoint, then startRoutingRequest,
 * then fetchRoute. fetchRoute either asks the server or, offline with an enabled plugin, computes
 * on a worker thread. Responses land in routeDetails and are rendered by drawRoutes and
 * renderRouteDetails, while sheetState, selectedRouteIndex, busy and cancelled tie the sheet,
 * route-switching, centering and loading-dialog code together. Option choices live in
 * SharedPreferences and feed both the footer summary and the request parameters.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ui.base.BaseFragment;
import args.FragmentArgs;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPos;
import com.rallevia.core.ScreenBounds;
import com.rallevia.core.ScreenPos;
import com.rallevia.core.Variant;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.graphics.Color;
import com.rallevia.layers.VectorLayer;
import com.rallevia.projections.Projection;
import com.rallevia.styles.BalloonPopupMargins;
import com.rallevia.styles.BalloonPopupStyle;
import com.rallevia.styles.BalloonPopupStyleBuilder;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.styles.PointStyle;
import com.rallevia.styles.PointStyleBuilder;
import com.rallevia.vectorelements.BalloonPopup;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.Point;
import com.rallevia.vectorelements.VectorElement;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import app.util.ActivityLauncher;
import app.util.AppUtils;
import app.util.InputDialog;
import app.util.NavigatorServiceUtils;
import app.util.PluginManager;
import app.util.RouteCache;

import app.feature.MapFeature;

import app.map.overlay.MarkerLayer;

import app.layers.BaseMapOverlay;

import app.image.BitmapUtils2;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.map.MapCenter;

import app.data.saved.JobManager;

import app.adapter.PopupMenuAdapter;

import app.instruction.CarInstruction;
import app.instruction.RouteSection;
import app.instruction.RouteSection2;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.ActionPopupItem;

import kotlin.collections.CollectionsKt;

import app.routing.PriceItem2;
import app.routing.RouteDetails;
import app.routing.RoutingOption;
import app.routing.RoutingUtils;
import app.routing.RoutingUtils.RoutingType;

import java.util.Collections;

import app.busroute.BusRouter;

import app.map.geo.ActivationMode;
import app.map.geo.GeoIntentParser;
import app.map.geo.LocationTracker;

import database.DatabaseHelper;

import api.ApiClient;

import app.bottomsheet.NavigatorFragment;
import app.bottomsheet.PointSelectorFragment;

import app.util2.BitmapHelper;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.GeoUtils;
import app.util2.LocationSettings;
import app.util2.StringUtils;
import app.util2.ViewAnimation;

/**
 * Every map and navigation call casts getActivity() to MainActivity2, so this fragment only works
 * inside that activity. Its lifecycle hooks are createView, then initViews, initListeners and
 * initData from the base class; initData needs the views and the location tracker that createView
 * stores.
 */
public class RoutingFloatFragment extends BaseFragment {
    /**
     * Direction of the latest move in a sheet drag, taken from the sign of the move delta and read
     * on ACTION_UP to pick the snap target. Both flags false means the finger did not move
     * vertically.
     */
    public boolean draggingUp;
    public ImageButton closeWarningButton;
    /**
     * Y of the ACTION_DOWN that began a sheet drag; each ACTION_MOVE measures its delta from this
     * fixed start, not from the previous event.
     */
    public float touchStartY;
    public SearchFragment searchFragment;
    /**
     * Collapsed sheet height in pixels, also the value of getMinSheetHeight. The footer builders
     * switch it between the plain and the with-detail dimension, so the Min height grows while an
     * option summary is shown.
     */
    public int footerHeight;
    /**
     * Read from the AUTO_NAVIGATE argument in initData; when true and the stored routing type is
     * car, drawRoutes starts navigation without dialogs instead of centering the map.
     */
    public boolean autoNavigate;
    /**
     * Sheet height at ACTION_DOWN; on ACTION_UP a change larger than dragThreshold is treated as a
     * drag, a smaller one as a tap.
     */
    public int touchStartHeight;
    public NavigatorDataSaverHandler navigatorDataSaver;
    /**
     * Minimum height change, 8 dp converted by DimenUtils.dpToPx, that turns a sheet touch into a
     * drag.
     */
    public int dragThreshold;
    public Dialog locationDialog;
    /**
     * Upper bound given to DimenUtils.interpolate for the shadow height in updateSheetPosition.
     */
    public int shadowMaxHeight;
    public LocationTracker locationTracker;
    /**
     * These pixel bounds are computed once in createView and passed to DimenUtils.interpolate by
     * updateSheetPosition, so the header controls change size and padding as the sheet moves
     * between Min and Med.
     */
    public int iconPaddingMin;
    /**
     * Source for route lines, step markers and duration balloons. drawRoutes creates it once as a
     * BaseMapOverlay whose accept method handles taps, and on later redraws empties and refills
     * the same object.
     */
    public MarkerLayer routeSource;
    public int basePaddingMax;
    /**
     * Holds the origin and destination markers; showEndpointMarkers replaces it with a new source
     * each time, and fitRouteBounds joins its extent with the route extent.
     */
    public MarkerLayer endpointSource;
    public int iconPaddingMax;
    /**
     * Layer currently on the map for routeSource. drawRoutes removes and recreates it, fetchRoute
     * and clearRouteLayers remove it, and startNavigator only hides it.
     */
    public VectorLayer routeLayer;
    public int routeButtonMinWidth;
    public VectorLayer endpointLayer;
    public int leftButtonPaddingMax;
    public int rightButtonMaxWidth;
    /**
     * Origin passed to the last fetchRoute call; renderRouteDetails uses it as the map position
     * for leading steps that have neither markers nor a line.
     */
    public MapPos routeStart;
    public int leftButtonMaxWidth;
    public int detailOffsetMax;
    public int animDuration;
    /**
     * Screen metrics captured in createView; heightPixels is the Max sheet height and half of it
     * the Med height.
     */
    public DisplayMetrics displayMetrics;
    public LinearLayout routingTypeLayout;
    /**
     * Shown together with the routing type list; a click on it runs the back logic, so a tap
     * outside the list closes the list.
     */
    public View touchCatcher;
    public FrameLayout searchFrame;
    public LinearLayout bottomLayout;
    public RelativeLayout headerLayout;
    public RelativeLayout statusLayout;
    public RelativeLayout reRoutingLayout;
    public TextView statusText;
    public TextView distanceText;
    public TextView statusTypeText;
    public ImageButton routeRightButton;
    public ImageButton routeLeftButton;
    public TextView fromText;
    public ImageButton fromButton;
    public TextView toText;
    public ImageButton toButton;
    public ImageButton swapButton;
    public ImageButton settingButton;
    public ImageButton routingTypeButton;
    public TextView navigateText;
    /**
     * Entries of the overflow menu; showRoutingMenu lists them, and the id of a clicked entry goes
     * to onPopupSelected, where id 0 saves the current route. createView starts it as an empty
     * list.
     */
    public List<ActionPopupItem> popupItems;
    public ImageButton closeButton;
    public ImageButton menuButton;
    /**
     * Target state of the sheet. Both animate methods set it when an animation starts, so during
     * the 300 ms the height is still moving towards the state already stored here.
     */
    public SheetState sheetState;
    public TextView reRoutingText;
    /**
     * Field the next chosen location will fill. None means both locations are fixed and a route is
     * shown or loading. That case also decides which dialog button the settings dialog shows, and
     * whether a swap or a type change requests a new route.
     */
    public Endpoint activeEndpoint;
    public TextView settingDetailText;
    /**
     * Mode last applied by setMode; many handlers branch on it, e.g. fitRouteBounds only moves the
     * map while it is RoutingResult.
     */
    public RoutingMode currentMode;
    public View backgroundView;
    /**
     * Mode that was active before currentMode, read by restoreMode. It is set to null when leaving
     * SelectRoutingType, so a later restoreMode falls back to Default.
     */
    public RoutingMode previousMode;
    public RelativeLayout routingResultLayout;
    /**
     * The list passed to the last showViews call; showRoutingTypeState adds the type list to it so
     * the panel under the list stays visible.
     */
    public ArrayList<View> currentViews;
    public LinearLayout routingResultList;
    /**
     * Every view that showViews controls; any of them not named in a call is hidden. Filled once
     * by initAllViews.
     */
    public List<View> allViews;
    public ScrollView routingResultScroll;
    public LinearLayout bottomDetailLayout;
    /**
     * True after the loading dialog is cancelled and reset to false by each fetchRoute before the
     * dialog shows; the response handlers ignore results while it is true.
     */
    public boolean cancelled;
    public LinearLayout bottomBaseLayout;
    /**
     * Options loaded by buildRoutingTypes or buildOfflineRoutingTypes; the settings dialog, the
     * footer refreshes and startRoutingRequest look up the entry whose type equals routingType.
     */
    public List<RoutingOption> routingOptions;
    public FrameLayout routingRightFrame;
    /**
     * Routing type used for requests, parsing and navigation checks; also persisted under
     * routing_type_2, which showResultState and drawRoutes read instead of this field.
     */
    public RoutingType routingType;
    public ImageView shadowImage;
    /**
     * Icon resource of the selected type, shown in the sheet header while the sheet is mostly
     * closed; updateSheetPosition swaps in a list icon once the sheet is more than halfway to Med.
     */
    public int statusIconRes;
    public ImageView statusIcon;
    /**
     * Gate for step-row taps. It starts false, turns false on every sheet ACTION_DOWN and true on
     * ACTION_UP, so a row tap only counts after at least one sheet touch has finished.
     */
    public boolean tapEnabled;
    public View warningView;
    public boolean draggingDown;
    public TextView warningText;
    /**
     * Parsed form of the latest route response. Its tag holds the raw JSONObject, which
     * startNavigator and saveLastRoute turn back into text.
     */
    public RouteDetails routeDetails = null;
    public boolean dragged = false;
    /**
     * Last position centerOnPosition moved to; a repeat request for the same position is skipped,
     * and onSheetMinState and onSheetMaxState clear it so the same step can be centered again.
     */
    public MapPos centeredPos = null;
    /**
     * Index into getRouteInstructions() of the route drawn as selected; every new response resets
     * it to 0, and the arrow buttons and balloon taps change it.
     */
    public int selectedRouteIndex = 0;
    /**
     * Blocks the route arrow buttons while a switch is being drawn and fitted. drawRoutes,
     * fitRouteBounds or scheduleMapCentering clear it, depending on which path the redraw takes.
     */
    public boolean busy = false;

    /**
     * Panel modes; setMode calls exactly one showXxxState method for each, and that method chooses
     * the visible views.
     */
    public enum RoutingMode {
        Default,
        Search,
        SelectRoutingType,
        Loading,
        RoutingResult,
        RoutingError
    }

    /**
     * Sheet positions: Min is footerHeight, Med half the screen height and Max the full screen
     * height in pixels.
     */
    public enum SheetState {
        Min,
        Med,
        Max
    }

    /**
     * Which location field is being edited; None when both are set.
     */
    public enum Endpoint {
        None,
        From,
        To
    }

    /**
     * Moves the camera so src ends up topOffset / 2 pixels above the screen centre, at zoom 16, or
     * at least 16 when keepZoom is true, animated over 0.5 s.
     */
    private void centerMap(MapPos src, MapView mapView, boolean keepZoom, int topOffset) {
        this.centeredPos = src;
        float zoom = mapView.getZoom();
        // The zoom is first set instantly to the final level so that the screen-to-map conversion
        // below measures pixels at the zoom the camera will end at.
        mapView.setZoom(!keepZoom ? 16.0F : Math.max(16.0F, mapView.getZoom()), 0.0F);
        // Shifting the focus point down by half the offset leaves src that far above the centre;
        // e.g. a 600 px offset focuses the camera 300 px below src.
        int y = (int) mapView.mapToScreen(src).getY() + topOffset / 2;
        int x = (int) mapView.mapToScreen(src).getX();
        MapPos target = mapView.screenToMap(new ScreenPos(x, y));
        // Restores the saved zoom, so the animated move below starts from the view the user had.
        mapView.setZoom(zoom, 0.0F);
        // After the restore getZoom() returns the user's zoom again, so keepZoom yields max(16,
        // that zoom) and otherwise exactly 16.
        mapView.setFocusAndZoom(target, keepZoom ? Math.max(16.0F, mapView.getZoom()) : 16.0F, 0.5F);
    }

    /**
     * Installed on the map after the location selector closes; it only cancels a pending recenter
     * and returns false, so the map still handles the touch.
     */
    private boolean onSearchOverlayTouch(View v, MotionEvent event) {
        if (isFragmentReady()) {
            ((MainActivity2) getActivity()).getMapFragment().clearCenterPending();
        }
        return false;
    }

    /**
     * Installed on the map after a location is selected; same effect as onSearchOverlayTouch.
     */
    private boolean onLocationSelectorTouch(View v, MotionEvent event) {
        if (isFragmentReady()) {
            ((MainActivity2) getActivity()).getMapFragment().clearCenterPending();
        }
        return false;
    }

    /**
     * Installed on the map after the navigator closes; same effect as onSearchOverlayTouch.
     */
    private boolean onNavigatorOverlayTouch(View v, MotionEvent event) {
        if (isFragmentReady()) {
            ((MainActivity2) getActivity()).getMapFragment().clearCenterPending();
        }
        return false;
    }

    /**
     * Fits the camera to the route together with the endpoint markers; scheduleMapCentering posts
     * it with a 500 ms delay.
     */
    private void fitRouteBounds() {
        if (isFragmentReady()) {
            MapView mapView = ((MainActivity2) getActivity()).getMapView();
            // A throwaway source that holds the corner points of both extents, so its own extent
            // is their union.
            PointStyle style = new PointStyleBuilder().buildStyle();
            LocalVectorDataSource source = new LocalVectorDataSource(MapView.webMercatorProjection);
            source.add(new Point(routeSource.getDataExtent().getMin(), style));
            source.add(new Point(routeSource.getDataExtent().getMax(), style));
            if (endpointSource != null) {
                source.add(new Point(endpointSource.getDataExtent().getMin(), style));
                source.add(new Point(endpointSource.getDataExtent().getMax(), style));
            }
            MapBounds bounds = new MapBounds(source.getDataExtent().getMin(), source.getDataExtent().getMax());
            // The camera moves only while the result is still shown; if the user left the result
            // during the delay, the map stays where it is.
            if (currentMode == RoutingMode.RoutingResult) {
                // Fit margins: 12 dp on the sides, 48 dp at the top, and at the bottom the current
                // sheet height plus 16 dp, so the route is not hidden under the sheet.
                mapView.moveToFitBounds(bounds, new ScreenBounds(
                                new ScreenPos(DimenUtils.dpToPx(getContext(), 12.0F), DimenUtils.dpToPx(getContext(), 48.0F)),
                                new ScreenPos(mapView.getWidth() - DimenUtils.dpToPx(getContext(), 12.0F), mapView.getHeight() - bottomLayout.getHeight() - DimenUtils.dpToPx(getContext(), 16.0F))),
                        false, false, true, 0.5F);
            }
            // Cleared whether or not the camera moved, so the arrow buttons work again after a
            // route switch.
            busy = false;
        }
    }

    /**
     * Tapping a field makes it the target of the next selection and opens the search panel.
     */
    private void onFromClick(View v) {
        setActiveEndpoint(Endpoint.From);
        searchFragment.showSearchMode();
    }

    private void onToClick(View v) {
        setActiveEndpoint(Endpoint.To);
        searchFragment.showSearchMode();
    }

    /**
     * The arrow buttons and the header hand every touch to onBottomSheetTouch and consume it;
     * their click handlers run only through performClick calls made there.
     */
    private boolean onLeftButtonTouch(View v, MotionEvent event) {
        onBottomSheetTouch(v, event);
        return true;
    }

    private boolean onHeaderTouch(View v, MotionEvent event) {
        onBottomSheetTouch(v, event);
        return true;
    }

    /**
     * Side button of the origin field: makes the origin active, opens search and starts voice
     * input with a fixed prompt.
     */
    private void onUseMyLocationFrom(View v) {
        setActiveEndpoint(Endpoint.From);
        searchFragment.showSearchMode();
        AppUtils.startVoiceInput(getActivity(), "\u0635\u062d\u0628\u062a \u06a9\u0646\u06cc\u062f", 2500);
    }

    /**
     * Side button of the destination field: same steps as onUseMyLocationFrom for the destination.
     */
    private void onUseMyLocationTo(View v) {
        setActiveEndpoint(Endpoint.To);
        searchFragment.showSearchMode();
        AppUtils.startVoiceInput(getActivity(), "\u0635\u062d\u0628\u062a \u06a9\u0646\u06cc\u062f", 2500);
    }

    /**
     * Header taps change the sheet only in result mode: Min opens to Med, Med closes to Min and
     * Max drops to Med; each landing on Med recentres the route.
     */
    private void onHeaderClick(View v) {
        if (currentMode == RoutingMode.RoutingResult) {
            switch (sheetState) {
                case Min:
                    animateSheet(getSheetHeight(), getMedSheetHeight(), SheetState.Med);
                    break;
                case Med:
                    animateSheetTo(getSheetHeight(), getMinSheetHeight(), SheetState.Min, true);
                    break;
                case Max:
                    animateSheetTo(getSheetHeight(), getMedSheetHeight(), SheetState.Med, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Navigate button; passes true so every failed check explains itself in a dialog.
     */
    private void onRouteDetailsClick(View v) {
        startNavigation(true);
    }

    /**
     * Removes this fragment's map layers, then sends CLOSE_ROUTING through the host activity; that
     * action is not among those handleIntent handles here.
     */
    private void onCloseNavigatorClick(View v) {
        clearRouteLayers();
        ((MainActivity2) getActivity()).dispatchIntentTo(RoutingFloatFragment.class.getName(), new Intent("CLOSE_ROUTING"));
    }

    private void onWarningCloseClick(View v) {
        warningView.setVisibility(View.GONE);
    }

    /**
     * Location tracker listener. While no navigator runs, a fix fills an empty origin with the
     * current-location label. setEndpoint then advances the endpoints and may start a route
     * request. Always returns false.
     */
    private boolean onLocationUpdate(Location location, MapPos pos) {
        if (isFragmentReady() && !NavigatorServiceUtils.isNavigatorRunning(getActivity())) {
            if (fromText.getTag() == null) {
                setActiveEndpoint(Endpoint.From);
                setEndpoint(pos, getString(R.string.your_location));
            }
            // Any location prompt dialog that is showing is dismissed as soon as a fix arrives,
            // even when the origin was already set.
            Dialog dialog = locationDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        return false;
    }

    /**
     * The item id, not the list position, selects the action.
     */
    private void onPopupItemClick(ListPopupWindow popupWindow, AdapterView parent, View view, int position, long id) {
        onPopupSelected((int) id);
        popupWindow.dismiss();
    }

    /**
     * Swaps the tags and labels of the two fields and plays a half-turn on the swap button.
     */
    private void onSwapClick(View v) {
        Object tempTag = fromText.getTag();
        String tempTitle = fromText.getText().toString();

        fromText.setTag(toText.getTag());
        fromText.setText(toText.getText().toString());

        toText.setTag(tempTag);
        toText.setText(tempTitle);

        // The active marker follows the swapped content, so the field still waiting for a location
        // stays active after the swap.
        if (activeEndpoint == Endpoint.From) {
            new ViewAnimation(getContext(), v, R.anim.rotate_right_half, 300L, 0).playAnimation();
            setActiveEndpoint(Endpoint.To);
        } else if (activeEndpoint == Endpoint.To) {
            new ViewAnimation(getContext(), v, R.anim.rotate_left_half, 300L, 0).playAnimation();
            setActiveEndpoint(Endpoint.From);
        } else {
            new ViewAnimation(getContext(), v, R.anim.rotate_left_half, 300L, 0).playAnimation();
        }

        // With both locations already fixed, the swapped pair is routed at once.
        if (activeEndpoint == Endpoint.None) {
            startRoutingRequest();
        }
    }

    /**
     * Shows popupItems in a modal list anchored at the menu button, 224 dp wide.
     */
    private void showRoutingMenu(View v) {
        ListPopupWindow popupWindow = new ListPopupWindow(getContext());

        ArrayAdapter<ActionPopupItem> adapter = new PopupMenuAdapter(getContext());
        adapter.addAll(popupItems);
        popupWindow.setAdapter(adapter);
        popupWindow.setAnchorView(v);
        popupWindow.setWidth(DimenUtils.dpToPx(getContext(), 224.0F));
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener((parent, view, position, id) -> onPopupItemClick(popupWindow, parent, view, position, id));
        popupWindow.show();
    }

    /**
     * Called from the touch catcher; the boolean result is ignored, only its side effects such as
     * closing the type list matter here.
     */
    private void onRoutingBackClick(View v) {
        allowsBackNavigation();
    }

    private void onRoutingTypeClick(View v) {
        setMode(RoutingMode.SelectRoutingType);
    }

    /**
     * Plays a punch animation on the button before opening the settings dialog.
     */
    private void onSettingsClick(View v) {
        new ViewAnimation(getContext(), v, R.anim.punch).playAnimation();
        showSettingsDialog();
    }

    /**
     * The right button selects the previous route, the left button the next one.
     */
    private void onRoutePrevClick(View v) {
        selectPreviousRoute();
    }

    private void onRouteNextClick(View v) {
        selectNextRoute();
    }

    private void onReRoutingClick(View v) {
        startRoutingRequest();
    }

    private boolean onRightButtonTouch(View v, MotionEvent event) {
        onBottomSheetTouch(v, event);
        return true;
    }

    /**
     * Posted 200 ms after the fade-out starts, so the button is removed from layout after the 150
     * ms fade ends.
     */
    private void hideSettingButton() {
        settingButton.setVisibility(View.GONE);
    }

    /**
     * Runs once the type list has collapsed: with both locations fixed the route is requested
     * again for the new type, otherwise the panel returns to its previous mode unless a request
     * has already moved it to Loading.
     */
    private void onRouteAnimationEnd() {
        if (activeEndpoint == Endpoint.None) {
            startRoutingRequest();
        } else if (currentMode != RoutingMode.Loading) {
            restoreMode();
        }
    }

    /**
     * Click handler for rows built by buildOfflineRoutingTypes. A row whose option reports no
     * hasOptions only shows an error toast and leaves the current type unchanged.
     */
    private void onRoutingTypeSelected(View v) {
        if (v.getTag() != null && v.getTag() instanceof RoutingOption) {
            RoutingOption option = (RoutingOption) v.getTag();

            if (option.hasOptions()) {
                routingTypeButton.setImageResource(option.getIconSelectedRes());
                routingTypeButton.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                routingType = option.getType();
                // Persisted so that buildRoutingTypes, showResultState and drawRoutes, which read
                // the stored name, see the new type.
                getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                        .edit()
                        .putString("routing_type_2", routingType.name())
                        .apply();
                statusTypeText.setText(getResources().getString(option.getTitleRes()));
                statusIconRes = option.getIconSelectedRes();
                statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
                // A type with no option texts has nothing to configure, so its settings button is
                // faded out and then set GONE; a type with options brings the button back with a
                // fade-in.
                if (getResources().obtainTypedArray(option.getOptionsTextsRes()).length() == 0) {
                    if (settingButton.isShown()) {
                        new ViewAnimation(getContext(), settingButton, R.anim.fade_out, 150L, 0).playAnimation();
                        new Handler().postDelayed(this::hideSettingButton, 200L);
                    }
                } else if (!settingButton.isShown()) {
                    settingButton.setVisibility(View.VISIBLE);
                    new ViewAnimation(getContext(), settingButton, R.anim.fade_in, 150L, 0).playAnimation();
                }
                collapseRoutingTypes();
                int childCount = routingTypeLayout.getChildCount();
                // Waits the child count plus 300 ms, e.g. 305 ms for five types, so the staggered
                // collapse animations have played before the mode changes.
                new Handler().postDelayed(this::onRouteAnimationEnd, childCount + 100 + 200);
                // The offline footer builder is used here, matching the offline row set.
                updateFooter(getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));

            } else {
                Toast.makeText(getActivity(), R.string.server_access_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void hideSettingButton2() {
        settingButton.setVisibility(View.GONE);
    }

    /**
     * Same as onRouteAnimationEnd, posted by onRoutingTypeSelectedNoAnim.
     */
    private void onRouteAnimationEnd2() {
        if (activeEndpoint == Endpoint.None) {
            startRoutingRequest();
        } else if (currentMode != RoutingMode.Loading) {
            restoreMode();
        }
    }

    /**
     * Click handler for rows from buildRoutingTypes. It runs the same steps as
     * onRoutingTypeSelected, including the animations, but with no hasOptions check, and it
     * refreshes the footer with applyFooterDetails.
     */
    private void onRoutingTypeSelectedNoAnim(View v) {
        if (v.getTag() != null && v.getTag() instanceof RoutingOption) {
            RoutingOption option = (RoutingOption) v.getTag();
            routingTypeButton.setImageResource(option.getIconSelectedRes());
            routingTypeButton.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);
            routingType = option.getType();
            getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                    .edit()
                    .putString("routing_type_2", routingType.name())
                    .apply();
            statusTypeText.setText(getResources().getString(option.getTitleRes()));
            statusIconRes = option.getIconSelectedRes();
            statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            if (getResources().obtainTypedArray(option.getOptionsTextsRes()).length() == 0) {
                if (settingButton.isShown()) {
                    new ViewAnimation(getContext(), settingButton, R.anim.fade_out, 150L, 0).playAnimation();
                    new Handler().postDelayed(this::hideSettingButton2, 200L);
                }
            } else if (!settingButton.isShown()) {
                settingButton.setVisibility(View.VISIBLE);
                new ViewAnimation(getContext(), settingButton, R.anim.fade_in, 150L, 0).playAnimation();
            }
            collapseRoutingTypes();
            int childCount = routingTypeLayout.getChildCount();
            new Handler().postDelayed(this::onRouteAnimationEnd2, childCount + 100 + 200);
            applyFooterDetails(getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));
        }
    }

    /**
     * A tap on the row flips the checkbox and stores the new state under the key made from the
     * option title; the change is saved at once, before the dialog closes.
     */
    private void toggleCheckBoxRow(CheckBox checkBox, String title, View v) {
        checkBox.setChecked(!checkBox.isChecked());
        getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit().putBoolean(StringUtils.toPrefKey(title), checkBox.isChecked()).apply();
    }

    /**
     * The checkbox has already toggled itself when this runs, so only its state is stored.
     */
    private void onCheckboxClick(String title, CheckBox checkBox, View v) {
        getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit().putBoolean(StringUtils.toPrefKey(title), checkBox.isChecked()).apply();
    }

    /**
     * Clears every other radio and stores false for each of them, then checks and stores this one,
     * so one option of the group is true in the preferences.
     */
    private void onRadioRowClick(LinearLayout llSet, RadioButton radioButton, String title, View v) {
        uncheckOtherRadios(llSet, radioButton);
        radioButton.setChecked(true);
        getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit().putBoolean(StringUtils.toPrefKey(title), radioButton.isChecked()).apply();
    }

    /**
     * Passes the radio itself as the reference view; its tag is the title, so uncheckOtherRadios
     * skips it while clearing the rest.
     */
    private void onRadioClick(LinearLayout llSet, String title, RadioButton radioButton, View v) {
        uncheckOtherRadios(llSet, v);
        getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit().putBoolean(StringUtils.toPrefKey(title), radioButton.isChecked()).apply();
    }

    /**
     * Closes the dialog and refreshes the footer. The choices were written on each tap, so they
     * stay in effect after Cancel as well.
     */
    private void onSettingsCancel(Dialog dialog, View v) {
        dialog.cancel();
        for (RoutingOption option : routingOptions) {
            if (option.getType() == routingType) {
                applyFooterDetails(getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));
            }
        }
    }

    /**
     * Closes the dialog, refreshes the footer and requests the route again with the options
     * already saved on each tap.
     */
    private void onSettingsAccept(Dialog dialog, View v) {
        dialog.cancel();
        for (RoutingOption option : routingOptions) {
            if (option.getType() == routingType) {
                applyFooterDetails(getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));
            }
        }
        startRoutingRequest();
    }

    /**
     * The offset equals the step list's height, so the step is centred in the map area above the
     * list.
     */
    private void centerOnStep(MapPos pos) {
        centerOnPosition(pos, routingResultLayout.getHeight(), false);
    }

    /**
     * Centres the map on a tapped step. Taps are ignored until a sheet touch has finished and
     * while the sheet is at Min.
     */
    private void onRoutingStepClick(View v) {
        if (tapEnabled && sheetState != SheetState.Min && v.getTag(R.id.routing_instruction_tag) != null
                && v.getTag(R.id.routing_instruction_tag) instanceof RouteSection2) {

            RouteSection2 section = (RouteSection2) v.getTag(R.id.routing_instruction_tag);

            // Target order: the position tag written by renderRouteDetails, then the first marker
            // of the step, then the first point of its line; a step with none of these is ignored.
            MapPos target = null;
            Object posTag = v.getTag(R.id.routing_mapPos_tag);
            int delay = 0;
            if (posTag != null) {
                target = (MapPos) v.getTag(R.id.routing_mapPos_tag);
            } else if (section.getMarkers().size() > 0) {
                target = section.getMarkers().get(0).getGeometry().getCenterPos();
            } else if (section.getLine() != null && section.getLine().getGeometry() != null
                    && section.getLine().getGeometry().getPoses().size() != 0L) {
                target = section.getLine().getGeometry().getPoses().get(0);
            }
            if (target != null) {
                // From Max the sheet first drops to Med without its own recentre, and the step
                // centring waits 250 ms for it.
                if (sheetState == SheetState.Max) {
                    animateSheetTo(getSheetHeight(), getMedSheetHeight(), SheetState.Med, false);
                    delay = 250;
                }
                MapPos targetFinal = target;
                new Handler().postDelayed(() -> centerOnStep(targetFinal), delay);
            }
        }
    }

    /**
     * UI-thread handler for the offline worker result. It parses with the current routing type and
     * shows the result or an error banner; unlike onRouteLoaded it stores no raw JSON on
     * routeDetails and does not call updateNavigateButton.
     */
    private void onRouteResponse(Dialog loadingDialog, JSONObject response) {
        loadingDialog.dismiss();
        if (!cancelled) {
            loadingDialog.dismiss();
            // routeDetails and selectedRouteIndex are replaced before the check, so a failed parse
            // leaves routeDetails null.
            RouteDetails details = RoutingUtils.parseRouteResponse(getActivity(), response, routingType);
            routeDetails = details;
            selectedRouteIndex = 0;
            if (details != null && details.getRouteInstructions() != null) {
                updateRouteUi();
                setMode(RoutingMode.RoutingResult);
                drawRoutes(true);
            } else if (!cancelled) {
                reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
                reRoutingText.setText(getResources().getString(R.string.routing_get_data_error));
                setMode(RoutingMode.RoutingError);
            }
        }
    }

    /**
     * Runs on the worker thread started by fetchRouteAsync, so every UI change goes through
     * runOnUiThread at the end.
     */
    private void fetchRouteInBackground(MapPos src, MapPos dst, Dialog loadingDialog) {
        JSONObject json = null;
        // Bus routing works on WGS84 coordinates and car keeps map coordinates; any other type
        // clears both, so nothing is computed and nothing is posted back.
        if (routingType.equals(RoutingType.ROUTING_TYPE_BUS)) {
            Projection projection = MapView.webMercatorProjection;
            src = projection.toWgs84(src);
            dst = projection.toWgs84(dst);
        } else if (!routingType.equals(RoutingType.ROUTING_TYPE_CAR)) {
            src = null;
            dst = null;
        }
        if (src != null && dst != null) {
            try {
                String jsonResult = "";
                if (routingType.equals(RoutingType.ROUTING_TYPE_BUS)) {
                    // The router takes latitude before longitude for each point; after toWgs84
                    // these are y and x.
                    ArrayList paths = new BusRouter(getActivity()).findRoute(src.getY(), src.getX(), dst.getY(), dst.getX());
                    // The serialized path list is wrapped under res.data with error 0, then parsed
                    // into a JSONObject.
                    jsonResult = "{\"res\":{\"data\":" + new ObjectMapper().writeValueAsString(paths) + " , \"error\":0}}";
                    json = new JSONObject(jsonResult);
                } else if (routingType.equals(RoutingType.ROUTING_TYPE_CAR)) {

                }
                // The result string is stored under LAST_ROUTES_JSON even when it is empty because
                // no bus route was built.
                SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                editor.putString("LAST_ROUTES_JSON", jsonResult);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is posted only while the fragment is still ready; a JSONObject that
            // stayed null after an exception is posted the same way.
            if (isFragmentReady()) {
                JSONObject value = json;
                getActivity().runOnUiThread(() -> onRouteResponse(loadingDialog, value));
            }
        }
    }

    private void restorePreviousMode() {
        setMode(previousMode);
    }

    /**
     * Success callback of the server request; it does nothing once the fragment is gone or the
     * user has cancelled loading.
     */
    private void onRouteLoaded(Dialog loadingDialog, JSONObject response) {
        if (isFragmentReady() && !cancelled) {
            try {
                loadingDialog.dismiss();

                // The raw response is saved under the same key as the offline path, before any
                // parsing.
                SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                editor.putString("LAST_ROUTES_JSON", response.toString());
                editor.apply();
                // routeDetails is assigned inside the argument, so onRouteSet receives the same
                // object that the checks below use.
                onRouteSet(this.routeDetails = RoutingUtils.parseRouteResponse(getActivity(), response, routingType));
                selectedRouteIndex = 0;
                if (routeDetails != null && routeDetails.getRouteInstructions() != null) {
                    // The raw response is kept as the tag so that navigation and route saving can
                    // rebuild it later.
                    routeDetails.setTag(response);
                    updateRouteUi();
                    // setMode comes before drawRoutes, so showResultState has laid out the sheet
                    // and the delayed fitRouteBounds finds RoutingResult.
                    setMode(RoutingMode.RoutingResult);
                    drawRoutes(true);
                    if (routingType == RoutingType.ROUTING_TYPE_CAR) {
                        updateNavigateButton();
                    }
                } else if (!cancelled) {
                    showRouteError(loadingDialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showRouteError(loadingDialog);
            }
        }
    }

    /**
     * Failure callback of the server request. The dialog is dismissed, not cancelled, so
     * onLoadingCancelled does not fire; the banner comes from showRouteError unless the user
     * cancelled first.
     */
    private void onRouteError(Dialog loadingDialog, Exception e) {
        e.printStackTrace();
        loadingDialog.dismiss();
        if (!cancelled) {
            showRouteError(loadingDialog);
        }
    }

    /**
     * The four retry helpers all call fetchRoute; startRoutingRequest uses them as the actions
     * that run after a panel finishes hiding.
     */
    private void retryRouteFromError(MapPos src, MapPos dst) {
        fetchRoute(src, dst);
    }

    private void retryRouteFromResult(MapPos src, MapPos dst) {
        fetchRoute(src, dst);
    }

    private void retryRouteFromSelect(MapPos src, MapPos dst) {
        fetchRoute(src, dst);
    }

    private void retryRouteFromSearch(MapPos src, MapPos dst) {
        fetchRoute(src, dst);
    }

    /**
     * Cancel button of the loading dialog; cancel() runs the dialog's cancel listener, so this
     * ends in onLoadingCancelled just like the back key.
     */
    public static void cancelDialog(Dialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Cancel listener of the loading dialog: marks the request cancelled so late responses are
     * ignored, and shows the banner whose tap requests the route again.
     */
    private void onLoadingCancelled(DialogInterface dialog) {
        cancelled = true;
        reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_cancel));
        reRoutingText.setText(getResources().getString(R.string.routing_get_data_refresh));
        setMode(RoutingMode.RoutingError);
    }

    /**
     * Posted by useMyLocation. setEndpoint may already have started a request, and restoring the
     * mode then would hide the Loading state.
     */
    private void restoreModeIfIdle() {
        if (currentMode != RoutingMode.Loading) {
            restoreMode();
        }
    }

    /**
     * While loading only the bottom sheet stays visible; everything else in allViews is hidden,
     * then the host activity's map state is reset.
     */
    public final void showLoadingState() {
        showViews(bottomLayout);
        ((MainActivity2) getActivity()).resetMapState();
    }

    /**
     * A null mode or the current mode is ignored, so each show method runs only on entering its
     * mode. Synchronized like showViews.
     */
    public final synchronized void setMode(RoutingMode mode) {
        if (mode != null && currentMode != mode) {
            // Leaving the type list drops the history, so restoreMode never reopens the list.
            if (currentMode == RoutingMode.SelectRoutingType) {
                previousMode = null;
            } else {
                previousMode = currentMode;
            }

            currentMode = mode;
            switch (mode) {
                case Default:
                    showDefaultState();
                    break;
                case Search:
                    showSearchState();
                    break;
                case SelectRoutingType:
                    showRoutingTypeState();
                    break;
                case Loading:
                    showLoadingState();
                    break;
                case RoutingResult:
                    showResultState();
                    break;
                case RoutingError:
                    showErrorState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the navigator screen with both locations, the raw route JSON and the selected index,
     * then hides this fragment's route and endpoint layers. Throws JSONException when the stored
     * tag is not valid JSON.
     */
    public final void startNavigator() throws JSONException {
        ((MainActivity2) getActivity()).pushFragment(new NavigatorFragment(),
                FragmentArgs.navigatorRouteArgs((MapPos) fromText.getTag(), fromText.getText().toString(), (MapPos) toText.getTag(), toText.getText().toString(),
                        new JSONObject(routeDetails.getTag().toString()), selectedRouteIndex), "navigator");
        // The origin is saved so initData can restore it when the fragment is rebuilt while the
        // navigator keeps running.
        navigatorDataSaver.setSrc((MapPos) fromText.getTag());
        routeLayer.setVisible(false);
        endpointLayer.setVisible(false);
    }

    /**
     * Footer summary for the offline path. It resets to the plain footer, then lists options from
     * the ROUTING preferences and switches to the taller footer when text is shown.
     */
    public final void updateFooter(TypedArray textArray, TypedArray defArray, boolean doCheckMode) {
        settingDetailText.setVisibility(View.GONE);
        footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_height);
        if (textArray.length() > 0) {
            String title = "";
            String tmp = "";
            for (int j = 0; j < textArray.length(); j++) {
                String str = textArray.getString(j);
                // In check mode an option is listed when its stored value differs from its default
                // or is true; otherwise only when it is true. E.g. stored false with default true
                // is listed only in check mode.
                if (doCheckMode && getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toPrefKey(str), defArray.getBoolean(j, false)) != defArray.getBoolean(j, false)) {
                    tmp += str + "\u060c ";
                } else if (getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toPrefKey(str), defArray.getBoolean(j, false))) {
                    tmp += str + "\u060c ";
                }
            }
            // The summary starts with a fixed label, followed by a colon and the list when any
            // option was listed.
            String text = "\u0622\u0641\u0644\u0627\u06cc\u0646" + (tmp.length() > 0 ? ": " + tmp : title);
            if (text.length() > 0) {
                settingDetailText.setVisibility(View.VISIBLE);
                footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_with_detail_height);
                // The last two characters are cut, which removes the separator that follows the
                // last listed option.
                settingDetailText.setText(text.substring(0, text.length() - 2));
            }
        } else {
            settingDetailText.setVisibility(View.VISIBLE);
            footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_with_detail_height);
            settingDetailText.setText("Offline");
        }

        // The sheet height follows the footer only in result and error modes; in the others the
        // sheet keeps its current height.
        if (currentMode == RoutingMode.RoutingResult || currentMode == RoutingMode.RoutingError) {
            bottomLayout.getLayoutParams().height = footerHeight;
            bottomLayout.requestLayout();
        }
    }

    /**
     * Handles the actions sent to this fragment by search, the location and point selectors and
     * the navigator. Each handled action returns false; any other action goes to the base class.
     */
    @Override
    public boolean handleIntent(Intent it, Runnable after) {
        switch (it.getAction()) {
            case "CLOSE_SEARCH":
                // Search closes back to the previous mode, except when loading is current or was
                // just before; then the loading panel stays.
                if (!(currentMode == RoutingMode.Loading || previousMode == RoutingMode.Loading)) {
                    restoreMode();
                }
                return false;
            case "SHOW_SEARCH":
                setMode(RoutingMode.Search);
                return false;
            // Opens the map point picker with a title and icon for the active field; with no
            // active field both are empty, title "" and icon 0.
            case "SHOW_CHOOSE_ON_MAP":
                ((MainActivity2) getActivity()).pushFragment(new PointSelectorFragment(),
                        FragmentArgs.chooserArgs((activeEndpoint == Endpoint.From ? "\u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u0628\u062f\u0627" :
                                activeEndpoint == Endpoint.To ? "\u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u0642\u0635\u062f" : ""), (activeEndpoint == Endpoint.From ? R.drawable.ic_routing_new_a :
                                activeEndpoint == Endpoint.To ? R.drawable.ic_routing_new_b : 0)), "chooser");
                return false;
            // Pops the selector and reinstalls the map touch listener that clears a pending
            // recenter.
            case "CLOSE_LOCATION_SELECTOR":
                ((MainActivity2) getActivity()).handleBackNavigation();
                ((MainActivity2) getActivity()).getMapView().setOnTouchListener((v, event) -> onSearchOverlayTouch(v, event));
                return false;
            // Extras x, y and title carry the picked point. setEndpoint may start a route request,
            // which is why the mode is restored only when not Loading.
            case "SELECT_LOCATION":
                ((MainActivity2) getActivity()).handleBackNavigation();
                ((MainActivity2) getActivity()).getMapView().setOnTouchListener((v, event) -> onLocationSelectorTouch(v, event));
                setEndpoint(new MapPos(it.getExtras().getDouble("x"), it.getExtras().getDouble("y")), it.getExtras().getString("title"));
                searchFragment.closeSearch();
                searchFragment.loadHistoryRows();
                if (currentMode != RoutingMode.Loading)
                    restoreMode();
                return false;
            // A POI fills the active field with its position and title; a POI not yet selected is
            // also recorded as viewed through JobManager.
            case "SELECT_POI":
                MapFeature node = (MapFeature) it.getExtras().getParcelable("poiNode");
                if (node != null && node.getPosition() != null) {
                    setEndpoint(node.getPosition(), node.getDisplayTitle());

                    if (!node.isSelected())
                        new JobManager(getContext()).viewPoint(node.getPointId());
                }
                return false;
            // Returning from the navigator always clears this fragment's layers. If the navigator
            // service still runs, the routing screen is closed; otherwise the origin is refreshed
            // and the destination cleared for a new search.
            case "CLOSE_NAVIGATOR":
                ((MainActivity2) getActivity()).handleBackNavigation();
                clearRouteLayers();
                ((MainActivity2) getActivity()).getMapView().setOnTouchListener((v, event) -> onNavigatorOverlayTouch(v, event));
                if (NavigatorServiceUtils.isNavigatorRunning(getActivity())) {
                    ((MainActivity2) getActivity()).dispatchIntentTo(RoutingFloatFragment.class.getName(), new Intent("CLOSE_ROUTING"));
                } else {
                    resetRouteInput();
                }
                return false;
            case "CHOOSE_MY_LOCATION":
                useMyLocation();
                return false;
            // A reroute from the navigator: the JSON in the route extra is parsed like
            // onRouteLoaded, but drawRoutes(false) leaves the camera where it is. Exceptions are
            // only logged.
            case "REROUTE":
                try {
                    JSONObject response = new JSONObject(it.getExtras().getString("route"));
                    routeDetails = RoutingUtils.parseRouteResponse(getActivity(), response, routingType);
                    selectedRouteIndex = 0;
                    if (routeDetails != null && routeDetails.getRouteInstructions() != null) {
                        routeDetails.setTag(response);
                        updateRouteUi();
                        setMode(RoutingMode.RoutingResult);
                        drawRoutes(false);
                        if (routingType == RoutingType.ROUTING_TYPE_CAR) {
                            updateNavigateButton();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;

        }
        return super.handleIntent(it, after);
    }

    /**
     * Builds the type list when offline. It starts from bus and switches routingType to each
     * option whose plugin is enabled, so the last enabled option in list order wins. Disabled and
     * option-less types are grayed.
     */
    public final void buildOfflineRoutingTypes() {
        routingOptions = RoutingUtils.loadRoutingOptions(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, DimenUtils.dpToPx(getContext(), 40.0F));
        routingType = RoutingType.ROUTING_TYPE_BUS;
        for (RoutingOption option : routingOptions) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            String pluginName = null;
            View view = inflater.inflate(R.layout.layout_routing_type_item, null);
            view.setTag(option);

            TextView text = (TextView) view.findViewById(R.id.tv);
            text.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

            ImageView image = (ImageView) view.findViewById(R.id.iv);
            image.setImageResource(option.getIconRes());
            if (option.hasOptions()) {
                Context context = getContext();
                // Only car and bus map to a plugin; any other type passes a null plugin name to
                // isPluginEnabled.
                if (option.getType().name().equals("ROUTING_TYPE_CAR")) {
                    pluginName = PluginManager.CAR;
                } else if (option.getType().name().equals("ROUTING_TYPE_BUS")) {
                    pluginName = PluginManager.BUS;
                }
                if (PluginManager.isPluginEnabled(context, pluginName)) {
                    routingType = option.getType();
                    text.setTextColor(getResources().getColor(option.getColorRes()));
                    image.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                    // Enabled types get their own colour and a fixed suffix appended to the title.
                    text.setText(getResources().getString(option.getTitleRes()) + " (\u0622\u0641\u0644\u0627\u06cc\u0646)");
                } else {
                    text.setTextColor(getResources().getColor(R.color.gray));
                    image.setColorFilter(getResources().getColor(R.color.gray));
                    text.setText(option.getTitleRes());
                }
            } else {
                text.setTextColor(getResources().getColor(R.color.gray));
                image.setColorFilter(getResources().getColor(R.color.gray));
                text.setText(option.getTitleRes());
            }

            // Rows from this method use the animated handler with the hasOptions check and the
            // offline footer.
            view.setOnClickListener(this::onRoutingTypeSelected);

            routingTypeLayout.addView(view, params);

            // Compared with routingType as it stands when this row is reached, so header and
            // footer follow the option matched at that moment.
            if (option.getType() == routingType) {
                updateFooter(getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));
                routingTypeButton.setImageResource(option.getIconSelectedRes());
                routingTypeButton.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);

                // Here the defaults array, not the texts array, decides whether the settings
                // button is hidden.
                if (getResources().obtainTypedArray(option.getOptionsDefaultsRes()).length() == 0) {
                    settingButton.setVisibility(View.GONE);
                }
                statusTypeText.setText(getResources().getString(option.getTitleRes()));
                statusIconRes = option.getIconSelectedRes();
                statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the server base URLs each time the fragment resumes.
        NeshanApplication.fetchBaseUrls(getContext());
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflates the panel and looks up every view that the other methods use, then computes the
        // pixel constants once.
        View view = inflater.inflate(R.layout.float_routing_fragment, null);
        searchFrame = (FrameLayout) view.findViewById(R.id.flSearch);
        routingTypeLayout = (LinearLayout) view.findViewById(R.id.llRoutingType);
        touchCatcher = view.findViewById(R.id.vGetTouch);
        bottomLayout = (LinearLayout) view.findViewById(R.id.llBottomRouting);
        headerLayout = (RelativeLayout) view.findViewById(R.id.rlHeader);
        statusLayout = (RelativeLayout) view.findViewById(R.id.rlRoutingStatus);
        reRoutingLayout = (RelativeLayout) view.findViewById(R.id.rlReRouting);
        statusText = (TextView) view.findViewById(R.id.tvRoutingStatus);
        distanceText = (TextView) view.findViewById(R.id.tvRoutingDistance);
        statusTypeText = (TextView) view.findViewById(R.id.tvRoutingStatusType);
        routeRightButton = (ImageButton) view.findViewById(R.id.ibRoutingRight);
        routeLeftButton = (ImageButton) view.findViewById(R.id.ibRoutingLeft);
        fromText = (TextView) view.findViewById(R.id.tvFrom);
        fromButton = (ImageButton) view.findViewById(R.id.ibFrom);
        toText = (TextView) view.findViewById(R.id.tvTo);
        toButton = (ImageButton) view.findViewById(R.id.ibTo);
        swapButton = (ImageButton) view.findViewById(R.id.ibSwap);
        settingButton = (ImageButton) view.findViewById(R.id.ibSetting);
        routingTypeButton = (ImageButton) view.findViewById(R.id.ibSelectRoutingType);
        navigateText = (TextView) view.findViewById(R.id.tvNavigate);
        closeButton = (ImageButton) view.findViewById(R.id.ibClose);
        menuButton = (ImageButton) view.findViewById(R.id.ibMenu);
        reRoutingText = (TextView) view.findViewById(R.id.tvReRouting);
        settingDetailText = (TextView) view.findViewById(R.id.tvSearchSettingDetail);
        backgroundView = view.findViewById(R.id.vBackground);
        routingResultLayout = (RelativeLayout) view.findViewById(R.id.rlRoutingResult);
        routingResultList = (LinearLayout) view.findViewById(R.id.llRoutingResult);
        routingResultScroll = (ScrollView) view.findViewById(R.id.svRoutingResult);
        bottomDetailLayout = (LinearLayout) view.findViewById(R.id.llBottomDetail);
        bottomBaseLayout = (LinearLayout) view.findViewById(R.id.llBottomBase);
        routingRightFrame = (FrameLayout) view.findViewById(R.id.flRoutingRight);
        shadowImage = (ImageView) view.findViewById(R.id.ivShadow);
        statusIcon = (ImageView) view.findViewById(R.id.ivRoutingStatusIcon);
        warningView = view.findViewById(R.id.vWarning);
        warningText = (TextView) view.findViewById(R.id.tvWarning);
        closeWarningButton = (ImageButton) view.findViewById(R.id.ibCloseWarning);
        // Assigned directly instead of through setActiveEndpoint, which calls searchFragment; that
        // fragment is only created in initData.
        activeEndpoint = Endpoint.From;
        displayMetrics = new DisplayMetrics();
        // Screen size read once; later changes in orientation or window size do not update the
        // sheet heights.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A new panel starts with the sheet collapsed to the footer height.
        sheetState = SheetState.Min;
        footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_height);
        dragThreshold = DimenUtils.dpToPx(getContext(), 8.0F);
        shadowMaxHeight = DimenUtils.dpToPx(getContext(), 3.0F);
        iconPaddingMin = DimenUtils.dpToPx(getContext(), 16.0F);
        basePaddingMax = DimenUtils.dpToPx(getContext(), 21.0F);
        iconPaddingMax = DimenUtils.dpToPx(getContext(), 28.0F);
        routeButtonMinWidth = DimenUtils.dpToPx(getContext(), 56.0F);
        leftButtonPaddingMax = DimenUtils.dpToPx(getContext(), 50.0F);
        rightButtonMaxWidth = DimenUtils.dpToPx(getContext(), 80.0F);
        // The left button's largest width is the footer's inner height resource rather than a dp
        // constant.
        leftButtonMaxWidth = (int) getResources().getDimension(R.dimen.routing_footer_inner_height);
        detailOffsetMax = DimenUtils.dpToPx(getContext(), 480.0F);
        // Step taps stay disabled until a first sheet touch finishes.
        tapEnabled = false;
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The tracker stored here is the one initListeners subscribes to, so this must run before
        // initListeners.
        locationTracker = ((MainActivity2) getActivity()).getMapFragment().getLocationProvider();
        navigatorDataSaver = new NavigatorDataSaverHandler(getActivity());
        popupItems = new ArrayList<>();
        // Must run after every findViewById above, because it stores these view references.
        initAllViews();
        return view;
    }

    /**
     * Returns to the mode before the current one, or to Default when there is none.
     */
    public final void restoreMode() {
        RoutingMode mode = this.previousMode;
        setMode(mode == null ? RoutingMode.Default : mode);
    }

    /**
     * Wires every control and subscribes to the tracker; it uses the views and tracker from
     * createView, so it must run after createView.
     */
    @Override
    public void initListeners() {
        fromText.setOnClickListener(this::onFromClick);
        toText.setOnClickListener(this::onToClick);
        swapButton.setOnClickListener(this::onSwapClick);
        touchCatcher.setOnClickListener(this::onRoutingBackClick);
        routingTypeButton.setOnClickListener(this::onRoutingTypeClick);
        settingButton.setOnClickListener(this::onSettingsClick);
        routeRightButton.setOnClickListener(this::onRoutePrevClick);
        routeLeftButton.setOnClickListener(this::onRouteNextClick);
        reRoutingText.setOnClickListener(this::onReRoutingClick);
        routeRightButton.setOnTouchListener(this::onRightButtonTouch);
        routeLeftButton.setOnTouchListener(this::onLeftButtonTouch);
        headerLayout.setOnTouchListener(this::onHeaderTouch);
        fromButton.setOnClickListener(this::onUseMyLocationFrom);
        toButton.setOnClickListener(this::onUseMyLocationTo);
        headerLayout.setOnClickListener(this::onHeaderClick);
        navigateText.setOnClickListener(this::onRouteDetailsClick);
        closeButton.setOnClickListener(this::onCloseNavigatorClick);
        closeWarningButton.setOnClickListener(this::onWarningCloseClick);
        locationTracker.addListener(this::onLocationUpdate);
        menuButton.setOnClickListener(this::showRoutingMenu);
    }

    /**
     * Adds one small text line per price item; empty values and the value "0" are skipped. Each
     * item's toString is rendered as HTML.
     */
    public final void addPriceRows(LinearLayout llPrice, List<PriceItem2> price) {
        for (PriceItem2 item : price) {
            if (StringUtils.isNotEmpty(item.value) && !item.value.equals("0")) {
                TextView tvItem = new TextView(getContext());
                tvItem.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                tvItem.setTextColor(getResources().getColor(R.color.text));
                tvItem.setTextSize(2, 12.0F);
                tvItem.setText(Html.fromHtml(item.toString()));

                llPrice.addView(tvItem);
            }
        }
    }

    /**
     * Sets up the search panel, the routing types and the initial endpoints from the fragment
     * arguments.
     */
    @Override
    public void initData() {
        (searchFragment = new SearchFragment()).setArguments(FragmentArgs.searchArgs(false, true, true, false, true, true, false, false));
        // Added through the activity's fragment manager into this panel's search frame under the
        // tag innerSearch, which onActivityResult and onDestroy use to reach it.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flSearch, searchFragment, "innerSearch").commit();
        // Default mode runs first so showViews has stored currentViews before anything else;
        // searchFragment already exists for setActiveEndpoint's setHints.
        setMode(RoutingMode.Default);
        // Offline with no cached routes, the plugin types are built if any plugin is enabled.
        // Otherwise a no-internet dialog appears, or, when a network is connected but the ping
        // fails, a toast shows and the parent activity is refreshed.
        if (!AppUtils.isPingOnline(getContext()) && !RouteCache.getInstance(getActivity()).hasRoutes()) {
            if (PluginManager.isAnyPluginEnabled(getContext())) {
                buildOfflineRoutingTypes();
            } else if (!AppUtils.isNetworkConnected(getActivity())) {
                AppUtils.showNoInternetDialog(getActivity());
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                refreshParentActivity();
            }
        } else {
            buildRoutingTypes();
        }
        Endpoint from = Endpoint.From;
        setActiveEndpoint(from);
        Bundle arguments = getArguments();
        MapPos dst = null;
        String fromTitle = arguments.getString("FROM", null);
        MapPos src;
        // A coordinate pair counts only when both x and y are above zero; e.g. missing extras read
        // as 0.0 and leave src null.
        if (getArguments().getDouble("FROM_X") > 0.0 && getArguments().getDouble("FROM_Y") > 0.0) {
            src = new MapPos(getArguments().getDouble("FROM_X"), getArguments().getDouble("FROM_Y"));
        } else {
            src = null;
        }
        if (src != null) {
            // Without a FROM title the label is built from the coordinates by
            // StringUtils.formatPos.
            setEndpoint(src, !StringUtils.isNotEmpty(fromTitle) ? StringUtils.formatPos(src) : fromTitle);
        }
        String toTitle = getArguments().getString("TO", null);
        if (getArguments().getDouble("TO_X") > 0.0 && getArguments().getDouble("TO_Y") > 0.0) {
            dst = new MapPos(getArguments().getDouble("TO_X"), getArguments().getDouble("TO_Y"));
        }
        if (dst != null) {
            String title = !StringUtils.isNotEmpty(toTitle) ? StringUtils.formatPos(dst) : toTitle;
            // Setting the destination after the origin makes advanceEndpoint start the route
            // request once both are present.
            setActiveEndpoint(Endpoint.To);
            setEndpoint(dst, title);
        }
        autoNavigate = getArguments().getBoolean("AUTO_NAVIGATE");
        // A running navigator overrides the arguments: the saved origin comes back with the
        // current-location label and startRoutingRequest reopens the navigator screen.
        if (NavigatorServiceUtils.isNavigatorRunning(getActivity())) {
            setActiveEndpoint(from);
            navigatorDataSaver.load();
            setEndpoint(navigatorDataSaver.src, getString(R.string.your_location));
            startRoutingRequest();
        }
    }

    /**
     * Shows a route saved by saveLastRoute without contacting the server. JSONException from bad
     * stored JSON reaches the caller.
     */
    public final void restoreSavedRoute(app.routing.RouteCache cachedRoute) throws JSONException {
        JSONObject response = new JSONObject(cachedRoute.route);

        // The stored type is written first so buildRoutingTypes reads it and selects that type.
        getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .edit()
                .putString("routing_type_2", cachedRoute.type)
                .apply();
        buildRoutingTypes();
        // RoutingType.valueOf throws IllegalArgumentException for a stored name that is not an
        // enum constant.
        routeDetails = RoutingUtils.parseRouteResponse(getActivity(), response, RoutingType.valueOf(cachedRoute.type));
        selectedRouteIndex = 0;

        if (routeDetails != null && routeDetails.getRouteInstructions() != null) {
            // The fields are filled directly rather than through setEndpoint, so advanceEndpoint
            // does not start a new request.
            fromText.setText(cachedRoute.from);
            fromText.setTag(cachedRoute.posFrom);
            toText.setText(cachedRoute.to);
            toText.setTag(cachedRoute.posTo);
            showEndpointMarkers(cachedRoute.posFrom, cachedRoute.posTo);
            routeDetails.setTag(response);
            updateRouteUi();
            setMode(RoutingMode.RoutingResult);
            drawRoutes(true);
            // The save menu is hidden, since this route is already saved.
            menuButton.setVisibility(View.GONE);
        } else if (!cancelled) {
            // The error banner uses a fixed message here, not a string resource.
            reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
            reRoutingText.setText("\u062e\u0637\u0627 \u062f\u0631 \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0645\u0633\u06cc\u0631");
            setMode(RoutingMode.RoutingError);
        }
    }

    @Override
    public void initViews() {
        // mutate() gives these views their own drawable state, so the tints do not spread to other
        // users of the same drawable resources.
        routeRightButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        routeLeftButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        navigateText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);
        statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Shows the sheet at footer height with the re-routing banner whose tap requests the route
     * again, and moves the map action button above the footer.
     */
    public final void showErrorState() {
        bottomLayout.getLayoutParams().height = footerHeight;
        bottomLayout.requestLayout();
        showViews(bottomLayout, reRoutingLayout);
        // The banner slides in when it is hidden, has zero height or the panel has just left
        // Loading.
        if (!reRoutingLayout.isShown() || reRoutingLayout.getHeight() == 0 || previousMode == RoutingMode.Loading) {
            DimenUtils.show(reRoutingLayout, animDuration);
        }
        ((MainActivity2) getActivity()).getMapFragment().positionMapActionAtPx(footerHeight);
    }

    /**
     * Back handling from the innermost state outwards; it returns true only when nothing is left
     * to close, after removing this fragment's map layers.
     */
    @Override
    public boolean allowsBackNavigation() {
        if (!searchFragment.allowsBackNavigation()) {
            return false;
        } else if (currentMode == RoutingMode.Search) {
            restoreMode();
            return false;
        } else if (currentMode == RoutingMode.SelectRoutingType && previousMode != null) {
            collapseRoutingTypes();
            int childCount = routingTypeLayout.getChildCount();
            new Handler().postDelayed(this::restorePreviousMode, childCount + 100 + 200);
            return false;
        } else if (sheetState == SheetState.Med) {
            animateSheetTo(getSheetHeight(), getMinSheetHeight(), SheetState.Min, true);
            return false;
        } else if (sheetState != SheetState.Max) {
            clearRouteLayers();
            return true;
        } else {
            animateSheetTo(getSheetHeight(), getMedSheetHeight(), SheetState.Med, true);
            return false;
        }
    }

    /**
     * Footer summary for the online path; in either mode an option is listed when its stored value
     * in the ROUTING preferences is true.
     */
    public final void applyFooterDetails(TypedArray textArray, TypedArray defArray, boolean doCheckMode) {
        settingDetailText.setVisibility(View.GONE);
        footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_height);
        if (textArray.length() > 0) {
            String str = "";
            for (int j = 0; j < textArray.length(); j++) {
                String text = textArray.getString(j);
                if (doCheckMode && getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toPrefKey(text), defArray.getBoolean(j, false))) {
                    str += text + "\u060c ";
                } else if (getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toPrefKey(text), defArray.getBoolean(j, false))) {
                    str += text + "\u060c ";
                }
            }
            // With nothing listed the detail line stays hidden and the footer keeps the plain
            // height.
            if (str.length() > 0) {
                settingDetailText.setVisibility(View.VISIBLE);
                footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_with_detail_height);
                // Removes the two-character separator after the last listed option.
                settingDetailText.setText(str.substring(0, str.length() - 2));
            }
        }
        if (currentMode == RoutingMode.RoutingResult || currentMode == RoutingMode.RoutingError) {
            bottomLayout.getLayoutParams().height = footerHeight;
            bottomLayout.requestLayout();
        }
    }

    /**
     * Shows the route result: an optional zone warning, the sheet at footer height and the header,
     * and moves the map action button above the footer.
     */
    public final void showResultState() {
        List<View> views = new ArrayList<>();

        try {
            Context context = getContext();
            int ruleId = 0;
            // Zone checks run only when the stored routing type is car, or when no type has been
            // stored yet.
            if (context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", "ROUTING_TYPE_CAR")
                    .equals(RoutingType.ROUTING_TYPE_CAR.name())) {
                // The traffic zone is checked when its option is on; the odd-even zone only when
                // the first check found nothing.
                if (getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                        .getBoolean(StringUtils.toPrefKey(getResources().getString(R.string.car_options_texts_with_traffic_area_restriction)), false)) {
                    ruleId = queryZoneStatus("traffic_zone", (MapPos) fromText.getTag(), (MapPos) toText.getTag());
                } else {
                    ruleId = 0;
                }
                if (ruleId == 0 && getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                        .getBoolean(StringUtils.toPrefKey(getResources().getString(R.string.car_options_texts_odd_and_even)), false)) {
                    ruleId = queryZoneStatus("odd_even", (MapPos) fromText.getTag(), (MapPos) toText.getTag());
                }
            }
            // Any non-zero result puts the warning view first in the visible set; the warning text
            // depends on which endpoint is inside.
            if (ruleId != 0) {
                views.add(warningView);
                switch (ruleId) {
                    case 1:
                        warningText.setText("\u0645\u0628\u062f\u0627 \u062f\u0631\u0648\u0646 \u0645\u062d\u062f\u0648\u062f\u0647 \u062a\u0631\u0627\u0641\u06cc\u06a9\u06cc \u0627\u0633\u062a");
                        break;
                    case -1:
                        warningText.setText("\u0645\u0642\u0635\u062f \u062f\u0631\u0648\u0646 \u0645\u062d\u062f\u0648\u062f\u0647 \u062a\u0631\u0627\u0641\u06cc\u06a9\u06cc \u0627\u0633\u062a");
                        break;
                    case 2:
                        warningText.setText("\u0645\u0628\u062f\u0627 \u0648 \u0645\u0642\u0635\u062f \u062f\u0631\u0648\u0646 \u0645\u062d\u062f\u0648\u062f\u0647 \u062a\u0631\u0627\u0641\u06cc\u06a9\u06cc \u0627\u0633\u062a");
                        break;
                    default:
                        break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The slide-in animation plays only when the sheet is not already on screen.
        if (!bottomLayout.isShown()) {
            new ViewAnimation(getContext(), bottomLayout, R.anim.down_to_100, 300L, 0).playAnimation();
        }
        bottomLayout.getLayoutParams().height = footerHeight;
        bottomLayout.requestLayout();
        views.add(bottomLayout);
        views.add(headerLayout);
        // showViews runs before updateNavigateVisibility because navigateText is in allViews;
        // showViews would otherwise hide the button again.
        showViews(views.toArray(new View[views.size()]));
        // Result mode means both locations are fixed, so no field stays active.
        setActiveEndpoint(Endpoint.None);
        updateNavigateVisibility();
        // The header is revealed with animation when hidden, of zero height, or right after
        // Loading.
        if (!headerLayout.isShown() || headerLayout.getHeight() == 0 || previousMode == RoutingMode.Loading) {
            DimenUtils.show(headerLayout, animDuration);
        }
        ((MainActivity2) getActivity()).getMapFragment().positionMapActionAtPx(footerHeight);
    }

    // 1: only the origin is inside a zone, -1: only the destination, 2: both, 0: neither
    public final int queryZoneStatus(String table, MapPos src, MapPos dst) throws SQLException {
        // The table name is bound as a parameter and compared with a column named table, so one
        // query serves every zone set.
        PreparedStatement preparedStatement = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()))
                .prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
        preparedStatement.setString(1, table);
        SpatialResultSet rs = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
        boolean srcInside = false;
        boolean dstInside = false;
        // Only Polygon rows are tested; other geometry types are skipped.
        while (rs.next()) {
            Geometry geom = rs.getGeometry("GEOMETRY");
            if (geom instanceof Polygon) {
                // MapPos x and y are used directly with no projection step, so the stored polygons
                // must use the same coordinates. JTS contains is false for points exactly on a
                // polygon boundary.
                if (geom.contains(new GeometryFactory().createPoint(new Coordinate(src.getX(), src.getY())))) {
                    srcInside = true;
                }
                if (geom.contains(new GeometryFactory().createPoint(new Coordinate(dst.getX(), dst.getY())))) {
                    dstInside = true;
                }
            }
        }
        if (srcInside && dstInside) {
            return 2;
        }
        if (srcInside) {
            return 1;
        }
        if (dstInside) {
            return -1;
        }
        return 0;
    }

    /**
     * Builds the online type list, all rows in their own colours, and selects the stored type, car
     * by default.
     */
    public final void buildRoutingTypes() {
        routingOptions = RoutingUtils.loadRoutingOptions(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, DimenUtils.dpToPx(getContext(), 40.0F));
        // valueOf throws IllegalArgumentException when the stored name is not a RoutingType
        // constant.
        routingType = RoutingType.valueOf(getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", "ROUTING_TYPE_CAR"));
        for (RoutingOption option : routingOptions) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_type_item, null);
            view.setTag(option);

            TextView text = (TextView) view.findViewById(R.id.tv);
            text.setText(option.getTitleRes());
            text.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            text.setTextColor(getResources().getColor(option.getColorRes()));

            ImageView image = (ImageView) view.findViewById(R.id.iv);
            image.setImageResource(option.getIconRes());
            image.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);

            view.setOnClickListener(this::onRoutingTypeSelectedNoAnim);

            // Rows are appended to whatever the layout already holds; nothing here removes earlier
            // rows.
            routingTypeLayout.addView(view, params);

            // The matching option sets the footer, the type button and the sheet header; its empty
            // defaults array hides the settings button.
            if (option.getType() == routingType) {
                applyFooterDetails(getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));
                routingTypeButton.setImageResource(option.getIconSelectedRes());
                routingTypeButton.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);

                if (getResources().obtainTypedArray(option.getOptionsDefaultsRes()).length() == 0) {
                    settingButton.setVisibility(View.GONE);
                }
                statusTypeText.setText(getResources().getString(option.getTitleRes()));
                statusIconRes = option.getIconSelectedRes();
                statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Rebuilds the settings list for one type: checkboxes in check mode, radio buttons otherwise,
     * each starting from its stored value or the default at the same index.
     */
    public final void buildSettingRows(LinearLayout llSet, TypedArray textArray, TypedArray defArray, boolean checkMode) {
        llSet.removeAllViews();
        if (textArray.length() == 0) {
            // A type without option texts has nothing to configure, so the settings button is
            // hidden and the list stays empty.
            settingButton.setVisibility(View.GONE);
        } else {
            for (int j = 0; j < textArray.length(); j++) {
                String title = textArray.getString(j);
                if (checkMode) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_setting_check_box_item, llSet, false);
                    TextView text = (TextView) view.findViewById(R.id.tv);
                    text.setText(title);
                    text.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk);
                    checkBox.setChecked(getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                            .getBoolean(StringUtils.toPrefKey(title), defArray.getBoolean(j, false)));
                    view.setOnClickListener(v -> toggleCheckBoxRow(checkBox, title, v));
                    checkBox.setOnClickListener(v -> onCheckboxClick(title, checkBox, v));
                    llSet.addView(view);
                } else {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_setting_radio_button_item, llSet, false);
                    TextView text = (TextView) view.findViewById(R.id.tv);
                    text.setText(title);
                    text.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                    RadioButton radioButton = (RadioButton) view.findViewById(R.id.chk);
                    radioButton.setChecked(getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                            .getBoolean(StringUtils.toPrefKey(title), defArray.getBoolean(j, false)));
                    // The title is stored as the tag so uncheckOtherRadios can tell this radio
                    // apart from the rest and derive its preference key.
                    radioButton.setTag(title);
                    view.setOnClickListener(v -> onRadioRowClick(llSet, radioButton, title, v));
                    radioButton.setOnClickListener(v -> onRadioClick(llSet, title, radioButton, v));
                    llSet.addView(view);
                }
            }
        }
    }

    /**
     * Opens the type list over the current panel with the touch catcher behind it, then plays
     * expand animations from the last row upwards.
     */
    public final void showRoutingTypeState() {
        // Relies on an earlier showViews call having set currentViews; initData's setMode(Default)
        // ensures it. The same list is extended in place.
        ArrayList<View> views = getCurrentViews();
        views.add(routingTypeLayout);
        views.add(touchCatcher);
        showViews(views.toArray(new View[views.size()]));
        int last;
        int i = last = routingTypeLayout.getChildCount() - 1;
        for (; i > -1; i--) {
            View child = routingTypeLayout.getChildAt(i);
            TextView tv = (TextView) child.findViewById(R.id.tv);
            ImageView iv = (ImageView) child.findViewById(R.id.iv);
            // Rows animate from the last up: with three rows, row 2 has order 0 (icon at 0 ms,
            // text at 40 ms) and row 0 has order 2 (icon at 100 ms, text at 120 ms).
            int order = last - i;
            new ViewAnimation(getContext(), iv, R.anim.expand_bottom, 50L, order * 50).playAnimation();
            new ViewAnimation(getContext(), tv, R.anim.expand_left, 100L, (order + 1) * 40).playAnimation();
        }
    }

    /**
     * Only the search frame stays visible while searching.
     */
    public final void showSearchState() {
        showViews(searchFrame);
    }

    /**
     * Options dialog for the current type. Rows save each tap at once; Accept also requests a new
     * route, Cancel only refreshes the footer.
     */
    public final void showSettingsDialog() {
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_routing_settings);
        TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView cancel = (TextView) dialog.findViewById(R.id.tvCancel);
        TextView accept = (TextView) dialog.findViewById(R.id.tvAccept);
        LinearLayout settingsLayout = (LinearLayout) dialog.findViewById(R.id.llSetting);
        // Accept appears only when both locations are fixed, because it re-requests the route;
        // before that only Cancel is offered.
        if (activeEndpoint != Endpoint.None) {
            accept.setVisibility(View.GONE);
        } else {
            cancel.setVisibility(View.GONE);
        }
        title.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        accept.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        cancel.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        for (RoutingOption option : routingOptions) {
            if (option.getType() == routingType) {
                title.setText(getResources().getString(option.getTitleRes()));
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(option.getIconSelectedRes()), null);
                title.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                title.setTextColor(getResources().getColor(option.getColorRes()));
                buildSettingRows(settingsLayout, getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));
            }
        }
        cancel.setOnClickListener(v -> onSettingsCancel(dialog, v));
        accept.setOnClickListener(v -> onSettingsAccept(dialog, v));
        dialog.show();
    }

    /**
     * Fills the step list for the selected route: a summary row of totals or prices first, then
     * one row per section with its instruction, icon and price or time lines.
     */
    public final void renderRouteDetails() {
        routingResultList.removeAllViews();
        int totalPrice = 0;
        int totalTime = 0;
        // First pass sums fare and time over the sections; only RouteSection items add a fare,
        // taken from their first price entry and parsed as an integer.
        for (RouteSection2 section : routeDetails.getRouteInstructions().get(selectedRouteIndex)) {
            if (section.getPrices() != null && section.getPrices().size() > 0 && section instanceof RouteSection) {
                totalPrice += Integer.parseInt(((PriceItem2) section.getPrices().get(0)).value);
            }
            CarInstruction carInstruction;
            // Car durations are seconds cut to whole minutes, e.g. 150 s adds 2, while other
            // sections add travel time as is and the sum is truncated; the station count is also
            // added to the time total.
            if (section instanceof CarInstruction && (carInstruction = (CarInstruction) section).getDuration() > 0) {
                totalTime += carInstruction.getDuration() / 60;
            } else if (section.getTravelTime() > 0.0) {
                totalTime = (int) (totalTime + section.getTravelTime());
            }
            if (section.getStationCount() > 0) {
                totalTime += section.getStationCount();
            }
        }

        // Bus, taxi and bike show the computed totals when either is positive; other types fall
        // back to route-level price lists.
        if ((routingType == RoutingType.ROUTING_TYPE_BUS ||
                routingType == RoutingType.ROUTING_TYPE_TAXI ||
                routingType == RoutingType.ROUTING_TYPE_BIKE) &&
                (totalPrice > 0 || totalTime > 0)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            LinearLayout priceLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result_price, null);

            if (totalPrice > 0) {
                TextView tvItem = new TextView(getContext());
                tvItem.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                tvItem.setTextColor(getResources().getColor(R.color.text));
                tvItem.setTextSize(2, 12.0F);
                tvItem.setText(Html.fromHtml(String.format("<font color='#10c074'><b>\u0647\u0632\u06cc\u0646\u0647 \u0633\u0641\u0631</b></font>: %s \u062a\u0648\u0645\u0627\u0646",
                        Integer.valueOf(totalPrice))));

                priceLayout.addView(tvItem, params);
            }
            if (totalTime > 0) {
                TextView tvItem = new TextView(getContext());
                tvItem.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                tvItem.setTextColor(getResources().getColor(R.color.text));
                tvItem.setTextSize(2, 12.0F);
                tvItem.setText(Html.fromHtml(String.format("<font color='#10c074'><b>\u0632\u0645\u0627\u0646 \u0633\u0641\u0631</b></font>: \u062d\u062f\u0648\u062f %s \u062f\u0642\u06cc\u0642\u0647",
                        Integer.valueOf(totalTime))));

                priceLayout.addView(tvItem, params);
            }

            routingResultList.addView(priceLayout);
        } else if (routeDetails.getPrices() != null && routeDetails.getPrices().size() > 0) {
            // Each price entry is a pair whose first part must contain a dash; the parts before
            // and after it and the amount fill the format.
            List<String[]> prices = (List<String[]>) routeDetails.getPrices().get(selectedRouteIndex);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-2, -2);
            LinearLayout priceLayout2 = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result_price, null);
            for (String[] price : prices) {
                TextView tvItem2 = new TextView(getContext());
                tvItem2.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                tvItem2.setTextColor(getResources().getColor(R.color.text));
                tvItem2.setTextSize(2, 12.0F);
                tvItem2.setText(Html.fromHtml(String.format("%s <font color='#10c074'><b>%s</b></font>: %s \u062a\u0648\u0645\u0627\u0646", price[0].split("-")[0], price[0].split("-")[1], price[1])));

                priceLayout2.addView(tvItem2, params2);
            }
            routingResultList.addView(priceLayout2);
        }
        // Second pass builds the step rows; lastPos carries the most recent known map position
        // from step to step.
        MapPos lastPos = null;
        for (RouteSection2 section : routeDetails.getRouteInstructions().get(selectedRouteIndex)) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result, null);

            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.ivIcon);

            TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            LinearLayout llPrice = (LinearLayout) view.findViewById(R.id.llPrice);

            // Any section with prices gets the price list; only non-RouteSection sections also
            // show the separate price label.
            if (section.getPrices() != null && section.getPrices().size() > 0) {
                if (section instanceof RouteSection) {
                    Integer.parseInt(((PriceItem2) section.getPrices().get(0)).value);
                } else {
                    tvPrice.setVisibility(View.VISIBLE);
                    tvPrice.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                }
                llPrice.setVisibility(View.VISIBLE);
                addPriceRows(llPrice, section.getPrices());
            }
            boolean isRouteSection = section instanceof RouteSection;
            // RouteSection steps also list their travel time and their station count in the same
            // price area.
            if (isRouteSection && section.getTravelTime() > 0.0) {
                TextView tvItem3 = new TextView(getContext());
                tvItem3.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                tvItem3.setTextColor(getResources().getColor(R.color.text));
                tvItem3.setTextSize(2, 12.0F);
                tvItem3.setText(Html.fromHtml(String.format("<font color='#10c074'><b>\u0632\u0645\u0627\u0646 \u0645\u0633\u06cc\u0631</b></font>: %s \u062f\u0642\u06cc\u0642\u0647",
                        Integer.valueOf((int) section.getTravelTime()))));

                llPrice.addView(tvItem3);
                section.getTravelTime();
            }
            if (isRouteSection && section.getStationCount() > 0) {
                TextView tvItem4 = new TextView(getContext());
                tvItem4.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                tvItem4.setTextColor(getResources().getColor(R.color.text));
                tvItem4.setTextSize(2, 12.0F);
                tvItem4.setText(Html.fromHtml(String.format("<font color='#10c074'><b>\u0645\u06cc\u0627\u0646\u06af\u06cc\u0646 \u0632\u0645\u0627\u0646 \u0627\u0646\u062a\u0638\u0627\u0631</b></font>: %s \u062f\u0642\u06cc\u0642\u0647",
                        Integer.valueOf(section.getStationCount()))));

                llPrice.addView(tvItem4);
                section.getStationCount();
            }
            tvTitle.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            tvTitle.setText(Html.fromHtml(section.getInstruction()));
            imgIcon.setImageResource(section.getIcon());
            imgIcon.setColorFilter(section.getColor3(), PorterDuff.Mode.SRC_ATOP);
            // The section tag lets onRoutingStepClick find the step's markers or line.
            view.setTag(R.id.routing_instruction_tag, section);
            // Before any marker or line has been seen, routeStart serves as the position.
            if (lastPos == null) {
                lastPos = routeStart;
            }
            try {
                // A step with neither markers nor line is tagged with the last known position;
                // e.g. a leading instruction gets routeStart, and one after a line gets that
                // line's last point.
                if (section.getMarkers().size() == 0 && section.getLine() == null && lastPos != null) {
                    view.setTag(R.id.routing_mapPos_tag, lastPos);
                } else if (section.getMarkers().size() > 0) {
                    lastPos = CollectionsKt.first(section.getMarkers()).getGeometry().getCenterPos();
                } else if (section.getLine() != null) {
                    lastPos = section.getLine().getGeometry().getPoses().get((int) (section.getLine().getGeometry().getPoses().size() - 1L));
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            view.setOnClickListener(this::onRoutingStepClick);
            routingResultList.addView(view);
        }
    }

    /**
     * Animates the sheet height linearly from fromH to toH over 300 ms and then runs the handler
     * of finalState; withCenter decides whether landing on Med recentres the route.
     */
    public final void animateSheetTo(int fromH, int toH, SheetState finalState, boolean withCenter) {
        // A running sheet animation is cancelled so only one animation sets the height at a time.
        if (bottomLayout.getAnimation() != null) {
            bottomLayout.getAnimation().cancel();
        }
        bottomLayout.clearAnimation();
        // Stored at the start, so taps during the animation already see the destination state.
        sheetState = finalState;
        Animation animation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
                int height;
                // The last frame uses toH exactly, avoiding rounding; e.g. 200 to 1000 at time
                // 0.25 gives 400.
                if (interpolatedTime == 1.0F) {
                    height = toH;
                } else {
                    height = fromH - (int) ((fromH - toH) * interpolatedTime);
                }
                layoutParams.height = height;
                bottomLayout.requestLayout();
                // Each frame refreshes the header morph from the new height.
                updateSheetPosition(-1);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                switch (finalState) {
                    case Min:
                        onSheetMinState();
                        break;
                    case Med:
                        onSheetMedState(withCenter);
                        break;
                    case Max:
                        onSheetMaxState();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        animation.setDuration(300L);
        bottomLayout.startAnimation(animation);
    }

    /**
     * Same animation as animateSheetTo, with the height computed from the other end; landing on
     * Med here always recentres the route.
     */
    public final void animateSheet(int fromH, int toH, SheetState finalState) {
        if (bottomLayout.getAnimation() != null) {
            bottomLayout.getAnimation().cancel();
        }
        bottomLayout.clearAnimation();
        sheetState = finalState;
        Animation animation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
                int height;
                if (interpolatedTime == 1.0F) {
                    height = toH;
                } else {
                    height = (int) ((toH - fromH) * interpolatedTime) + fromH;
                }
                layoutParams.height = height;
                bottomLayout.requestLayout();
                updateSheetPosition(-1);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                switch (finalState) {
                    case Min:
                        onSheetMinState();
                        break;
                    case Med:
                        onSheetMedState(true);
                        break;
                    case Max:
                        onSheetMaxState();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        animation.setDuration(300L);
        bottomLayout.startAnimation(animation);
    }

    /**
     * Starts turn-by-turn navigation after several gates, each of which stops the call: plugin
     * availability, location accuracy, distance to the route start and an origin of the current
     * location.
     */
    public final void startNavigation(boolean showDialogs) {
        updateNavigateVisibility();
        ActivationMode activationMode = MapCenter.activationMode;
        ActivationMode plugin = ActivationMode.plugin;
        // Plugin mode with the navigator plugin installed but disabled offers to open the plugin
        // manager; when the plugin is not installed this gate passes.
        if (activationMode == plugin && PluginManager.hasPlugin(getContext(), PluginManager.NAVIGATOR) && !PluginManager.isPluginEnabled(getContext(), PluginManager.NAVIGATOR)) {
            if (showDialogs) {
                new InputDialog(getActivity(), null,
                        "\u0628\u0627 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0641\u0632\u0648\u0646\u0647 \u00ab\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u06af\u0648 \u0641\u0627\u0631\u0633\u06cc\u00bb \u062f\u0631 \u0645\u0633\u06cc\u0631 \u062e\u0648\u062f \u062a\u0627 \u0645\u0642\u0635\u062f \u0627\u0632 \u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0635\u0648\u062a\u06cc \u0644\u0630\u062a \u0628\u0628\u0631\u06cc\u062f.",
                        null, null,
                        new InputDialog.DialogButton("\u0627\u0646\u0635\u0631\u0627\u0641", new InputDialog.DialogActionTask() {
                            @Override
                            public void run() {
                                getDialog().dismiss();
                            }
                        }), new InputDialog.DialogButton("\u0646\u0635\u0628 \u0627\u0641\u0632\u0648\u0646\u0647", R.color.theme_color, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        ActivityLauncher.startPluginManagerForResult(RoutingFloatFragment.this.getContext(), 15963);
                        getDialog().dismiss();
                    }
                }), null);
            }
            return;
        }

        // canUseNavigator shows its own dialog when it refuses.
        if (!canUseNavigator()) {
            return;
        }

        // The origin must be within 200, as measured by GeoUtils.haversineDistance, of the first marker of
        // the first route's first section. That route must have a marker, or this call throws.
        if (GeoUtils.haversineDistance((MapPos) fromText.getTag(), routeDetails.getRouteInstructions().get(0).get(0).getMarkers().get(0).getGeometry().getCenterPos()) > 200.0) {
            if (showDialogs) {
                new InputDialog(getActivity(), null,
                        "\u0641\u0627\u0635\u0644\u0647 \u0634\u0645\u0627 \u0627\u0632 \u0627\u0628\u062a\u062f\u0627\u06cc \u0645\u0633\u06cc\u0631 \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u06af\u0648 \u0632\u06cc\u0627\u062f \u0627\u0633\u062a.",
                        null, null, null, new InputDialog.DialogButton("\u0628\u0627\u0634\u0647", R.color.theme_color, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }), null);
            }
            // The button's faded look is refreshed even when the dialog is not shown.
            updateNavigateButton();
            return;
        }
        // The origin must carry the current-location label; a chosen place that happens to be at
        // the user's position still fails.
        if (!fromText.getText().equals(getResources().getString(R.string.your_location))) {
            if (showDialogs) {
                new InputDialog(getActivity(), null,
                        "\u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u200c\u06af\u0648\u060c \u0646\u0642\u0637\u0647\u200c\u06cc \u0627\u0628\u062a\u062f\u0627\u06cc \u0645\u0633\u06cc\u0631 \u0628\u0627\u06cc\u062f \u00ab\u0645\u0648\u0642\u0639\u06cc\u062a \u0641\u0639\u0644\u06cc \u0634\u0645\u0627\u00bb \u0628\u0627\u0634\u062f.",
                        null, null, null, new InputDialog.DialogButton("\u0628\u0627\u0634\u0647", R.color.theme_color, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }), null);
            }
            return;
        }

        // Internal and plugin modes open the built-in navigator; any hands the trip to another app
        // through a VIEW intent with a directions URL; none hides the button; other modes do
        // nothing.
        if (activationMode != ActivationMode.internal && activationMode != plugin) {
            if (activationMode == ActivationMode.any) {
                GeoIntentParser url = new GeoIntentParser((MapPos) fromText.getTag(), fromText.getText().toString(), (MapPos) toText.getTag(), toText.getText().toString(), selectedRouteIndex);
                Intent navigatorIntent = new Intent();
                navigatorIntent.setAction("android.intent.action.VIEW");
                navigatorIntent.setData(Uri.parse(url.toDirectionsUrl()));
                startActivity(navigatorIntent);
            } else if (activationMode == ActivationMode.none) {
                navigateText.setVisibility(View.GONE);
            }
        } else {
            try {
                startNavigator();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the origin and destination markers and fits the camera to them within 24 dp margins
     * above the current sheet height.
     */
    public final void showEndpointMarkers(MapPos src, MapPos dst) {
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        if (mapView != null) {
            if (endpointLayer != null) {
                mapView.getLayers().remove(endpointLayer);
            }
            (endpointSource = new MarkerLayer(MapView.webMercatorProjection))
                    .add(new Marker(src, createMarkerStyle(R.drawable.ic_routing_new_a)));
            endpointSource.add(new Marker(dst, createMarkerStyle(R.drawable.ic_routing_new_b)));
            endpointLayer = new VectorLayer(endpointSource);
            if (mapView.getLayers() != null) {
                mapView.getHelper().addLayer(endpointLayer);
                // An infinite extent means the source holds no elements, so the camera is left
                // where it is.
                if (Double.isInfinite(endpointSource.getDataExtent().getMin().getX())) {
                    return;
                }
                mapView.moveToFitBounds(new MapBounds(endpointSource.getDataExtent().getMin(), endpointSource.getDataExtent().getMax()),
                        new ScreenBounds(new ScreenPos(DimenUtils.dpToPx(getContext(), 24.0F), DimenUtils.dpToPx(getContext(), 24.0F)),
                                new ScreenPos(displayMetrics.widthPixels - DimenUtils.dpToPx(getContext(), 24.0F),
                                        displayMetrics.heightPixels - bottomLayout.getHeight() - DimenUtils.dpToPx(getContext(), 24.0F))), true, 0.5F);
            }
        }
    }

    /**
     * Shows the navigate button only when canNavigate allows it, then sets its full or faded look.
     */
    public final void updateNavigateVisibility() {
        if (canNavigate()) {
            navigateText.setVisibility(View.VISIBLE);
            updateNavigateButton();
        } else {
            navigateText.setVisibility(View.GONE);
        }
    }

    /**
     * Morphs the header controls to match the sheet. The argument is a percentage from Min to Med,
     * or -1 to compute it from the current height; it is then inverted, so 100 means fully
     * collapsed.
     */
    public final void updateSheetPosition(int percent) {
        if (percent == -1) {
            // E.g. Min 150, Med 1000, height 575 gives 50. Max heights exceed 100 and are clamped;
            // heights under Min give a negative value and leave everything unchanged.
            percent = (int) ((float) (getSheetHeight() - getMinSheetHeight()) / (getMedSheetHeight() - getMinSheetHeight()) * 100.0F);
        }

        if (percent > 100) {
            percent = 100;
        }
        if (percent >= 0 && percent <= 100) {
            percent = 100 - percent;
            // Once the sheet has moved more than 10% towards Med, the type button and navigate
            // button disappear.
            if (percent < 90) {
                routingTypeButton.setVisibility(View.GONE);
            } else {
                routingTypeButton.setVisibility(View.VISIBLE);
            }
            if (canNavigate()) {
                if (percent >= 90) {
                    navigateText.setVisibility(View.VISIBLE);
                    updateNavigateButton();
                } else {
                    navigateText.setVisibility(View.GONE);
                }
            } else {
                navigateText.setVisibility(View.GONE);
            }
            // The status icon switches at halfway; the alpha below reaches 0 there, so the swap
            // happens while the icon is invisible.
            if (percent < 50) {
                statusIcon.setImageDrawable(getResources().getDrawable(statusIconRes));
            } else {
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_routing_result_list_white_24dp));
            }
            shadowImage.getLayoutParams().height = DimenUtils.interpolate(0, shadowMaxHeight, percent);
            shadowImage.requestLayout();
            float value = percent;
            // Scale runs from 0 to 1 while the inverted percent goes from 90 to 100, e.g. 95
            // scales both buttons to 0.5.
            float f = value / 10.0F - 9.0F;
            if (f >= 0.0F && f <= 1.0F) {
                routingTypeButton.setScaleX(f);
                routingTypeButton.setScaleY(f);
                navigateText.setScaleX(f);
                navigateText.setScaleY(f);
            }
            // Alpha is |p / 50 - 1|: 1 at both ends and 0 at 50.
            f = value / 50.0F - 1.0F;
            statusIcon.setAlpha(Math.abs(f));
            statusLayout.setBackgroundColor(DimenUtils.blendColors(getContext(), R.color.theme_color, R.color.white, percent));
            statusTypeText.setTextColor(DimenUtils.blendColors(getContext(), R.color.theme_color_trans_2, R.color.white, percent));
            statusText.setTextColor(DimenUtils.blendColors(getContext(), R.color.white, R.color.black, percent));
            distanceText.setTextColor(DimenUtils.blendColors(getContext(), R.color.white, R.color.black, percent));
            statusIcon.getDrawable().mutate().setColorFilter(DimenUtils.blendColors(getContext(), R.color.white, R.color.black, percent), PorterDuff.Mode.SRC_ATOP);
            routeRightButton.getLayoutParams().width = DimenUtils.interpolate(routeButtonMinWidth, rightButtonMaxWidth, percent);
            routingRightFrame.requestLayout();
            routeLeftButton.getLayoutParams().width = DimenUtils.interpolate(routeButtonMinWidth, leftButtonMaxWidth, percent);
            routeLeftButton.setPadding(DimenUtils.interpolate(0, leftButtonPaddingMax, percent), 0, 0, 0);
            bottomBaseLayout.setPadding(0, DimenUtils.interpolate(0, basePaddingMax, percent), 0, 0);
            bottomDetailLayout.setPadding(0, 0, 0, DimenUtils.interpolate(-detailOffsetMax, 0, percent));
            // With several routes the arrow colours change with position and sheet height; with
            // one route only the status icon padding changes.
            if (routeDetails.getRouteInstructions().size() > 1) {
                if (selectedRouteIndex == 0) {
                    routeRightButton.setColorFilter(DimenUtils.blendColors(getContext(), R.color.theme_color, R.color.white, percent), PorterDuff.Mode.SRC_ATOP);
                    routeLeftButton.setColorFilter(DimenUtils.blendColors(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
                } else if (selectedRouteIndex == routeDetails.getRouteInstructions().size() - 1) {
                    routeRightButton.setColorFilter(DimenUtils.blendColors(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
                    routeLeftButton.setColorFilter(DimenUtils.blendColors(getContext(), R.color.theme_color, R.color.white, percent), PorterDuff.Mode.SRC_ATOP);
                } else {
                    routeRightButton.setColorFilter(DimenUtils.blendColors(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
                    routeLeftButton.setColorFilter(DimenUtils.blendColors(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                statusIcon.setPadding(0, 0, DimenUtils.interpolate(iconPaddingMin, iconPaddingMax, percent), 0);
            }
        }
    }

    /**
     * Runs the offline computation on a new plain thread; fetchRouteInBackground posts its result
     * back itself.
     */
    public final void fetchRouteAsync(MapPos src, MapPos dst, Dialog dialog) {
        new Thread(() -> fetchRouteInBackground(src, dst, dialog)).start();
    }

    /**
     * Returns false and shows a dialog only when requestLocationPermission reports true and
     * high-accuracy location is off.
     */
    public final boolean canUseNavigator() {
        if (AppUtils.requestLocationPermission(getActivity()) && !LocationSettings.isHighAccuracyEnabled(getContext())) {
            AppUtils.showLocationDialog(getActivity(),
                    "\u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u06af\u0648\u060c \u0628\u0627\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u0645\u0648\u0642\u0639\u06cc\u062a\u200c\u06cc\u0627\u0628\u06cc (GPS) \u0631\u0627 \u062f\u0631 \u062d\u0627\u0644\u062a \u00abHigh Accuracy\u00bb \u0631\u0648\u0634\u0646 \u06a9\u0646\u06cc\u062f.");
            return false;
        }
        return true;
    }

    /**
     * Sends the request parameters to the server; the callbacks run onRouteLoaded or onRouteError
     * with the loading dialog.
     */
    public final void fetchRouteFromServer(MapPos src, MapPos dst, Dialog dialog) {
        ApiClient.requestRoute(getActivity(), buildRouteParams(src, dst, routingType),
                response -> onRouteLoaded(dialog, response), error -> onRouteError(dialog, error));
    }

    /**
     * Fades the navigate button to 0.4 unless the origin is the current location, within 200 of
     * the route start and a navigator is available. The button stays clickable, and
     * startNavigation explains the failing gate.
     */
    public final void updateNavigateButton() {
        boolean fromMyLocation = fromText.getText().equals(getResources().getString(R.string.your_location));
        // Uses the same marker lookup as startNavigation, so it has the same need for a marker in
        // the first section.
        boolean farFromStart = GeoUtils.haversineDistance((MapPos) fromText.getTag(),
                routeDetails.getRouteInstructions().get(0).get(0).getMarkers().get(0).getGeometry().getCenterPos()) > 200.0;
        ActivationMode activationMode = MapCenter.activationMode;
        boolean pluginReady = activationMode == ActivationMode.plugin && PluginManager.hasPlugin(getContext(), PluginManager.NAVIGATOR)
                && PluginManager.isPluginEnabled(getContext(), PluginManager.NAVIGATOR);
        boolean builtIn = activationMode == ActivationMode.internal || activationMode == ActivationMode.any;
        if (fromMyLocation && !farFromStart && (pluginReady || builtIn)) {
            navigateText.setAlpha(1.0F);
        } else {
            navigateText.setAlpha(0.4F);
        }
    }

    /**
     * Keeps the origin and clears the destination for a new search. A current-location origin gets
     * the latest fix, the destination becomes active and the sheet goes back to wrap-content
     * height.
     */
    public final void resetRouteInput() {
        if (fromText.getText().toString().equals(getString(R.string.your_location))) {
            LocationTracker tracker = ((MainActivity2) getActivity()).getMapFragment().getLocationProvider();
            if (tracker.restart()) {
                MapPos last = tracker.getLastPosition();
                if (last != null) {
                    fromText.setTag(last);
                }
            }
        }
        setMode(RoutingMode.Default);
        toText.setText("");
        toText.setTag(null);
        setActiveEndpoint(Endpoint.To);
        bottomLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        bottomLayout.requestLayout();
    }

    /**
     * Navigation is offered only for car routes that the parsed details mark as navigable, and
     * never when the activation mode is none.
     */
    public final boolean canNavigate() {
        if (routingType == RoutingType.ROUTING_TYPE_CAR) {
            RouteDetails details = this.routeDetails;
            if (details != null && details.isNavigator() && MapCenter.activationMode != ActivationMode.none) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates only the tag, leaving the label; a missing tracker or fix keeps the old position.
     */
    public final void fillCurrentLocation(TextView textView) {
        LocationTracker tracker = ((MainActivity2) getActivity()).getMapFragment().getLocationProvider();
        if (tracker != null) {
            MapPos pos = tracker.getLastPosition();
            if (pos != null) {
                textView.setTag(pos);
            }
        }
    }

    /**
     * Fills the active field with the current position. The mode is restored 200 ms later, or at
     * once from search, unless setEndpoint has already started loading.
     */
    public final void useMyLocation() {
        if (AppUtils.requestLocationPermission(getActivity())) {
            LocationTracker tracker = ((MainActivity2) getActivity()).getMapFragment().getLocationProvider();
            // A tracker that cannot restart means location is off, so the GPS dialog is shown
            // instead.
            if (!tracker.restart()) {
                AppUtils.showGpsRequiredDialog(getActivity());
            } else {
                MapPos location = tracker.getLastPosition();

                if (location == null) {
                    Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                } else if (setEndpoint(location, getString(R.string.your_location))) {
                    new Handler().postDelayed(this::restoreModeIfIdle, currentMode != RoutingMode.Search ? 200L : 0L);
                }
            }
        }
    }

    /**
     * Unchecks every radio in the list except the one whose tag is the same object as the given
     * view's tag, and stores false for each. Rows must be LinearLayouts with the radio as child 1;
     * any exception stops the loop.
     */
    public final void uncheckOtherRadios(LinearLayout llSet, View view) {
        int i = 0;
        try {
            for (; i < llSet.getChildCount(); i++) {
                View child = llSet.getChildAt(i);
                if (child instanceof LinearLayout) {
                    View button = ((LinearLayout) child).getChildAt(1);
                    if (button instanceof RadioButton && button.getTag() != view.getTag()) {
                        ((RadioButton) button).setChecked(false);
                        getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit()
                                .putBoolean(StringUtils.toPrefKey((String) button.getTag()), false).apply();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this fragment's route and endpoint layers from the map; the sources are kept for the
     * next draw.
     */
    public void clearRouteLayers() {
        if (isFragmentReady()) {
            if (routeLayer != null) {
                ((MainActivity2) getActivity()).getMapView().getLayers().remove(routeLayer);
            }
            if (endpointLayer != null) {
                ((MainActivity2) getActivity()).getMapView().getLayers().remove(endpointLayer);
            }
        }
    }

    /**
     * Validates both locations and starts a route request, first hiding whichever panel is
     * showing. It ends by refreshing the footer of the current type, even when validation failed.
     */
    public final void startRoutingRequest() {
        // While the navigator service runs, the navigator screen is reopened instead of routing
        // again.
        if (NavigatorServiceUtils.isNavigatorRunning(getActivity())) {
            try {
                setActiveEndpoint(Endpoint.None);
                ((MainActivity2) getActivity()).pushFragment(new NavigatorFragment(), FragmentArgs.navigatorArgs(), "navigator");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        refreshMyLocationTags();
        setActiveEndpoint(Endpoint.None);
        MapPos src = null;
        // A current-location origin always uses a fresh fix; if the tracker cannot restart, src
        // stays null and the missing-origin toast below is shown.
        if (fromText.getText().toString().equals(getString(R.string.your_location))) {
            LocationTracker tracker = ((MainActivity2) getActivity()).getMapFragment().getLocationProvider();
            if (!tracker.restart()) {
                AppUtils.showGpsRequiredDialog(getActivity());
            } else {
                src = tracker.getLastPosition();
                if (src == null) {
                    Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                    // With no fix yet the method returns early and skips the footer refresh.
                    return;
                }
            }
        } else {
            src = (MapPos) fromText.getTag();
        }
        MapPos dst = (MapPos) toText.getTag();
        if (src == null) {
            Toast.makeText(getActivity(), "\u0645\u0628\u062f\u0627 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f", Toast.LENGTH_SHORT).show();
        } else if (dst == null) {
            Toast.makeText(getActivity(), "\u0645\u0642\u0635\u062f \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f", Toast.LENGTH_SHORT).show();
        } else if (src.getX() == dst.getX() && src.getY() == dst.getY()) {
            Toast.makeText(getActivity(), "\u0645\u0628\u062f\u0627 \u0648 \u0645\u0642\u0635\u062f \u0646\u0645\u06cc\u062a\u0648\u0627\u0646\u062f \u06cc\u06a9\u06cc \u0628\u0627\u0634\u062f", Toast.LENGTH_SHORT).show();
        } else {
            showEndpointMarkers(src, dst);
            routingResultLayout.setVisibility(View.GONE);
            MapPos tmpSrc = src;
            // The visible panel is hidden with animation before loading starts; the retry helper
            // runs once it is hidden.
            if (currentMode == RoutingMode.RoutingError) {
                DimenUtils.hideThen(reRoutingLayout, animDuration, () -> retryRouteFromError(tmpSrc, dst));
            } else if (currentMode == RoutingMode.RoutingResult) {
                DimenUtils.hideThen(headerLayout, animDuration, () -> retryRouteFromResult(tmpSrc, dst));
            } else if (currentMode == RoutingMode.SelectRoutingType && reRoutingLayout.isShown()) {
                DimenUtils.hideThen(reRoutingLayout, animDuration, () -> retryRouteFromSelect(tmpSrc, dst));
            } else if (currentMode == RoutingMode.SelectRoutingType && headerLayout.isShown()) {
                DimenUtils.hideThen(headerLayout, animDuration, () -> retryRouteFromSearch(tmpSrc, dst));
            } else {
                fetchRoute(src, dst);
            }
        }

        List<RoutingOption> options = this.routingOptions;
        if (options != null) {
            for (RoutingOption option : options) {
                if (option != null && option.getType() == routingType) {
                    // Online uses the online footer builder and offline the offline one.
                    if (AppUtils.isPingOnline(getContext())) {
                        applyFooterDetails(getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));
                        continue;
                    }
                    updateFooter(getResources().obtainTypedArray(option.getOptionsTextsRes()), getResources().obtainTypedArray(option.getOptionsDefaultsRes()), getResources().getBoolean(option.getSelectionModeCheckedRes()));
                }
            }
        }
    }

    /**
     * Redraws every route of routeDetails on a fresh layer, then fills the step list. It ends with
     * auto navigation, a delayed camera fit or just clearing busy.
     */
    public void drawRoutes(boolean withCenter) {
        menuButton.setVisibility(View.GONE);
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        LocalVectorDataSource source = routeSource;
        if (source == null) {
            routeSource = new BaseMapOverlay() {
                // Runs on the UI thread after a tap selects another route: refreshes the arrows
                // and label and redraws with centering.
                private void refreshSelectedRoute() {
                    updateRouteUi();
                    drawRoutes(true);
                }

                @Override
                public boolean accept(VectorElement vectorElement) {
                    RouteDetails details = routeDetails;
                    if (details != null && details.getRouteInstructions() != null && routeDetails.getRouteInstructions().size() > 1
                            && routeDetails.getRoutingType() == RouteDetails.TravelMode.Car
                            && StringUtils.isNotEmpty(vectorElement.getMetaDataElement("LN").getString())) {
                        Integer clickedItemId = Integer.valueOf(vectorElement.getMetaDataElement("LN").getString());
                        if (selectedRouteIndex != clickedItemId.intValue()) {
                            selectedRouteIndex = clickedItemId;
                            RoutingFloatFragment.this.getActivity().runOnUiThread(() -> refreshSelectedRoute());
                        }
                    }
                    return false;
                }
            };
        } else {
            // Reuses the existing source and empties it; it is never recreated.
            source.removeAll(source.getAll());
        }
        if (routeLayer != null) {
            mapView.getLayers().remove(routeLayer);
        }
        List<List<RouteSection2>> items = routeDetails.getRouteInstructions();
        if (routeDetails.getRoutingType() == RouteDetails.TravelMode.Car) {
            for (int i = 0; i < items.size(); i++) {
                if (i != selectedRouteIndex) {
                    for (int j = 0; j < items.get(i).size(); j++) {
                        if (items.get(i).get(j).getLine() != null) {
                            VectorElement line = ((CarInstruction) items.get(i).get(j)).getAlterRoutingLine();
                            // The LN metadata holds the route index as a string. accept
                            // reads it back to switch routes when a line or balloon is tapped.
                            line.setMetaDataElement("LN", new Variant(String.valueOf(i)));
                            routeSource.add(line);
                        }
                    }
                }
            }
        }

        // Selected route: non-car types add their step markers, and every section adds its line,
        // tagged with LN for car routes.
        for (int j = 0; j < items.get(selectedRouteIndex).size(); j++) {
            if (routeDetails.getRoutingType() != RouteDetails.TravelMode.Car && items.get(selectedRouteIndex).get(j).getMarkers() != null) {
                for (Marker marker : items.get(selectedRouteIndex).get(j).getMarkers()) {
                    routeSource.add(marker);
                }
            }
            VectorElement line = items.get(selectedRouteIndex).get(j).getLine();
            if (line != null) {
                if (routeDetails.getRoutingType() == RouteDetails.TravelMode.Car) {
                    line.setMetaDataElement("LN", new Variant(String.valueOf(selectedRouteIndex)));
                }
                routeSource.add(line);
            }
        }

        // One duration balloon per car route, placed at the centre of the line of its middle
        // section; e.g. 5 sections use index 2, while 2 sections use index 0.
        if (routeDetails.getRoutingType() == RouteDetails.TravelMode.Car) {
            for (int i = 0; i < items.size(); i++) {
                // The style is null when the route has no total duration; that route then gets no
                // balloon.
                BalloonPopupStyle style = createDurationBalloon(((CarInstruction) items.get(i).get(0)).getTotalDuration(), i == selectedRouteIndex);
                if (style != null) {
                    VectorElement popup = new BalloonPopup(items.get(i).get(items.get(i).size() > 2 ? items.get(i).size() / 2 : 0).getLine().getGeometry().getCenterPos(), style, "", "");
                    popup.setMetaDataElement("LN", new Variant(String.valueOf(i)));
                    routeSource.add(popup);
                }
            }
        }

        routeLayer = new VectorLayer(routeSource);
        mapView.getHelper().addLayer(routeLayer);
        // The step list is rebuilt on every redraw, including route switches.
        renderRouteDetails();
        // Auto navigation reads the stored routing type, not the field; it clears busy itself
        // because no camera fit follows.
        if (autoNavigate && getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", "ROUTING_TYPE_CAR").equals(RoutingType.ROUTING_TYPE_CAR.name())) {
            startNavigation(false);
            busy = false;
        } else if (withCenter) {
            scheduleMapCentering();
        } else {
            busy = false;
        }
    }

    /**
     * Shows the loading state and a cancellable dialog, then routes online through the server or
     * offline through an enabled car or bus plugin.
     */
    public final void fetchRoute(MapPos src, MapPos dst) {
        // Stored for renderRouteDetails' fallback step positions.
        routeStart = src;
        setMode(RoutingMode.Loading);
        if (routeLayer != null) {
            ((MainActivity2) getActivity()).getMapView().getLayers().remove(routeLayer);
        }
        Dialog loadingDialog = new Dialog(getActivity());
        Window window = loadingDialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Outside taps do not close the dialog; the back key and its Cancel button both cancel it
        // and run onLoadingCancelled.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.setContentView(R.layout.dialog_routing_loading);

        ((TextView) loadingDialog.findViewById(R.id.tvTitle)).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        TextView cancel = (TextView) loadingDialog.findViewById(R.id.tvCancel);
        cancel.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        cancel.setOnClickListener(view -> cancelDialog(loadingDialog, view));

        loadingDialog.setOnCancelListener(dialog -> onLoadingCancelled(dialog));
        // Reset before the dialog shows, so a cancel during this request is the only thing that
        // sets it again.
        cancelled = false;
        loadingDialog.show();
        Dialog shownDialog = locationDialog;
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        if (AppUtils.isPingOnline(getContext())) {
            fetchRouteFromServer(src, dst, loadingDialog);
        } else {
            // Offline, only car and bus can be computed locally, and only with their plugin
            // enabled; every other case shows the error banner.
            RoutingType type = routingType;
            if (type == RoutingType.ROUTING_TYPE_CAR) {
                if (PluginManager.isPluginEnabled(getContext(), PluginManager.CAR)) {
                    fetchRouteAsync(src, dst, loadingDialog);
                } else {
                    showRouteError(loadingDialog);
                }
            } else if (type == RoutingType.ROUTING_TYPE_BUS) {
                if (PluginManager.isPluginEnabled(getContext(), PluginManager.BUS)) {
                    fetchRouteAsync(src, dst, loadingDialog);
                } else {
                    showRouteError(loadingDialog);
                }
            } else {
                showRouteError(loadingDialog);
            }
        }
    }

    /**
     * Centres the map on pos after the tilt starts animating; a repeat request for the position
     * already centred does nothing.
     */
    public void centerOnPosition(MapPos pos, int topOffset, boolean keepZoom) {
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        MapPos centered = this.centeredPos;
        if (centered == null || centered.getX() != pos.getX() || this.centeredPos.getY() != pos.getY()) {
            mapView.setTilt(90.0F, 0.4F);
            Handler handler = new Handler();
            // Waits 500 ms when the map does not report a tilt of 90 when asked, otherwise centres
            // at once.
            handler.postDelayed(() -> centerMap(pos, mapView, keepZoom, topOffset), mapView.getTilt() != 90.0F ? 500L : 0L);
        }
    }

    /**
     * Stores the raw route JSON, the type and both labelled locations in RouteCache; empty JSON is
     * not saved and any exception is only logged.
     */
    public final void saveLastRoute() {
        try {
            String strRoute = routeDetails.getTag().toString();
            if (StringUtils.isNotEmpty(strRoute)) {
                RouteCache.getInstance(getActivity())
                        .saveRoute(new app.routing.RouteCache(
                                strRoute,
                                routingType.name(),
                                fromText.getText().toString(),
                                (MapPos) fromText.getTag(),
                                toText.getText().toString(),
                                (MapPos) toText.getTag()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Style for a car route's duration balloon: one fill colour for the selected route and another
     * for the rest, white stroke, minutes on the right and a fixed label on the left. Returns null
     * for an empty duration. E.g. "600" gives (630 / 60) cut to 10, and "20" gives 0, raised to 1.
     */
    public final BalloonPopupStyle createDurationBalloon(String totalDuration, boolean selected) {
        if (StringUtils.isNotEmpty(totalDuration)) {
            BalloonPopupStyleBuilder builder = new BalloonPopupStyleBuilder();
            Color color;
            if (selected) {
                color = new Color(-16347917);
            } else {
                color = new Color(-4669242);
            }
            builder.setColor(color);
            builder.setStrokeColor(new Color(-1));
            builder.setStrokeWidth(1);
            builder.setCornerRadius(10);
            builder.setLeftColor(color);
            builder.setRightColor(color);
            builder.setCausesOverlap(true);
            builder.setTriangleHeight(3);
            builder.setTriangleWidth(4);
            builder.setLeftMargins(new BalloonPopupMargins(4, 1, 1, 1));
            builder.setRightMargins(new BalloonPopupMargins(1, 1, 4, 1));
            // total duration is given in seconds; shown as rounded minutes
            builder.setRightImage(BitmapHelper.toCartoBitmap(BitmapHelper.createTextBitmap(String.valueOf(Math.max(1,
                            (int) ((Float.valueOf(totalDuration).floatValue() + 30.0F) / 60.0F))), DimenUtils.dpToPx(getActivity(), 10.0F),
                    getResources().getColor(R.color.white), FontManager.getInstance(getActivity()).getBoldTypeface())));
            builder.setLeftImage(BitmapHelper.toCartoBitmap(BitmapHelper.createLabelBitmap("\u062f\u0642\u06cc\u0642\u0647", DimenUtils.dpToPx(getActivity(), 8.0F),
                    getResources().getColor(R.color.white), FontManager.getInstance(getActivity()).getLightTypeface())));
            return builder.buildStyle();
        }
        return null;
    }

    /**
     * Shows the error banner. Its text tells a routing failure apart from no server access, using
     * the ping state; a ping check is started first.
     */
    public final void showRouteError(Dialog loadingDialog) {
        ActivityLauncher.startPingService(getActivity());
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (AppUtils.isPingOnline(getContext())) {
            reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
            reRoutingText.setText(getResources().getString(R.string.routing_get_data_error));
        } else {
            reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_cancel));
            reRoutingText.setText(R.string.server_access_error);
        }
        setMode(RoutingMode.RoutingError);
    }

    /**
     * Reads the layout parameter, not the measured height, so it returns the target set during
     * drags and animations, and WRAP_CONTENT (-2) after onSheetMinState or resetRouteInput.
     */
    public final int getSheetHeight() {
        return bottomLayout.getLayoutParams().height;
    }

    /**
     * Adds one request parameter per option: the name from titlesArray, the value "1" or "0" from
     * the preference keyed by the matching entry of keysArray. The arrays must have equal length;
     * e.g. three options add three entries.
     */
    public final void putOptionsInto(int titlesArray, int keysArray, int defaultsArray, Map<String, String> map) {
        String[] titles = getResources().getStringArray(titlesArray);
        String[] keys = getResources().getStringArray(keysArray);
        TypedArray defaults = getResources().obtainTypedArray(defaultsArray);
        for (int i = 0; i < titles.length; i++) {
            map.put(titles[i], getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toPrefKey(keys[i]), defaults.getBoolean(i, false)) ? "1" : "0");
        }
        defaults.recycle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The inner search fragment gets every result first, found by its innerSearch tag.
        super.onActivityResult(requestCode, resultCode, data);
        getActivity().getSupportFragmentManager().findFragmentByTag("innerSearch").onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK; only this request code with an id extra loads a saved route by id, and
        // a route that cannot be found is ignored.
        if (resultCode == -1 && requestCode == 9898 && data != null && data.hasExtra("id")) {
            long id = data.getExtras().getLong("id");
            app.routing.RouteCache savedRoute = RouteCache.getInstance(getActivity()).findRoute(id);
            if (savedRoute != null) {
                try {
                    restoreSavedRoute(savedRoute);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Endpoint marker style at size 20 from a drawable, kept visible even when it overlaps other
     * elements.
     */
    public final MarkerStyle createMarkerStyle(int drawableRes) {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setSize(20.0F);
        builder.setBitmap(BitmapHelper.toCartoBitmap(BitmapUtils2.drawableToBitmap(getResources().getDrawable(drawableRes))));
        builder.setHideIfOverlapped(false);
        return builder.buildStyle();
    }

    /**
     * Writes the location into the active field and advances to the next step. Returns false and
     * shows a toast when the point equals the other field's point; with no active field nothing is
     * written but the advance still runs.
     */
    public final boolean setEndpoint(MapPos mapPos, String displayTitle) {
        Endpoint endpoint = this.activeEndpoint;
        if (endpoint == Endpoint.From) {
            if (toText.getTag() != null && toText.getTag() instanceof MapPos) {
                MapPos other = (MapPos) toText.getTag();
                if (mapPos.getX() == other.getX() && mapPos.getY() == other.getY()) {
                    Toast.makeText(getActivity(),
                            "\u0645\u0628\u062f\u0627 \u0648 \u0645\u0642\u0635\u062f \u0646\u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u06cc\u06a9\u06cc \u0628\u0627\u0634\u062f",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            fromText.setTag(mapPos);
            if (StringUtils.isNotEmpty(displayTitle)) {
                fromText.setText(displayTitle);
            } else {
                fromText.setText(StringUtils.formatPos(mapPos));
            }
        } else if (endpoint == Endpoint.To) {
            if (fromText.getTag() != null && fromText.getTag() instanceof MapPos) {
                MapPos other = (MapPos) fromText.getTag();
                if (mapPos.getX() == other.getX() && mapPos.getY() == other.getY()) {
                    Toast.makeText(getActivity(),
                            "\u0645\u0628\u062f\u0627 \u0648 \u0645\u0642\u0635\u062f \u0646\u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u06cc\u06a9\u06cc \u0628\u0627\u0634\u062f",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            toText.setTag(mapPos);
            if (StringUtils.isNotEmpty(displayTitle)) {
                toText.setText(displayTitle);
            } else {
                toText.setText(StringUtils.formatPos(mapPos));
            }
        }
        // advanceEndpoint may switch fields or start a route request, so the caller should expect
        // the mode to change.
        updateNavigateVisibility();
        advanceEndpoint();
        return true;
    }

    /**
     * Max sheet height is the full screen height in pixels.
     */
    public final int getMaxSheetHeight() {
        return displayMetrics.heightPixels;
    }

    /**
     * Styles the active field bold and white and the other dimmed, or both plain when None, and
     * points the search hints at the active field. Needs searchFragment, which initData creates.
     */
    public final void setActiveEndpoint(Endpoint endpoint) {
        this.activeEndpoint = endpoint;

        if (endpoint == Endpoint.From) {
            toText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            fromText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_active));
            toText.setTypeface(toText.getTypeface(), 0);
            fromText.setTypeface(fromText.getTypeface(), 1);
            toText.setHintTextColor(android.graphics.Color.parseColor("#77ffffff"));
            fromText.setHintTextColor(android.graphics.Color.parseColor("#ffffff"));
            toText.setTextColor(android.graphics.Color.parseColor("#99ffffff"));
            fromText.setTextColor(android.graphics.Color.parseColor("#ffffff"));
            toButton.setAlpha(0.7F);
            fromButton.setAlpha(1.0F);
            searchFragment.setHints("\u062c\u0633\u062a\u062c\u0648\u06cc \u0645\u0628\u062f\u0627", "\u062c\u0633\u062a\u062c\u0648\u06cc \u0645\u0628\u062f\u0627");
        } else if (endpoint == Endpoint.To) {
            toText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_active));
            fromText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            toText.setTypeface(toText.getTypeface(), 1);
            fromText.setTypeface(fromText.getTypeface(), 0);
            toText.setHintTextColor(android.graphics.Color.parseColor("#ffffff"));
            fromText.setHintTextColor(android.graphics.Color.parseColor("#77ffffff"));
            toText.setTextColor(android.graphics.Color.parseColor("#ffffff"));
            fromText.setTextColor(android.graphics.Color.parseColor("#99ffffff"));
            toButton.setAlpha(1.0F);
            fromButton.setAlpha(0.7F);
            searchFragment.setHints("\u062c\u0633\u062a\u062c\u0648\u06cc \u0645\u0642\u0635\u062f", "\u062c\u0633\u062a\u062c\u0648\u06cc \u0645\u0642\u0635\u062f");
        } else {
            toText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            fromText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            toText.setTextColor(android.graphics.Color.parseColor("#ffffff"));
            fromText.setTextColor(android.graphics.Color.parseColor("#ffffff"));
            toText.setTypeface(toText.getTypeface(), 0);
            fromText.setTypeface(fromText.getTypeface(), 0);
            toText.setHintTextColor(android.graphics.Color.parseColor("#77ffffff"));
            fromText.setHintTextColor(android.graphics.Color.parseColor("#77ffffff"));
            toButton.setAlpha(0.85F);
            fromButton.setAlpha(0.85F);
        }

        // The search panel offers its my-location button only when neither field already holds the
        // current-location label.
        if (!fromText.getText().toString().equals(getString(R.string.your_location))
                && !toText.getText().toString().equals(getString(R.string.your_location))) {
            searchFragment.showMyLocationButton();
        } else {
            searchFragment.hideMyLocationButton();
        }
    }

    /**
     * Med is half the screen height in pixels, e.g. 1000 on a 2000 px tall screen.
     */
    public final int getMedSheetHeight() {
        return displayMetrics.heightPixels / 2;
    }

    public void setCurrentViews(ArrayList<View> currentViews) {
        this.currentViews = currentViews;
    }

    public final int getMinSheetHeight() {
        return footerHeight;
    }

    /**
     * Builds the server request: both points converted to WGS84 lng and lat, the login token, a
     * method name and the option flags of the chosen type. Types outside the switch get no method.
     */
    public final Map<String, String> buildRouteParams(MapPos src, MapPos dst, RoutingType type) {
        Map<String, String> map = new HashMap<>();
        Projection projection = MapView.webMercatorProjection;
        map.put("p1[lng]", String.valueOf(projection.toWgs84(src).getX()));
        map.put("p1[lat]", String.valueOf(projection.toWgs84(src).getY()));
        map.put("p2[lng]", String.valueOf(projection.toWgs84(dst).getX()));
        map.put("p2[lat]", String.valueOf(projection.toWgs84(dst).getY()));
        map.put("uuid", AppUtils.getLoginToken(getActivity()));
        map.put("resName", "res");

        switch (type) {
            case ROUTING_TYPE_WALK:
                map.put("method", "getWalkRoute");
                putOptionsInto(R.array.walk_options, R.array.walk_options_texts, R.array.walk_options_defaults, map);
                break;
            case ROUTING_TYPE_BIKE:
                map.put("method", "getBicycleRoute");
                putOptionsInto(R.array.bike_options, R.array.bike_options_texts, R.array.bike_options_defaults, map);
                break;
            case ROUTING_TYPE_CAR:
                map.put("method", "getCarRoute");
                putOptionsInto(R.array.car_options, R.array.car_options_texts, R.array.car_options_defaults, map);
                break;
            case ROUTING_TYPE_TAXI:
                map.put("method", "getTaxiRoute");
                putOptionsInto(R.array.taxi_options, R.array.taxi_options_texts, R.array.taxi_options_defaults, map);
                break;
            case ROUTING_TYPE_BUS:
                map.put("method", "getBusRoute");
                putOptionsInto(R.array.bus_options, R.array.bus_options_texts, R.array.bus_options_defaults, map);
                break;
            case ROUTING_TYPE_HYBRID:
                map.put("method", "getHybridRoute");
                putOptionsInto(R.array.hybrid_options, R.array.hybrid_options_texts, R.array.hybrid_options_defaults, map);
                break;
            default:
                break;
        }
        map.put("module", "NativeV5");
        new StringBuilder().append("getRoutingParam: SAM:").append(map.toString());
        return map;
    }

    /**
     * Makes the given views visible and every other view in allViews GONE, also resetting its
     * alpha and stopping its animations. The given views are kept as currentViews.
     */
    public final synchronized void showViews(View... views) {
        ArrayList<View> viewList = new ArrayList<>(Arrays.asList(views));
        setCurrentViews(viewList);
        for (Iterator iterator = CollectionsKt.subtract(allViews, Collections.unmodifiableSet(CollectionsKt.toHashSet(viewList))).iterator(); iterator.hasNext(); ) {
            View v = (View) iterator.next();
            v.setVisibility(View.GONE);
            v.setAlpha(1.0F);
            v.clearAnimation();
            v.animate().cancel();
        }
        for (View v2 : views) {
            v2.setVisibility(View.VISIBLE);
        }
    }

    public ArrayList<View> getCurrentViews() {
        return currentViews;
    }

    /**
     * Moves to the next route and redraws; busy stays set until the redraw path clears it, so fast
     * taps do not skip routes.
     */
    public final void selectNextRoute() {
        if (!busy) {
            busy = true;
            RouteDetails details = this.routeDetails;
            if (details != null && details.getRouteInstructions() != null && routeDetails.getRouteInstructions().size() > 1) {
                if (selectedRouteIndex < routeDetails.getRouteInstructions().size() - 1) {
                    selectedRouteIndex++;
                    updateRouteUi();
                    drawRoutes(true);
                } else {
                    busy = false;
                }
            }
        }
    }

    /**
     * Mirror of selectNextRoute for the previous route.
     */
    public final void selectPreviousRoute() {
        if (!busy) {
            busy = true;
            RouteDetails details = this.routeDetails;
            if (details != null && details.getRouteInstructions() != null && routeDetails.getRouteInstructions().size() > 1) {
                int index = selectedRouteIndex;
                if (index > 0) {
                    selectedRouteIndex = index - 1;
                    updateRouteUi();
                    drawRoutes(true);
                } else {
                    busy = false;
                }
            }
        }
    }

    /**
     * Max shows the sheet fully expanded; clearing centeredPos lets a step tap centre the same
     * position again.
     */
    public final void onSheetMaxState() {
        updateSheetPosition(100);
        centeredPos = null;
    }

    /**
     * Position 0 is the save-route entry; other ids do nothing.
     */
    public final void onPopupSelected(int position) {
        switch (position) {
            case 0:
                saveLastRoute();
                break;
        }
    }

    @Override
    public void onDestroy() {
        Fragment fragment = searchFragment;
        if (fragment != null && fragment.isAdded()) {
            try {
                // The search fragment was added through the activity's fragment manager, so it is
                // removed there explicitly; commitAllowingStateLoss lets this run after state has
                // been saved.
                getActivity().getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Med shows the expanded look and, when asked, fits the camera to the route again.
     */
    public final void onSheetMedState(boolean withCenter) {
        updateSheetPosition(100);
        if (withCenter) {
            scheduleMapCentering();
        }
    }

    /**
     * Collapses fully: hides the step list and gives the sheet new bottom-aligned wrap-content
     * layout params, then fits the camera and scrolls the list back to the top.
     */
    public final void onSheetMinState() {
        updateSheetPosition(0);
        routingResultLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(params);
        scheduleMapCentering();
        routingResultScroll.fullScroll(ScrollView.FOCUS_UP);
        centeredPos = null;
    }

    /**
     * Drag handler shared by the header and the arrow buttons. Down records the start and disables
     * the controls, move resizes the sheet, and up snaps to a state or treats the touch as a tap
     * before re-enabling everything.
     */
    public final void onBottomSheetTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragged = false;
            touchStartY = event.getY();
            touchStartHeight = getSheetHeight();
            draggingUp = false;
            draggingDown = false;
            routingTypeButton.setClickable(false);
            navigateText.setClickable(false);
            swapButton.setClickable(false);
            settingButton.setClickable(false);
            fromText.setClickable(false);
            toText.setClickable(false);
            routeRightButton.setClickable(false);
            routeLeftButton.setClickable(false);
            tapEnabled = false;
            routingResultLayout.setVisibility(View.VISIBLE);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dragged = true;
            float y = touchStartY - event.getY();
            // The distance from the touch start is added to the current layout height; results
            // under the footer height are clamped to it.
            int h = (int) (bottomLayout.getLayoutParams().height + y);
            if (h < footerHeight) {
                bottomLayout.getLayoutParams().height = footerHeight;
                bottomLayout.requestLayout();
                updateSheetPosition(0);
            } else {
                bottomLayout.getLayoutParams().height = h;
                bottomLayout.requestLayout();
                updateSheetPosition(-1);
            }
            if (y < 0.0F) {
                draggingDown = true;
                draggingUp = false;
            } else if (y > 0.0F) {
                draggingDown = false;
                draggingUp = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A height change within dragThreshold is a tap: the sheet returns to its state's
            // height and the view's click handler runs.
            if (Math.abs(touchStartHeight - getSheetHeight()) > dragThreshold) {
                if (!dragged) {
                    v.performClick();
                } else if (getSheetHeight() < getMinSheetHeight()) {
                    animateSheet(getSheetHeight(), getMinSheetHeight(), SheetState.Min);
                } else if (getSheetHeight() > getMedSheetHeight()) {
                    if (draggingUp) {
                        animateSheet(getSheetHeight(), getMaxSheetHeight(), SheetState.Max);
                    } else if (draggingDown) {
                        animateSheetTo(getSheetHeight(), getMedSheetHeight(), SheetState.Med, true);
                    } else {
                        int middle = (getMaxSheetHeight() + getMedSheetHeight()) / 2;
                        if (getSheetHeight() > middle) {
                            animateSheet(getSheetHeight(), getMaxSheetHeight(), SheetState.Max);
                        } else {
                            animateSheetTo(getSheetHeight(), getMedSheetHeight(), SheetState.Med, true);
                        }
                    }
                } else if (draggingUp) {
                    animateSheet(getSheetHeight(), getMedSheetHeight(), SheetState.Med);
                } else if (draggingDown) {
                    animateSheetTo(getSheetHeight(), getMinSheetHeight(), SheetState.Min, true);
                } else {
                    int middle = (getMedSheetHeight() + getMinSheetHeight()) / 2;
                    if (getSheetHeight() > middle) {
                        animateSheet(getSheetHeight(), getMedSheetHeight(), SheetState.Med);
                    } else {
                        animateSheetTo(getSheetHeight(), getMinSheetHeight(), SheetState.Min, true);
                    }
                }
            } else {
                switch (sheetState) {
                    case Min:
                        bottomLayout.getLayoutParams().height = getMinSheetHeight();
                        bottomLayout.requestLayout();
                        break;
                    case Med:
                        bottomLayout.getLayoutParams().height = getMedSheetHeight();
                        bottomLayout.requestLayout();
                        break;
                    case Max:
                        bottomLayout.getLayoutParams().height = getMaxSheetHeight();
                        bottomLayout.requestLayout();
                        break;
                    default:
                        break;
                }
                v.performClick();
            }
            routingTypeButton.setClickable(true);
            navigateText.setClickable(true);
            swapButton.setClickable(true);
            settingButton.setClickable(true);
            fromText.setClickable(true);
            toText.setClickable(true);
            routeRightButton.setClickable(true);
            routeLeftButton.setClickable(true);
            tapEnabled = true;
        }
    }

    /**
     * Moves to the missing field, or starts routing when both are set: From without a destination
     * switches to To, To without an origin switches to From, and every other case requests a
     * route.
     */
    public final void advanceEndpoint() {
        Endpoint endpoint = this.activeEndpoint;
        Endpoint from = Endpoint.From;
        if (endpoint == from && toText.getTag() == null) {
            setActiveEndpoint(Endpoint.To);
        } else if (activeEndpoint == from && toText.getTag() != null) {
            startRoutingRequest();
        } else if (activeEndpoint == Endpoint.To && fromText.getTag() == null) {
            setActiveEndpoint(from);
        } else {
            startRoutingRequest();
        }
    }

    /**
     * Shows the route arrows only when there are several routes and colours them by the selected
     * index and sheet state. A single route hides them and pads the status icon by 28 dp.
     */
    public final void updateRouteUi() {
        if (routeDetails != null && routeDetails.getRouteInstructions() != null && routeDetails.getRouteInstructions().size() != 0) {
            routeRightButton.setVisibility(View.VISIBLE);
            routeLeftButton.setVisibility(View.VISIBLE);
            statusIcon.setPadding(0, 0, 0, 0);
            if (routeDetails.getRouteInstructions().size() == 1) {
                routeRightButton.setVisibility(View.GONE);
                routeLeftButton.setVisibility(View.GONE);
                statusIcon.setPadding(0, 0, DimenUtils.dpToPx(getContext(), 28.0F), 0);
            } else {
                if (selectedRouteIndex == 0) {
                    if (sheetState == SheetState.Min) {
                        routeRightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        routeLeftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        routeRightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        routeLeftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (selectedRouteIndex == routeDetails.getRouteInstructions().size() - 1) {
                    if (sheetState == SheetState.Min) {
                        routeRightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        routeLeftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        routeRightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        routeLeftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    if (sheetState == SheetState.Min) {
                        routeRightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        routeLeftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        routeRightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        routeLeftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        } else {
            routeRightButton.setVisibility(View.GONE);
            routeLeftButton.setVisibility(View.GONE);
        }
        updateRouteIndexLabel();
    }

    /**
     * Fills the status line with a fixed label for indexes 0 to 9 (empty beyond) when several
     * routes exist, or one fixed label for a single route. For car routes the first section's
     * total distance follows in parentheses.
     */
    public final void updateRouteIndexLabel() {
        String indexStr;
        switch (selectedRouteIndex) {
            case 0:
                indexStr = "\u0627\u0648\u0644";
                break;
            case 1:
                indexStr = "\u062f\u0648\u0645";
                break;
            case 2:
                indexStr = "\u0633\u0648\u0645";
                break;
            case 3:
                indexStr = "\u0686\u0647\u0627\u0631\u0645";
                break;
            case 4:
                indexStr = "\u067e\u0646\u062c\u0645";
                break;
            case 5:
                indexStr = "\u0634\u0634\u0645";
                break;
            case 6:
                indexStr = "\u0647\u0641\u062a\u0645";
                break;
            case 7:
                indexStr = "\u0647\u0634\u062a\u0645";
                break;
            case 8:
                indexStr = "\u0646\u0647\u0645";
                break;
            case 9:
                indexStr = "\u062f\u0647\u0645";
                break;
            default:
                indexStr = "";
                break;
        }
        if (routeDetails.getRouteInstructions().size() > 1) {
            statusText.setText("\u0645\u0633\u06cc\u0631 " + indexStr);
        } else {
            statusText.setText("\u0645\u0633\u06cc\u0631 \u067e\u06cc\u0634\u0646\u0647\u0627\u062f\u06cc");
        }
        distanceText.setText("");
        distanceText.setVisibility(View.GONE);
        if (routeDetails.getRoutingType() == RouteDetails.TravelMode.Car) {
            String distance = ((CarInstruction) routeDetails.getRouteInstructions().get(selectedRouteIndex).get(0)).getTotalDistance();
            if (StringUtils.isNotEmpty(distance)) {
                distanceText.setText("(" + distance + ")");
                distanceText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays the collapse animations from the first row down: text at i * 40 ms and icon at (i + 1)
     * * 50 ms. Callers wait the child count plus 300 ms before changing mode.
     */
    public final void collapseRoutingTypes() {
        int count = routingTypeLayout.getChildCount();
        int i = 0;
        while (i < count) {
            View child = routingTypeLayout.getChildAt(i);
            TextView tv = (TextView) child.findViewById(R.id.tv);
            ImageView iv = (ImageView) child.findViewById(R.id.iv);
            new ViewAnimation(getContext(), tv, R.anim.collapse_left, 100L, i * 40).playAnimation();
            new ViewAnimation(getContext(), iv, R.anim.collapse_bottom, 50L, (i + 1) * 50).playAnimation();
            i++;
        }
    }

    /**
     * Fits the camera to the route 500 ms later; an empty route source, with infinite extent, only
     * clears busy.
     */
    public final void scheduleMapCentering() {
        if (Double.isInfinite(routeSource.getDataExtent().getMin().getX())) {
            busy = false;
            return;
        }
        new Handler().postDelayed(() -> fitRouteBounds(), 500L);
    }

    /**
     * Refreshes the stored position of any field labelled as the current location before a request
     * reads the tags.
     */
    public final void refreshMyLocationTags() {
        if (fromText.getText().equals(getString(R.string.your_location))) {
            fillCurrentLocation(fromText);
        }
        if (toText.getText().equals(getString(R.string.your_location))) {
            fillCurrentLocation(toText);
        }
    }

    /**
     * Registers the views showViews may hide; a view left out here stays visible across mode
     * changes.
     */
    public final void initAllViews() {
        (allViews = new ArrayList<>()).add(searchFrame);
        allViews.add(bottomLayout);
        allViews.add(routingTypeLayout);
        allViews.add(touchCatcher);
        allViews.add(headerLayout);
        allViews.add(reRoutingLayout);
        allViews.add(navigateText);
        allViews.add(warningView);
        allViews.add(backgroundView);
    }

    /**
     * Default panel: search frame, sheet and background. Entry animations play only for parts that
     * are not yet on screen.
     */
    public final void showDefaultState() {
        if (!bottomLayout.isShown()) {
            new ViewAnimation(getContext(), bottomLayout, R.anim.down_to_100, 300L, 0).playAnimation();
        }
        if (!routingTypeButton.isShown()) {
            new ViewAnimation(getContext(), routingTypeButton, R.anim.routing_main_items, 350L, 300).playAnimation();
        }
        showViews(searchFrame, bottomLayout, backgroundView);
    }

    public final void onRouteSet(RouteDetails details) {
    }
}
