/*
 * Shows map layers grouped by category in an expandable list, lets the user filter them by a typed
 * or spoken search word, and switches each layer's visibility on the map. LayerSearchTask reads
 * rows from the database on a worker thread into the shared categoryNames and layerMap, then
 * renderCategories builds one collapsible row per category from copies of them. A category's layer
 * rows are inflated the first time its title is clicked, in updateCategoryRow. Each switch hands
 * its change to LayerToggleTask, which calls MapLayerManager off the main thread. The other init
 * methods rely on the views and collections set up in initViews.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ui.base.BaseActivity;
import database.DatabaseHelper;
import app.layers.MapLayerManager;
import app.model.Feature;
import app.util.AppUtils;
import app.util2.DimenUtils;
import app.util2.FontManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.map.tools.GeoType;

public class LayersActivity extends BaseActivity {
    public EditText searchInput;
    public ImageButton clearButton, speechButton, closeButton, doneButton;
    public ProgressBar progressBar;
    public LinearLayout categoryContainer;

    /**
     * Category names in the order rows arrive from the query, which is also the display order;
     * each name is a key of layerMap.
     */
    public List<String> categoryNames;
    /**
     * Maps each category name to its layers; LayerSearchTask clears it at the start of every
     * search and refills it.
     */
    public HashMap<String, List<Feature>> layerMap;

    /**
     * While true, the back key does nothing at all.
     */
    public boolean backBlocked = false;
    /**
     * True while a LayerSearchTask runs; a debounced search that fires meanwhile is skipped
     * instead of starting a second task.
     */
    public boolean searching = false;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_layers);

        categoryContainer = findViewById(R.id.llCategory);
        closeButton = findViewById(R.id.ibClose);
        doneButton = findViewById(R.id.ibDone);
        clearButton = findViewById(R.id.ibClearSearchWord);
        speechButton = findViewById(R.id.ibSpeechToText);
        RelativeLayout searchContainer = findViewById(R.id.rlSearch);
        searchInput = findViewById(R.id.etSearchWord);
        progressBar = findViewById(R.id.pbSearch);

        // Created once here so that every search can clear and refill the same instances.
        categoryNames = new ArrayList<>();
        layerMap = new HashMap<>();
    }

    @Override
    public void initObservers() {

        closeButton.setOnClickListener((v) -> {
            onBackPressed();
        });

        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restart the search only after 500 ms without further typing
                debounceTimer.cancel();
                // A cancelled Timer cannot schedule again, so each edit needs a new one;
                // cancelling the old one drops its pending 500 ms task.
                debounceTimer = new Timer();
                debounceTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread, so the flag check and the task
                        // start move to the UI thread, where AsyncTask must be started. The field
                        // is read when the timer fires, so the search uses the latest text.
                        runOnUiThread(() -> {
                            if (!searching)
                                new LayerSearchTask(searchInput.getText().toString().trim()).execute();
                        });
                    }
                }, 500);
            }

            // Field of the anonymous watcher, so each edit can reach and cancel the timer
            // scheduled by the previous edit.
            public Timer debounceTimer = new Timer();
        });

        this.clearButton.setOnClickListener((v) -> {
            // Emptying the field triggers afterTextChanged, which reloads the full layer list 500
            // ms later.
            if (this.searchInput.getText().length() > 0) {
                this.searchInput.setText("");
            }
            this.clearButton.setVisibility(View.GONE);
        });

        this.speechButton.setOnClickListener((v) -> {
            // Starts speech recognition with request code 2500; onActivityResult puts the result
            // into the search field, which triggers the debounced search.
            AppUtils.startVoiceInput(this, "\u0635\u062d\u0628\u062a \u06a9\u0646\u06cc\u062f", 2500);
        });
        this.doneButton.setOnClickListener((v) -> {
            LayersActivity.this.finish();
        });
    }

    @Override
    public void initData() {
        // An empty query makes the task load every layer instead of searching; this first load
        // runs on the thread pool, while typed searches use execute.
        new LayerSearchTask("").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void initListeners() {
        // mutate gives the button background its own drawable state, so the theme tint does not
        // reach other views sharing that drawable.
        doneButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Rebuilds the whole list from scratch: one inflated row per category, with a 1 dp separator
     * between rows. When expanded is true, each row is opened at once by simulating a click on its
     * title, which also inflates its layer rows; search results use this, while the full list
     * starts collapsed.
     */
    public final void renderCategories(List<String> categoryNames, HashMap<String, List<Feature>> layerMaps, boolean expanded) {
        categoryContainer.removeAllViews();

        // Separators are 1 dp high, with an 8 dp left margin and a 24 dp right margin, converted
        // to pixels once for all rows.
        int separatorHeight = DimenUtils.dpToPx(getBaseContext(), 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        params.setMargins(DimenUtils.dpToPx(getBaseContext(), 8), 0, DimenUtils.dpToPx(getBaseContext(), 24), 0);

        int color = getResources().getColor(R.color.separator);
        for (int i = 0; i < categoryNames.size(); i++) {
            String name = categoryNames.get(i);
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_layers_category, null);
            TextView title = view.findViewById(R.id.tvTitle);
            LinearLayout contentContainer = view.findViewById(R.id.llDetail);
            RelativeLayout contentHolder = view.findViewById(R.id.rlDetail);
            // The holder's tag records whether the row is open; updateCategoryRow casts it to
            // boolean, so it must be set before the first click.
            contentHolder.setTag(false);

            title.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());
            title.setText(name);

            // Chevron up is shown while the row is open and chevron down while it is closed; each
            // row loads its own pair.
            Drawable expand = getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp);
            Drawable collapse = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp);

            title.setCompoundDrawablesWithIntrinsicBounds(collapse, null, null, null);
            // Tints the drawable just set; updateCategoryRow repeats this after each swap.
            title.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
            // The lambda captures this row's views, so each title toggles only its own row.
            title.setOnClickListener((v) -> updateCategoryRow(
                    contentContainer, layerMaps, name,
                    contentHolder, title, expand, collapse, v));

            // performClick runs the listener set just above, so it must come after
            // setOnClickListener.
            if(expanded){
                title.performClick();
            }

            categoryContainer.addView(view);

            // For 3 categories, i runs 0 to 2 and separators follow rows 0 and 1 only.
            if (i < categoryNames.size() - 1) {
                View separator = new View(getBaseContext());
                separator.setBackgroundColor(color);
                categoryContainer.addView(separator, params);
            }
        }

    }

    /**
     * The clicked view is not used; flipping the switch fires its change listener, which starts a
     * LayerToggleTask.
     */
    private static void toggleSwitch(SwitchCompat s, View v) {
        s.setChecked(!s.isChecked());
    }

    /**
     * Loads layer rows for one query: onPreExecute clears the shared collections on the UI thread,
     * doInBackground fills them from the database, and onPostExecute renders them.
     */
    public class LayerSearchTask extends AsyncTask<Void, Void, Void> {
        public String query;

        public LayerSearchTask(String query) {
            this.query = query;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            searching = true;

            progressBar.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);

            // Clearing on the UI thread before the background work starts keeps rows from an
            // earlier search out of this one.
            categoryNames.clear();
            layerMap.clear();
        }

        @Override
        public Void doInBackground(Void... arg) {

            try {
                if (query.length() > 0) {
                    searchLayers(this.query);
                } else {
                    loadAllLayers();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            searching = false;

            progressBar.setVisibility(View.GONE);

            if (query.length() > 0) {
                // Copies are passed so the row click listeners keep their own map when the next
                // search clears layerMap. Search results open every category and show the clear
                // button.
                renderCategories(new ArrayList<>(categoryNames), new HashMap<>(layerMap), true);
                clearButton.setVisibility(View.VISIBLE);
            } else {
                renderCategories(new ArrayList<>(categoryNames), new HashMap<>(layerMap), false);
            }
        }

        /**
         * Reads each layer linked to a non-main category whose link is active now (no start date
         * or already started, and no end date or not yet ended) and whose flag is -1, ordered by
         * category and then link order. Rows are grouped by category name, in order of first
         * appearance.
         */
        public final void loadAllLayers() throws SQLException {
            Connection connection = DatabaseHelper.getConnection(LayersActivity.this);

            // has_data is true when the layer has at least one point with is_trap = 0.
            String sql =
                    "SELECT category.name as cat, layers.id, layers.name, `table`, type, isgamification, (EXISTS (SELECT id FROM points WHERE layer_id = layers.id and is_trap = 0)) AS has_data " +
                            "FROM layers " +
                            "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                            "     JOIN category ON (category.id = cl.category_id) " +
                            "WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) " +
                            "AND (NOW() < cl.end_date OR cl.end_date IS NULL) " +
                            "AND category.is_main = false " +
                            "AND layers.flag = -1 " +
                            "ORDER BY category.`order`, cl.`order`";

            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);

            while (resultSet.next()) {
                // Skips layers with no such point, and point layers whose id is below 10000: id 42
                // of type point is dropped, id 10042 of type point is kept.
                if (!resultSet.getBoolean("has_data") ||
                        (resultSet.getInt("id") < 10000 && "point".equals(resultSet.getString("type")))) {
                    continue;
                }

                boolean customDraw = false;
                GeoType geoType;
                try {
                    // Matching ignores case and any other string becomes Custom; a null type
                    // throws NullPointerException at toLowerCase, and the catch picks Point.
                    switch (resultSet.getString("type").toLowerCase()) {
                        case "polygon":
                            geoType = GeoType.Polygon;
                            break;
                        case "point":
                            geoType = GeoType.Point;
                            break;
                        case "line":
                            geoType = GeoType.Line;
                            break;
                        case "online":
                            geoType = GeoType.Online;
                            break;
                        default:
                            geoType = GeoType.Custom;
                    }
                } catch (NullPointerException e) {
                    geoType = GeoType.Point;
                }

                // A category seen for the first time gets an empty list and is appended to
                // categoryNames, so each name appears there once, in query order.
                if (!layerMap.containsKey(resultSet.getString("cat"))) {
                    layerMap.put(resultSet.getString("cat"), new ArrayList<>());
                    categoryNames.add(resultSet.getString("cat"));
                }

                List<Feature> features = layerMap.get(resultSet.getString("cat"));
                // Each Feature gets the table name, geometry type, layer name and id, plus a
                // boolean built from the has_data, id and type checks.
                features.add(new Feature(
                        resultSet.getString("table"),
                        geoType,
                        resultSet.getString("name"),
                        resultSet.getInt("id"),
                        customDraw || resultSet.getBoolean("has_data") || (resultSet.getInt("id") > 9999) || !"point".equals(resultSet.getString("type"))
                ));
            }

            resultSet.close();
            connection.close();
        }

        /**
         * Same query and grouping as loadAllLayers, narrowed by LIKE to rows whose category name,
         * layers.alter_name or layer name contains the query. try-with-resources closes the
         * connection even when the query throws.
         */
        public final void searchLayers(String query) throws SQLException {
            try (Connection connection = DatabaseHelper.getConnection(LayersActivity.this)) {

            String sql =
                    "SELECT category.name as cat, layers.id, layers.name, `table`, type, isgamification, (EXISTS (SELECT * FROM points WHERE layer_id = layers.id and is_trap = 0)) AS has_data " +
                            "FROM layers " +
                            "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                            "     JOIN category ON (category.id = cl.category_id) " +
                            "WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) " +
                            "AND (NOW() < cl.end_date OR cl.end_date IS NULL) " +
                            "AND category.is_main = false " +
                            "AND layers.flag = -1 " +
                            "AND (category.name LIKE ?1 OR layers.alter_name LIKE ?1 OR layers.name LIKE ?1) " +
                            "ORDER BY category.`order`, cl.`order`";

            PreparedStatement statement = connection.prepareStatement(sql);

            if (query.length() > 0) {
                // Wrapping the query in % makes LIKE match it anywhere: the query park becomes the
                // pattern %park%.
                statement.setString(1, "%" + query + "%");
            }

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                if (!resultSet.getBoolean("has_data") ||
                        (resultSet.getInt("id") < 10000 && "point".equals(resultSet.getString("type")))) {
                    continue;
                }

                boolean customDraw = false;
                GeoType geoType;
                try {
                    switch (resultSet.getString("type").toLowerCase()) {
                        case "polygon":
                            geoType = GeoType.Polygon;
                            break;
                        case "point":
                            geoType = GeoType.Point;
                            break;
                        case "line":
                            geoType = GeoType.Line;
                            break;
                        case "online":
                            geoType = GeoType.Online;
                            break;
                        default:
                            geoType = GeoType.Custom;
                    }
                } catch (NullPointerException e) {
                    geoType = GeoType.Point;
                }

                if (!layerMap.containsKey(resultSet.getString("cat"))) {
                    layerMap.put(resultSet.getString("cat"), new ArrayList<>());
                    categoryNames.add(resultSet.getString("cat"));
                }

                List<Feature> features = layerMap.get(resultSet.getString("cat"));
                features.add(new Feature(
                        resultSet.getString("table"),
                        geoType,
                        resultSet.getString("name"),
                        resultSet.getInt("id"),
                        customDraw || resultSet.getBoolean("has_data") || (resultSet.getInt("id") > 9999) || !"point".equals(resultSet.getString("type"))
                ));
            }

            resultSet.close();
            statement.close();
            }
        }
    }

    /**
     * Toggles one category row open or closed. Layer rows are inflated only while the content
     * container is still empty, so the first open builds them and later toggles reuse them. Each
     * switch starts from the layer's current visibility in MapLayerManager, and tapping anywhere
     * on a layer row flips its switch too.
     */
    public void updateCategoryRow(LinearLayout content, HashMap<String, List<Feature>> layers, String name, RelativeLayout contentHolder, TextView title, Drawable chevronUp, Drawable chevronDown, View v) {
        if (content.getChildCount() == 0) {
            if (layers.get(name) != null && layers.get(name).size() > 0) {
                for (Feature feature : layers.get(name)) {
                    View v2 = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_layers_sub, null);
                    TextView tvTitle = v2.findViewById(R.id.tvTitle);
                    SwitchCompat swc = v2.findViewById(R.id.swcStatus);

                    tvTitle.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());
                    tvTitle.setText(feature.getCode());

                    // Set before the listener below is attached, so showing the current state does
                    // not start a LayerToggleTask.
                    swc.setChecked(MapLayerManager.getInstance(null).getLayers().isLayerVisible(feature.getName()));

                    v2.setOnClickListener((vw) -> toggleSwitch(swc, vw));
                    swc.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        onLayerChecked(feature, buttonView, isChecked);
                    });

                    content.addView(v2);
                }
            }
        }

        // The tag holds the open state; a 300 ms animation expands or collapses the holder, and
        // the chevron changes to match.
        if (!((boolean) contentHolder.getTag())) {
            contentHolder.setTag(true);
            DimenUtils.expand(contentHolder, 300);
            title.setCompoundDrawablesWithIntrinsicBounds(chevronUp, null, null, null);
        } else {
            contentHolder.setTag(false);
            DimenUtils.collapse(contentHolder, 300);
            title.setCompoundDrawablesWithIntrinsicBounds(chevronDown, null, null, null);
        }
        // setCompoundDrawablesWithIntrinsicBounds puts in a different drawable, so the tint is
        // applied again.
        title.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Runs on the thread pool, so the map layer update stays off the UI thread and several toggles
     * can run side by side.
     */
    private void onLayerChecked(final Feature layer, CompoundButton buttonView, boolean isChecked) {
        new LayerToggleTask(layer, isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies one visibility change in the background; with no onPostExecute, nothing in this
     * screen is refreshed afterwards.
     */
    public class LayerToggleTask extends AsyncTask<Void, Void, Void> {
        public Feature layer;
        public boolean enable;

        public LayerToggleTask(Feature layer, boolean enable) {
            this.layer = layer;
            this.enable = enable;
        }

        @Override
        public Void doInBackground(Void... voids) {
            MapLayerManager.getInstance(null).toggleLayer(layer, enable);

            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Speech recognition results
        switch (requestCode) {
            // 2500 is the code the speech button uses, and 2501 and 2502 are handled the same way.
            // The first, highest-ranked result replaces the search text, which starts the
            // debounced search.
            case 2500:
            case 2501:
            case 2502:
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    this.searchInput.setText(result.get(0));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears a non-empty search field, which reloads all layers; only a back press
        // with an empty field closes the screen. The close button takes the same path.
        if (backBlocked) {
            return;
        }

        if (searchInput.getText().length() > 0) {
            searchInput.setText("");
        } else {
            finish();
        }
    }

}
