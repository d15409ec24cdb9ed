/*
 * The top abstract map activity keeps the current RouteInfo, a click listener and a long-press
 * listener, and exposes them through static accessors so helper listener classes can reach them.
 * Before the inherited pre-init it registers the app fonts. After post-init it attaches the
 * long-press listener to the map view and configures a highlight. On configuration changes it
 * toggles the status bar.
 */
package org.zenvevex.neshan.lib.mainActivity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import unnamed.FontManager;
import unnamed.Highlight;
import unnamed.LongPressListener;
import unnamed.ScreenHelper;
import unnamed.RouteInfo;
import unnamed.ActivityClickListener;
import unnamed.ActivityLongPressListener;

public abstract class NeshanActivity extends SearchActivity {
    private RouteInfo routeInfo;
    private final View.OnClickListener clickListener = new ActivityClickListener(this);

    private final LongPressListener longPressListener = new ActivityLongPressListener(this);

    public static RouteInfo getRouteInfo(NeshanActivity target) {
        return target.routeInfo;
    }

    public static RouteInfo setRouteInfo(NeshanActivity target, RouteInfo value) {
        target.routeInfo = value;
        return value;
    }

    public static View.OnClickListener getClickListener(NeshanActivity target) {
        return target.clickListener;
    }

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        // Fonts are registered before super.onPreInit, so they exist before any later init step
        // and before initUi.
        showBottomPanel();
        super.onPreInit(savedInstanceState);
    }

    protected void showBottomPanel(){
        final Typeface iransansz = Typeface.createFromAsset(getAssets(), "iransansz-webfont.ttf");
        // Both typefaces come from assets and are registered under "iransansz" and "yekan";
        // "iransansz" then becomes the default.
        FontManager.registerFont("iransansz", iransansz);

        final Typeface yekan = Typeface.createFromAsset(getAssets(), "BYekan.ttf");
        FontManager.registerFont("yekan", yekan);

        FontManager.setDefaultFont("iransansz");
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);
        mapView.setOnLongPressListener(longPressListener);

        Highlight highlight = new Highlight(this);
        highlight.setVisible(true);
        highlight.setColor(Color.parseColor("#436374"));
        highlight.setAlpha(0.4f);
        highlight.setEnabled(false);
        highlight.setStrokeWidth(0.5f);
    }

    public void sendDeviceInfo() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape hides the status bar, while portrait or any other orientation shows it, before
        // the inherited handling runs.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ScreenHelper.setStatusBarVisible(this, false);
        } else {
            ScreenHelper.setStatusBarVisible(this, true);
        }
        super.onConfigurationChanged(newConfig);
    }
}
