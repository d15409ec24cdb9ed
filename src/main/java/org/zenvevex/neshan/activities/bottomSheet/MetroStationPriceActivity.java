/*
 * Lists metro fares from a station to other stations, parsed from a JSON array in the intent's
 * "list" extra. initData builds the items and an anonymous ItemListAdapter. Its rows show the
 * destination and two prices, plus the distance to each destination when the caller sent "x" and
 * "y" coordinates.
 */
package org.zenvevex.neshan.activities.bottomSheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.base.BaseActivity;
import app.ui.base.ItemListAdapter;
import app.util2.FontManager;
import app.util2.GeoUtils;
import app.util2.StringUtils;

import com.rallevia.core.MapPos;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.PriceItem;

public class MetroStationPriceActivity extends BaseActivity {
    public ListView listView;
    public TextView backButton;

    private void onBackClicked(View v) {
        finish();
    }

    public MapPos userPos;

    @Override
    public void initViews() {
        setContentView(R.layout.metro_station_price_activity);
        listView = findViewById(R.id.lvMain);
        backButton = findViewById(R.id.tvBack);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initObservers() {
        // backButton is assigned in initViews, so that must have run before this.
        backButton.setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    public void initData() {
        try {
            // The title extra is appended with no separator, so a label "A" and a title "B" read
            // "AB".
            backButton.setText(backButton.getText().toString() + getIntent().getExtras().getString("title"));
            JSONArray jsonArray = new JSONArray(getIntent().getExtras().getString("list"));
            List<PriceItem> items = PriceItem.parseJson(jsonArray);
            // The distance column needs both coordinates; with only one of them, userPos stays
            // null and every row hides the distance.
            if(getIntent().hasExtra("x") && getIntent().hasExtra("y"))
                userPos = new MapPos(getIntent().getExtras().getDouble("x"), getIntent().getExtras().getDouble("y"));
            listView.setAdapter(new ItemListAdapter(items) {

                @Override
                public View getView(int position, View v, ViewGroup parent) {
                    if (v == null) {
                        LayoutInflater inflater = LayoutInflater.from(MetroStationPriceActivity.this);
                        v = inflater.inflate(R.layout.metro_station_price_row, parent, false);
                        // Fonts are applied only when a row is inflated, and recycled rows already
                        // carry them.
                        FontManager.applyFontsToViews(MetroStationPriceActivity.this, (ViewGroup) v);
                    }

                    TextView txtDestination = (TextView) v.findViewById(R.id.tvDestination);
                    TextView txtDistance = (TextView) v.findViewById(R.id.tvDistance);
                    TextView txtPrice1 = (TextView) v.findViewById(R.id.tvPrice1);
                    TextView txtPrice2 = (TextView) v.findViewById(R.id.tvPrice2);

                    // getItems is cast unchecked to a PriceItem list, and position indexes that
                    // same list for the title, the station position and both prices.
                    List<PriceItem> items = (List<PriceItem>) getItems();
                    txtDestination.setText(items.get(position).title);
                    if(userPos != null) {
                        txtDistance.setVisibility(View.VISIBLE);
                        txtDistance.setText(StringUtils.formatDistance(GeoUtils.haversineDistance(items.get(position).pos, userPos)));
                    } else txtDistance.setVisibility(View.GONE);
                    txtPrice1.setText(String.valueOf(items.get(position).price1));
                    txtPrice2.setText(String.valueOf(items.get(position).price2));

                    return v;
                }
            });
        } catch (JSONException e) {
            // Only a JSON parse error is handled here: it shows a short toast and closes the
            // screen, so a malformed list never leaves an empty page.
            e.printStackTrace();
            Toast.makeText(this, "اطلاعاتی در دسترس نیست", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
