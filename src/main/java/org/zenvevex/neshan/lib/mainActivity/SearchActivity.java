/*
 * Adds searching and place display on top of LayerActivity. Typed text or a map point starts a new
 * SearchTask that shares one callback and one lazily built SearchHelper. A tapped view's tag is
 * unwrapped until it yields a PlaceItem; the bottom panel is shown and showPlace either zooms by
 * place type, draws a bus or metro line, or marks the place, then fills the panel text. onPostInit
 * must run first: it registers the place overlay under "kish", finds the panel and installs the
 * tap listener that later steps rely on.
 */
package org.zenvevex.neshan.lib.mainActivity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.ClusterTag;
import unnamed.DrawableIds;
import unnamed.DrawableResolver;
import unnamed.EditorActionListenerImpl;
import unnamed.FocusChangeListenerImpl;
import unnamed.GeoPoint;
import unnamed.ImageUtils;
import unnamed.LineTag;
import unnamed.MapInitializer;
import unnamed.MapManager;
import unnamed.MapTapListenerImpl;
import unnamed.MapUpdateListener;
import unnamed.MapUpdateListenerImpl;
import unnamed.BusLine;
import unnamed.PlaceItem;
import unnamed.PlaceOverlay;
import unnamed.RouteOverlay;
import unnamed.SearchCallback;
import unnamed.SearchCallbackImpl;
import unnamed.SearchHelper;
import unnamed.SearchTask;
import unnamed.StationOverlay;
import unnamed.StringIds;
import unnamed.TapListener;
import unnamed.ViewIds;

public abstract class SearchActivity extends LayerActivity {
    /**
     * Passed to MapInitializer at start-up, given to MapManager.a().a when a place is shown and to
     * MapManager.a().b in detachListeners.
     */
    protected final MapUpdateListener mapListener3 = new MapUpdateListenerImpl(this);
    private final SearchCallback searchCallback = new SearchCallbackImpl(this);
    /**
     * Built on the first search only, then reused by every later SearchTask.
     */
    private SearchHelper searchHelper = null;
    /**
     * Null until onPostInit looks it up; the panel methods do nothing while it is null.
     */
    private RelativeLayout bottomPanel;
    private ImageView bottomIcon;
    private TextView bottomTitle, bottomDesc;
    private PlaceOverlay placeOverlay;
    private TapListener tapListener=new MapTapListenerImpl(this);

    /**
     * Search by location alone: the query is null and the personal flag is true.
     */
    public void showSearchItem(GeoPoint point) {
        search(null,point,true);
    }

    /**
     * Each call makes a fresh SearchTask; only the helper and callback are shared between calls.
     */
    public void search(String query, GeoPoint location, boolean isPersonal) {
        if(searchHelper == null)
            searchHelper = createSearchHelper();
        SearchTask st = new SearchTask(
                this,
                isPersonal,
                searchCallback,
                searchHelper
        );
        st.a(query, location);
    }

    /**
     * Hook so subclasses can supply their own helper; called at most once per activity.
     */
    protected SearchHelper createSearchHelper() {
        return new SearchHelper();
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        MapInitializer.a(this, overlayManager, mapView, mapListener3);
        setupSearchBar();

        // Registered as "kish", the name that showPlace and detachListeners check before calling
        // placeOverlay.a().
        placeOverlay=new PlaceOverlay((NeshanActivity) SearchActivity.this,mapView);
        overlayManager.a(placeOverlay,"kish",false);
        bottomPanel=(RelativeLayout)findViewById(ViewIds.hidden_panel);
        mapView.setOnTapListener(tapListener);
    }

    private void setupSearchBar() {
        EditText searchBar = (EditText)findViewById(ViewIds.search_bar_editText);
        searchBar.setOnEditorActionListener(new EditorActionListenerImpl(this));
        searchBar.setOnFocusChangeListener(new FocusChangeListenerImpl(this));
    }

    public void submitSearch() {
        final EditText editText = (EditText)findViewById(ViewIds.search_bar_editText);
        String searchText = editText.getText().toString();
        // Needs at least two characters: "a" only shows the toast, while "ab" runs search("ab",
        // null, false).
        if (searchText.length() < 2) {
            Toast.makeText(this, getString(StringIds.Search_entreText), Toast.LENGTH_SHORT).show();
        } else search(searchText,null,false);
    }

    /**
     * A ClusterTag or LineTag is replaced on the view by what its a() returns, and the method
     * recurses on the same view until a PlaceItem is reached. Each pass shows the panel again, and
     * a tag of any other type, or null, only shows the panel. Exceptions from showPlace are
     * printed and dropped.
     */
    public void handleTag(View view, boolean shouldZoom)
    {
        final Object tag = view.getTag();

        //showing hidden panel
        showBottomPanel();

        if (tag instanceof PlaceItem) {
            try{
                showPlace((PlaceItem) tag,shouldZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (tag instanceof ClusterTag) {
            view.setTag(((ClusterTag) view.getTag()).a());
            handleTag(view, shouldZoom);
        } else if (tag instanceof LineTag) {
            view.setTag(((LineTag) view.getTag()).a());
            handleTag(view, shouldZoom);
        }
    }

    private void showBottomPanel()
    {
        if(bottomPanel!=null){
            bottomPanel.setVisibility(View.VISIBLE);
            // Slides up from 100 px below its place over one second; setFillAfter keeps the end
            // position. The three panel views are looked up again on each call.
            TranslateAnimation y= new TranslateAnimation(0,0,+100,0);
            y.setDuration(1000);
            y.setFillAfter(true);
            bottomPanel.startAnimation(y);
            bottomIcon=(ImageView)findViewById(ViewIds.bottom_sliding_bar_icon);
            bottomTitle=(TextView)findViewById(ViewIds.bottom_sliding_bar_Title);
            bottomDesc=(TextView)findViewById(ViewIds.bottom_sliding_bar_Desc);
        }
    }

    @Override
    public void hideHiddenPanel(){
        if(bottomPanel!=null) {
            // Only a visible panel is animated 200 px downward; it is set to GONE in the same
            // call.
            if (bottomPanel.getVisibility() == View.VISIBLE) {
                TranslateAnimation y = new TranslateAnimation(0, 0, 0, +200);
                y.setDuration(1000);
                y.setFillAfter(true);
                bottomPanel.startAnimation(y);
                bottomPanel.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("NewApi")
    protected void showPlace(PlaceItem place, boolean shouldZoom)
    {
        if(overlayManager.a("busline") && overlayManager.a("lineStation"))
        {
            overlayManager.a("busline", true);
            overlayManager.a("lineStation", true);
            setBottomIcon(getResources().getDrawable(DrawableResolver.a("bus_line")));

        }
        if(overlayManager.a("kish"))
            placeOverlay.a();
        boolean zoomApplied=applyZoomForType(place);
        if(zoomApplied)
            mapView.invalidate();

        else if(place.f().equals("bus_line")||place.f().equals("metro_line"))
        {
            // The bus_line and metro_line types must come with a BusLine instance, or this cast
            // throws and handleTag drops the exception.
            showBusLine((BusLine)place);
            MapManager.a().a(mapListener3);
        }
        else{
            setBottomIcon(getResources().getDrawable(DrawableResolver.a(place.f())));
            placeOverlay.a(place.e(),place.f());
            this.mapView.invalidate();

            // With shouldZoom true only the centre moves and the current zoom is kept; with false
            // the map centres at zoom 18.
            if(shouldZoom)
                this.mapView.setCenter(place.a());
            else
                this.mapView.setZoomCentre(
                        place.a(),
                        (byte)18
                );


            MapManager.a().a(mapListener3);
        }
        this.bottomTitle.setText(place.b());
        this.bottomDesc.setText(place.c());
    }

    private void setBottomIcon(Drawable icon) {
        if(bottomIcon != null)
            ImageUtils.a(bottomIcon, icon);
    }

    protected void showBusLine(BusLine mBusLine) {
        // Both paints are orange strokes. The path copies the circle paint and then sets its own
        // alpha of 150 and width 5; the circle paint keeps alpha 55.
        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.rgb(255, 138, 0));
        circlePaint.setAlpha(55);

        Paint pathPaint = new Paint(circlePaint);
        pathPaint.setColor(Color.rgb(255, 138, 0));
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setAlpha(150);
        pathPaint.setStrokeWidth(5);

        RouteOverlay routeOverlay = new RouteOverlay(mBusLine.i(), pathPaint, circlePaint);
        // "busline" and "lineStation" are the names that showPlace and detachListeners test.
        overlayManager.a(
                routeOverlay,
                "busline",
                false
        );

        StationOverlay mStationOverlay = new StationOverlay(
                this,
                mBusLine,
                getResources().getDrawable(DrawableIds.userstations_buspoint)
        );
        overlayManager.a(
                mStationOverlay,
                "lineStation",
                false
        );
    }

    @SuppressLint("NewApi")
    protected boolean applyZoomForType(PlaceItem place) {
        boolean zoomApplied = true;

        if(place.f().equals("street"))
            mapView.setZoomCentre(place.a(), (byte)17);
        else if(place.f().equals("highway")) {
            setBottomIcon(getResources().getDrawable(DrawableResolver.a("street")));
            mapView.setZoomCentre(place.a(), (byte)15);
        }
        else if(place.f().equals("alley")) {
            setBottomIcon(getResources().getDrawable(DrawableResolver.a("street")));
            mapView.setZoomCentre(place.a(), (byte)19);
        }
        else if(place.f().equals("square")) {
            setBottomIcon(getResources().getDrawable(DrawableResolver.a("street")));
            mapView.setZoomCentre(place.a(), (byte)16);
        }
        else if(place.f().equals("mahalat")) {
            setBottomIcon(getResources().getDrawable(DrawableResolver.a("mahalat")));
            mapView.setZoomCentre(place.a(), (byte)15);
        }
        else
            zoomApplied = false;

        return zoomApplied;
    }

    /**
     * Runs the same overlay steps as the start of showPlace, then hands mapListener3 to
     * MapManager.a().b. It returns true on every path.
     */
    public boolean detachListeners()
    {
        if(overlayManager.a("busline") && overlayManager.a("lineStation"))
        {
            overlayManager.a("busline", true);
            overlayManager.a("lineStation", true);

        }
        if(overlayManager.a("kish"))
            placeOverlay.a();
        MapManager.a().b(mapListener3);
        return true;
    }
}
