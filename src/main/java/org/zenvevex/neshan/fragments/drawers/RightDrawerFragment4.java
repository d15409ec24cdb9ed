/*
 * Builds and drives a drawer menu of map layer switches. A background task sorts the application's
 * menu items by position, filters them, and hands each one to the UI thread, where addMenuItem
 * builds separator, expandable-group or switch rows. Each switch row carries its RightMenuItem as
 * its view tag and is collected in menuViews, which every later state change walks. A tap reads
 * the saved on/off state, and ItemToggleTask asks RightMenuHandler to apply the change off the UI
 * thread, then restyles the row and, when asked, stores the new state. Once the menu is loaded, a
 * second task counts qualifying layers in the database and shows that count as a link to
 * LayersActivity.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import args.FragmentArgs;

import app.ui.base.BaseFragment;

import app.bottomsheet.GraveSearchFragment;
import app.bottomsheet.NearbyFragment;

import app.data.LayerStyles;

import database.DatabaseHelper;

import app.map.geo.Screen;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.layers.MapLayerManager;

import org.h2gis.utilities.SFSUtilities;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.model.core.RightMenuItemType;

import app.util.AppUtils;
import app.util.RightMenuHandler;

import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.MapLayers;
import app.util2.Preferences;
import app.util2.StringUtils;

/**
 * Right-hand drawer menu. Rows come from the application's menu items and are built off the UI
 * thread. Each row's on/off state is kept in Preferences under Screen.RightMenu5, keyed by
 * StringUtils.toPrefKey of the item name.
 */
public class RightDrawerFragment4 extends BaseFragment {

    /**
     * Tinted in initListeners; a tap switches off every non-sticky row whose stored state is on.
     */
    public ImageButton clearMapButton;
    public TextView titleView;
    public View otherLayerView;
    public TextView layerCountView;
    /**
     * Holds only rows for switchable items, with separators and expander headers left out, so
     * every entry's tag is a RightMenuItem; styling, deselecting and clear-all all walk this list.
     */
    public List<View> menuViews;
    public LinearLayout menuLayout;
    /**
     * Saturation 0 turns an ImageView icon grey for an inactive row; fullColorMatrix, with
     * saturation 1, gives the icon back its normal colours when the row turns on.
     */
    public ColorMatrix grayscaleMatrix;
    public ColorMatrix fullColorMatrix;
    /**
     * Applies an item's on/off change to the map through handleItem and answers isDisplayed; built
     * in createView from the hosting activity.
     */
    public RightMenuHandler menuItemStore;
    /**
     * Static, so the flag is shared by every instance of this fragment rather than held per
     * drawer.
     */
    public static boolean titleClicked;

    @Override
    public View createView(LayoutInflater inflater) {

        // Every field below is set here because initData, initViews and initListeners read them
        // and would fail on null otherwise.
        View view = inflater.inflate(R.layout.right_drawer_fragment_2, null);
        ((MainActivity2) getActivity()).setRightDrawerFragment(this);
        clearMapButton = (ImageButton) view.findViewById(R.id.ibClearMap);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        otherLayerView = (View) view.findViewById(R.id.vOtherLayer);
        layerCountView = (TextView) view.findViewById(R.id.tvLayerCount);
        menuLayout = (LinearLayout) view.findViewById(R.id.llMenu);
        menuItemStore = new RightMenuHandler((MainActivity2) getActivity());
        menuViews = new ArrayList<>();
        grayscaleMatrix = new ColorMatrix();
        grayscaleMatrix.setSaturation(0);
        fullColorMatrix = new ColorMatrix();
        fullColorMatrix.setSaturation(1);
        return view;
    }

    @Override
    public void initData() {

        clearMapButton.setOnClickListener(this::disableAllLayers);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                titleClicked = true;
            }
        });
        otherLayerView.setOnClickListener(this::openLayersScreen);
    }

    @Override
    public void initViews() {
        // The thread-pool executor lets this run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new MenuLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void initListeners() {
        // mutate() gives this button its own copy of the drawable state, so the theme tint does
        // not spread to other views sharing the same background resource.
        clearMapButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Counts layers for the badge off the UI thread; it is started only from
     * MenuLoadTask.onPostExecute, so the badge appears after the menu rows.
     */
    public class LayerCountTask extends AsyncTask<Void, Void, Integer> {

        @Override
        public Integer doInBackground(Void... params) {
            int total = 0;

            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                Statement statement = connection.createStatement();
                // Counts layers whose category link has no start date or a past one and no end
                // date or a future one, whose category has is_main 0, whose flag is -1 and id
                // below 1000, and that own at least one point with is_trap 0.
                ResultSet rs = statement.executeQuery("SELECT COUNT(*) as c FROM layers " +
                        "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                        "     JOIN category ON (category.id = cl.category_id)" +
                        " WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) AND (NOW() < cl.end_date OR cl.end_date IS NULL)" +
                        " AND category.is_main = 0 AND layers.flag = -1 AND layers.id < 1000 AND (EXISTS (SELECT id FROM points WHERE layer_id = layers.id and is_trap = 0))");
                if (rs.next()) {
                    total = rs.getInt("c");
                }
            } catch (Exception e) {
                // A failure leaves total at 0, so the badge then shows 0 rather than staying
                // hidden.
                e.printStackTrace();
            }

            return total;
        }

        @Override
        public void onPostExecute(Integer total) {
            // The fragment may have been detached while the query ran; this check keeps the view
            // writes from running then.
            if (isFragmentReady()) {
                // The number is followed by a fixed suffix, so a count of 12 shows as 12 plus that
                // suffix.
                layerCountView.setText(String.format("%s \u0644\u0627\u06cc\u0647", String.valueOf(total)));
                layerCountView.setVisibility(View.VISIBLE);
                layerCountView.setOnClickListener(this::openLayers);
            }
        }

        private void openLayers(View v) {
            startActivity(new Intent(getActivity(), LayersActivity.class));
        }
    }


    /**
     * Progress values are pairs of item and target layout, so each row is built on the UI thread
     * as soon as its item passes the filter.
     */
    public class MenuLoadTask extends AsyncTask<Void, Object, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Used by the sort below, this puts higher positions after lower ones, so positions 3, 1,
         * 2 come out as 1, 2, 3.
         */
        public int compareByPosition(RightMenuItem right, RightMenuItem left) {
            return right.position > left.position ? 1 : -1;
        }

        @Override
        public Void doInBackground(Void... params) {

            MapLayers.selectLayerByName(getActivity(), ((MainActivity2) getActivity()).getMapView(), null);
            ((MainActivity2) getActivity()).getMapFragment().refreshUserLayer();
            List<RightMenuItem> items = ((NeshanApplication) getActivity().getApplication()).getMenuItems();
            // Sorting first makes rows arrive, and get appended, in position order.
            Collections.sort(items, (left, right) -> compareByPosition(left, right));
            for (RightMenuItem item : items) {
                // undated items need a supported SDK; dated items are shown until they expire
                if ((isFragmentReady()
                        && (item.minSdk == 0 || Build.VERSION.SDK_INT >= item.minSdk) && !StringUtils.isNotEmpty(item.date)) ||
                        !isExpired(item.date)) {
                    // The layout travels with the item because onProgressUpdate receives nothing
                    // but the progress values.
                    publishProgress(item, menuLayout);
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Object... values) {
            // Runs on the UI thread, where views may be created and added.
            addMenuItem((RightMenuItem) values[0], (LinearLayout) values[1]);
        }

        @Override
        public void onPostExecute(Void result) {
            // Chaining here means the count is queried only after every row has been published.
            new LayerCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Recursive: an expander adds its children to its own hidden child layout through this same
     * method, so nested groups nest their layouts. It returns early once the fragment has no
     * activity or context, since every branch needs them for resources.
     */
    public final void addMenuItem(RightMenuItem item, LinearLayout menuLayout) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        if (item.type == RightMenuItemType.separator) {

            // The separator is a full-width, 1dp-tall coloured button, with an 8dp left and a 24dp
            // right margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getActivity(), 1));
            params.setMargins(DimenUtils.dpToPx(getActivity(), 8), 0, DimenUtils.dpToPx(getActivity(), 24), 0);
            ImageButton imgIser = new ImageButton(getActivity());
            imgIser.setBackgroundColor(getResources().getColor(R.color.separator));
            menuLayout.addView(imgIser, params);

        } else if (item.type == RightMenuItemType.expander) {
            // Expander header; its tag is later set to the child layout, which toggleExpander
            // reads back to show or hide the children.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.right_drawer_row_2, null);
            TextView tv = ((TextView) v.findViewById(R.id.tvTitle));
            final View vTitle = ((View) v.findViewById(R.id.tvTitle));
            tv.setTypeface(FontManager.getInstance(getActivity()).getLightTypeface());
            tv.setText(item.name);
            int resId = getResources().getIdentifier(item.icon, "drawable", getActivity().getPackageName());
            // Compound drawables are (left, top, right, bottom), so index 0 below is the down
            // arrow marking the collapsed state and index 2 is the item icon.
            tv.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, getActivity().getResources().getDrawable(resId), null);
            tv.getCompoundDrawables()[0].mutate().setColorFilter(getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            tv.getCompoundDrawables()[2].mutate().setColorFilter(getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            tv.setTextColor(getResources().getColor(R.color.theme_color));
            menuLayout.addView(v);
            final LinearLayout childLayout = new LinearLayout(getActivity());
            childLayout.setOrientation(LinearLayout.VERTICAL);
            childLayout.setPadding(0, 0, DimenUtils.dpToPx(getActivity(), 12), 0);
            childLayout.setVisibility(View.GONE);
            // Starts gone and zero high; toggleExpander reveals it with DimenUtils.expand.
            menuLayout.addView(childLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            // Switchable children still join menuViews, so clear-all and state restoring reach
            // them even while their group is collapsed.
            for (RightMenuItem child : item.child) {
                addMenuItem(child, childLayout);
            }
            v.setTag(childLayout);
            v.setOnClickListener((view) -> toggleExpander(item, view));
        } else {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.right_drawer_row_2, null);
            ImageView iv = ((ImageView) v.findViewById(R.id.ivIcon));
            TextView tv = ((TextView) v.findViewById(R.id.tvTitle));
            tv.setTypeface(FontManager.getInstance(getActivity()).getLightTypeface());
            tv.setText(item.name);

            if (StringUtils.isNotEmpty(item.icon)) {
                // Any icon containing "http", in any case, is treated as a URL and fetched on its
                // own thread; non-action rows start grey and take full colour when they turn on.
                if (item.icon.toLowerCase().contains("http")) {
                    if (item.type != RightMenuItemType.action) {
                        iv.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
                    }
                    // Network reads are not allowed on the Android main thread, hence the separate
                    // thread.
                    new Thread(() -> loadRemoteIcon(item, iv, tv)).start();
                } else if (!item.icon.equals("assets")) {
                    // Any other value except "assets" names a drawable resource in this package,
                    // shown as the end compound drawable, in theme colour for action rows and grey
                    // otherwise.
                    int resId = getResources().getIdentifier(item.icon, "drawable", getActivity().getPackageName());
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(resId), null);

                    if (item.type == RightMenuItemType.action) {
                        tv.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        tv.setTextColor(getResources().getColor(R.color.theme_color));
                    } else {
                        tv.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (item.icon.equals("assets") && StringUtils.isNotEmpty(item.tag)) {
                    iv.setImageDrawable(LayerStyles.loadIcon(getActivity(), item.tag));
                    if (item.type != RightMenuItemType.action) {
                        iv.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
                    }
                    // Leaves room for the ImageView icon, with the same 16dp and 72dp paddings
                    // that remote icons get.
                    tv.setPadding(DimenUtils.dpToPx(getActivity(), 16), 0, DimenUtils.dpToPx(getActivity(), 72), 0);
                }
            }
            // The tag links the row to its item for the click handler and for every method that
            // walks menuViews.
            v.setTag(item);
            v.setOnClickListener((view) -> onMenuItemClicked(view));
            menuLayout.addView(v);
            menuViews.add(v);

            // A row starts on if its stored state, defaulting to item.active, is true, or if it is
            // sticky. save is false so restoring never writes preferences: an active item with no
            // stored value turns on yet stays unstored until tapped.
            if (Preferences.getInstance(getActivity()).getBoolean(Screen.RightMenu5, StringUtils.toPrefKey(item.name), item.active) || item.sticky) {
                runItemToggle(v, item, true, false);

            }
        }


    }

    /**
     * state is the target on/off value; save decides whether the new value is stored.
     */
    public final void runItemToggle(View view, RightMenuItem item, boolean state, boolean save) {
        new ItemToggleTask(view, item, state, save).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each instance switches one row: the handler call runs on a pool thread, and the restyling
     * and base-map refresh run on the UI thread.
     */
    public class ItemToggleTask extends AsyncTask<Void, Void, Void> {
        public View view;
        public RightMenuItem item;
        public boolean enabled;
        public boolean save;

        public ItemToggleTask(View v, RightMenuItem item, boolean state, boolean save) {
            this.view = v;
            this.item = item;
            this.enabled = state;
            this.save = save;
        }

        @Override
        public Void doInBackground(Void... params) {

            // Only when handleItem returns true are the row restyled and the state stored, so a
            // refused change leaves both the view and the preference as they were.
            if (menuItemStore.handleItem(item, enabled, save)) {
                publishProgress();
                // For ignoreSave items this task styles the row but never writes their state.
                if (save && !item.ignoreSave) {
                    Preferences.getInstance(getActivity()).putBoolean(Screen.RightMenu5, StringUtils.toPrefKey(item.name), enabled);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {

            // Base-map switches refresh the user layer only after handleItem has finished in the
            // background.
            if (isFragmentReady() && item.type == RightMenuItemType.baseMap) {
                ((MainActivity2) getActivity()).getMapFragment().refreshUserLayer();
            }

        }

        @Override
        public void onProgressUpdate(Void... values) {
            if (isFragmentReady()) {
                applyItemState(view, item, enabled);
            }
        }
    }

    /**
     * openFragment items have no on/off look, so their rows are left untouched.
     */
    public final void applyItemState(View view, RightMenuItem item, boolean state) {
        if (item.selectType != null && item.selectType.equals("openFragment")) {
            return;
        }
        TextView tv = ((TextView) view.findViewById(R.id.tvTitle));
        ImageView iv = ((ImageView) view.findViewById(R.id.ivIcon));
        if (state) {
            tv.setTextColor(getResources().getColor(R.color.theme_color));
            // Remote and asset icons sit in the ImageView and are recoloured by colour matrix;
            // resource icons are the end compound drawable and get a tint instead.
            if (item.icon != null && (item.icon.toLowerCase().contains("http") || (item.icon.equals("assets") && StringUtils.isNotEmpty(item.tag)))) {
                iv.setColorFilter(new ColorMatrixColorFilter(fullColorMatrix));
            } else {
                if (!"assets".equals(item.icon) && tv.getCompoundDrawables()[2] != null) {
                    tv.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                }
            }
            // Base maps behave as one choice: turning one on greys every other base-map row and
            // stores it as off, so with three base maps, choosing the second stores the first and
            // third as false. Their handler state is not called here.
            if (item.type == RightMenuItemType.baseMap) {
                for (View v : menuViews) {
                    if (v.getTag() != null && v.getTag() instanceof RightMenuItem && ((RightMenuItem) v.getTag()).type == RightMenuItemType.baseMap
                            && !v.getTag().equals(item)) {
                        TextView tvOther = ((TextView) v.findViewById(R.id.tvTitle));
                        tvOther.setTextColor(getResources().getColor(R.color.dark_gray));
                        if (tvOther.getCompoundDrawables()[2] != null) {
                            tvOther.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                        }
                        Preferences.getInstance(getActivity()).putBoolean(Screen.RightMenu5, StringUtils.toPrefKey(((RightMenuItem) v.getTag()).name), false);
                    }
                }
            }

        } else {
            tv.setTextColor(getResources().getColor(R.color.dark_gray));
            if (item.icon != null && (item.icon.toLowerCase().contains("http") || (item.icon.equals("assets") && StringUtils.isNotEmpty(item.tag)))) {
                iv.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
            } else {
                if (!"assets".equals(item.icon) && tv.getCompoundDrawables()[2] != null) {
                    tv.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Runs on a background thread; on IOException the ImageView keeps no image and the title keeps
     * its inflated padding.
     */
    private void loadRemoteIcon(RightMenuItem item, ImageView iv, TextView tv) {
        try {
            Drawable drawable = DimenUtils.loadDrawableFromUrl(item.icon);
            int paddingStart = DimenUtils.dpToPx(getActivity(), 16);
            int paddingEnd = DimenUtils.dpToPx(getActivity(), 72);
            // views may only be changed on the UI thread
            iv.post(() -> {
                iv.setImageDrawable(drawable);
                tv.setPadding(paddingStart, 0, paddingEnd, 0);
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parsed time is midnight at the start of that day in the device's time zone, so an item
     * counts as expired from the first moment of its date, not from its end. Any parse failure, a
     * missing date included, also counts as expired.
     */
    public final boolean isExpired(String date) {
        try {
            Calendar endDate = Calendar.getInstance();
            endDate.setTime(new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH).parse(date));
            if (System.currentTimeMillis() > endDate.getTimeInMillis()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    private void onMenuItemClicked(View view) {
        RightMenuItem item = (RightMenuItem) view.getTag();
        if (item.selectType != null && item.selectType.equals("openFragment")) {
            // Only these two keys open a fragment; any other openFragment item falls through and
            // switches like an ordinary row.
            if (item.key.equals("gravesSearch")) {
                ((MainActivity2) getActivity()).showFragment(new GraveSearchFragment(), FragmentArgs.forGraveSearch(), "search");
                return;
            }else if(item.key.equals("nearbyBus")) {
                ((MainActivity2) getActivity()).showFragment(new NearbyFragment(), FragmentArgs.nearbyArgs(((MainActivity2)getActivity()).getMapView().getFocusPos(), null, true), "nearBy");
                return;
            }
        }


        boolean isPingOnline = AppUtils.isPingOnline(getActivity());
        // The current state comes from preferences, with item.active as default, not from the
        // row's colours.
        boolean state = Preferences.getInstance(getActivity()).getBoolean(Screen.RightMenu5, StringUtils.toPrefKey(item.name), item.active);
        // Sticky rows ignore taps; addMenuItem already forced them on.
        if (item.sticky) {
            return;
        }
        if (!state) {
            // Connectivity is checked only when turning on, so an online item can always be
            // switched off.
            if (item.online && !isPingOnline) {
                Toast.makeText(getActivity(), R.string.server_access_error, Toast.LENGTH_LONG).show();
            } else {
                runItemToggle(view, item, true, true);
            }
        } else {
            runItemToggle(view, item, false, true);
        }


    }

    /**
     * isShown is false while the child layout is gone, so a tap on a collapsed group expands it.
     * Both compound drawables are set again because setCompoundDrawablesWithIntrinsicBounds
     * replaces them, and each needs its tint reapplied.
     */
    private void toggleExpander(RightMenuItem rightMenuItem, View view) {
        int resId = getActivity().getResources().getIdentifier(rightMenuItem.icon, "drawable", getActivity().getPackageName());
        final TextView tv = ((TextView) view.findViewById(R.id.tvTitle));
        final View vChild = (View) view.getTag();
        if (!vChild.isShown()) {
            DimenUtils.expand(vChild, 300);
            tv.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null, getActivity().getResources().getDrawable(resId), null);
            tv.getCompoundDrawables()[0].mutate().setColorFilter(getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            tv.getCompoundDrawables()[2].mutate().setColorFilter(getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            DimenUtils.collapse(vChild, 300);
            tv.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, getActivity().getResources().getDrawable(resId), null);
            tv.getCompoundDrawables()[0].mutate().setColorFilter(getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            tv.getCompoundDrawables()[2].mutate().setColorFilter(getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        }
    }

    /**
     * Changes only the text colour and end drawable of rows whose item equals the given one,
     * matched with RightMenuItem.equals; the ImageView filter and the handler's map state stay as
     * they are.
     */
    public void deselectItem(RightMenuItem item, boolean save) {
        for (View v : menuViews) {
            if (v.getTag() != null && v.getTag() instanceof RightMenuItem) {
                RightMenuItem record = (RightMenuItem) v.getTag();
                if (record.equals(item)) {
                    TextView tv = ((TextView) v.findViewById(R.id.tvTitle));
                    tv.setTextColor(getResources().getColor(R.color.dark_gray));
                    if (tv.getCompoundDrawables()[2] != null) {
                        tv.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    }
                    if (save) {
                        Preferences.getInstance(getActivity()).putBoolean(Screen.RightMenu5, StringUtils.toPrefKey(record.name), false);
                    }
                }
            }
        }
    }

    /**
     * Marks the row for a layer as off when its saved state says on but the handler no longer
     * displays it. The lookup key here is item.name, as in the other methods.
     */
    public void restoreActiveItems(int layerId) {
        for (View v : menuViews) {
            RightMenuItem item = (RightMenuItem) v.getTag();
            if (item.id == layerId &&
                    Preferences.getInstance(getActivity()).getBoolean(Screen.RightMenu5, StringUtils.toPrefKey(item.name), item.active) &&
                    !menuItemStore.isDisplayed(item)) {
                // save is true so the stored state again matches what the handler reports.
                deselectItem(item, true);

            }
        }
    }

    /**
     * Each row still stored as on gets its own ItemToggleTask with save true; these run at once on
     * the pool, so the toast can show before they finish.
     */
    private void disableAllLayers(View view) {
        for (View view1 : menuViews) {
            RightMenuItem item = (RightMenuItem) view1.getTag();
            if (!item.sticky && Preferences.getInstance(getActivity()).getBoolean(Screen.RightMenu5, StringUtils.toPrefKey(item.name), item.active)) {
                runItemToggle(view1, item, false, true);
            }
        }
        MapLayerManager.getInstance((MainActivity2) getActivity()).getLayers().hideLayers(false);

        Toast.makeText(getActivity(), "\u0647\u0645\u0647 \u0644\u0627\u06cc\u0647\u200c\u0647\u0627 \u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0634\u062f\u0646\u062f", Toast.LENGTH_SHORT).show();

    }


    /**
     * Same destination as the layer-count badge.
     */
    private void openLayersScreen(View view) {
        startActivity(new Intent(getActivity(), LayersActivity.class));
    }


}
