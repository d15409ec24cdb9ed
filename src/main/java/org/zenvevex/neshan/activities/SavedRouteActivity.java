/*
 * Lists the routes stored in RouteCache, each row showing origin, destination, and an icon and
 * colour for its transport type, and lets the user open one, delete one or clear all. Opening a
 * route returns its storeId as the "id" extra with RESULT_OK and closes the screen. initData
 * builds the adapter on the first load; after a deletion it is called again and reloads the list
 * into the existing adapter. When no routes remain it shows a short message and finishes.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.base.BaseActivity;
import app.ui.base.ItemListAdapter;
import app.routing.RoutingUtils;
import app.util.InputDialog;
import app.util.RouteCache;
import app.util2.FontManager;

import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;

public class SavedRouteActivity extends BaseActivity {
    public ListView routeListView;

    @Override
    public void initViews() {
        setContentView(R.layout.saved_route_activity);
        routeListView = findViewById(R.id.lvMain);
    }

    @Override
    public void initObservers() {
        findViewById(R.id.tvBack).setOnClickListener(this::onBackClicked);
        findViewById(R.id.tvClear).setOnClickListener(this::onClearAllClicked);
    }

    @Override
    public void initData() {
        // Read from storage on every call, so the list reflects deletions made through
        // removeRoute.
        final List<app.routing.RouteCache> history = RouteCache.getInstance(this).loadRoutes();

        if (history.size() > 0) {
            // A new adapter is made only on the first load; later calls replace its items and
            // notify it, keeping the same adapter on the list view.
            if (routeListView.getAdapter() == null ||
                    !(routeListView.getAdapter() instanceof ItemListAdapter)) {
                ItemListAdapter routeListAdapter = new ItemListAdapter(history) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // Rows are recycled: inflation and font setup happen only for new views,
                        // while texts, icon and listeners are set again for every position.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(SavedRouteActivity.this).inflate(R.layout.saved_route_activity_row, parent, false);
                            FontManager.applyFontsToViews(SavedRouteActivity.this, (ViewGroup) convertView);
                        }

                        TextView tvFrom = convertView.findViewById(R.id.tvFrom);
                        tvFrom.setText(((app.routing.RouteCache) getItems().get(position)).from);

                        TextView tvTo = convertView.findViewById(R.id.tvTo);
                        tvTo.setText(((app.routing.RouteCache) getItems().get(position)).to);

                        ImageButton ibRemove = convertView.findViewById(R.id.ibDelete);
                        ibRemove.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        // The listener captures this call's position, so a recycled row acts on
                        // the item it now shows.
                        ibRemove.setOnClickListener((v) -> this.onDeleteRoute(position, v));

                        ImageView ivIcon = convertView.findViewById(R.id.ivIcon);
                        ivIcon.setImageResource(this.getRoutingIcon(((app.routing.RouteCache) getItems().get(position)).type));
                        ivIcon.setColorFilter(getResources().getColor(this.getRoutingColor(((app.routing.RouteCache) getItems().get(position)).type)), PorterDuff.Mode.SRC_ATOP);

                        convertView.setOnClickListener((v) -> this.onOpenRoute(position, v));

                        return convertView;
                    }

                    // Removes the route by storeId and reloads; if it was the last one, initData
                    // shows the all-deleted message and finishes.
                    private void onDeleteRoute(int position, View v) {
                        RouteCache.getInstance(SavedRouteActivity.this).removeRoute(((app.routing.RouteCache) getItems().get(position)).storeId);
                        initData();
                    }

                    private void onOpenRoute(int position, View v) {
                        Intent intent = new Intent();
                        intent.putExtra("id", ((app.routing.RouteCache) getItems().get(position)).storeId);

                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    // valueOf throws IllegalArgumentException for a string that names no
                    // RoutingType constant; a valid constant without a case here falls back to
                    // theme_color.
                    public final int getRoutingColor(String routingType) {
                        switch (RoutingUtils.RoutingType.valueOf(routingType)) {
                            case ROUTING_TYPE_BIKE:
                                return R.color.routing_bike;
                            case ROUTING_TYPE_BUS:
                                return R.color.routing_bus;
                            case ROUTING_TYPE_CAR:
                                return R.color.routing_car;
                            case ROUTING_TYPE_TAXI:
                                return R.color.routing_taxi;
                            case ROUTING_TYPE_WALK:
                                return R.color.routing_walk;
                            case ROUTING_TYPE_HYBRID:
                                return R.color.routing_hybrid;
                        }

                        return R.color.theme_color;
                    }

                    // Same mapping as getRoutingColor; types without a case fall back to the bike
                    // icon.
                    public final int getRoutingIcon(String routingType) {
                        switch (RoutingUtils.RoutingType.valueOf(routingType)) {
                            case ROUTING_TYPE_BIKE:
                                return R.drawable.ic_directions_bike_white_24dp;
                            case ROUTING_TYPE_BUS:
                                return R.drawable.ic_directions_bus_white_24dp;
                            case ROUTING_TYPE_CAR:
                                return R.drawable.ic_directions_car_white_24dp;
                            case ROUTING_TYPE_TAXI:
                                return R.drawable.ic_directions_taxi_white_24dp;
                            case ROUTING_TYPE_WALK:
                                return R.drawable.ic_directions_walk_white_24dp;
                            case ROUTING_TYPE_HYBRID:
                                return R.drawable.ic_directions_hybrid_white_24dp;
                        }

                        return R.drawable.ic_directions_bike_white_24dp;
                    }
                };

                routeListView.setAdapter(routeListAdapter);
            }
            else {
                ((ItemListAdapter) routeListView.getAdapter()).setItems(history);
                ((ItemListAdapter) routeListView.getAdapter()).notifyDataSetChanged();
            }
        }
        else {
            // Show a message, then exit activity
            if (routeListView.getAdapter() == null) {
                // A null adapter means the list was empty from the start; otherwise the last route
                // has just been deleted, so a different message is shown.
                Toast.makeText(this, "\u0647\u06cc\u062c \u0645\u0633\u06cc\u0631\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "\u062a\u0645\u0627\u0645 \u0645\u0633\u06cc\u0631\u0647\u0627 \u062d\u0630\u0641 \u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
            }

            // The screen closes without setting a result whenever no routes remain.
            finish();
        }
    }

    @Override
    public void initListeners() {

    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Asks for confirmation first. The first button only closes the dialog; the second, tinted in
     * the theme colour, clears every stored route.
     */
    private void onClearAllClicked(View v) {
        new InputDialog(
                this,
                "\u062d\u0630\u0641 \u0647\u0645\u0647",
                "\u0622\u06cc\u0627 \u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u06cc\u062f \u062a\u0645\u0627\u0645 \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc\u200c\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0647 \u062d\u0630\u0641 \u0634\u0648\u062f\u061f",
                null,
                null,
                new InputDialog.DialogButton("\u062e\u06cc\u0631", new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        this.getDialog().dismiss();
                    }
                }),
                new InputDialog.DialogButton("\u0628\u0644\u0647", R.color.theme_color, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        // Storage is cleared before the screen finishes, so the list is never
                        // redrawn with the old routes.
                        RouteCache.getInstance(SavedRouteActivity.this).clearRoutes();
                        this.getDialog().dismiss();
                        SavedRouteActivity.this.finish();
                    }
                }),
                null
        );
    }
}
