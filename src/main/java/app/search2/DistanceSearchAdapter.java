/*
 * Binds a list of map features to RecyclerView rows showing title, trimmed description, a
 * layer-style icon and a distance label. Each holder loads the font named by font_path from assets
 * once and applies it to the row's text views. Binding picks one of several distance displays from
 * the feature's address, icon name and distance value. Tapping a row starts the point submission
 * flow for that feature's point id, but only when the adapter's context is an AddPointActivity.
 */
package app.search2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ActivityLauncher;

import java.util.ArrayList;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;

import app.feature.MapFeature;
import app.data.LayerStyles;
import app.util2.ViewAnimation;

public class DistanceSearchAdapter extends RecyclerView.Adapter<DistanceSearchAdapter.DistanceViewHolder> {

    public final Context context;
    public final ArrayList<MapFeature> items;

    public DistanceSearchAdapter(Context context,
                                 ArrayList<MapFeature> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public DistanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the root's layout attributes are not resolved
        // against the RecyclerView.
        View itemView = View.inflate(context, R.layout.row_search_by_distance, null);

        return new DistanceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DistanceViewHolder holder, final int position) {

        holder.titleView.setText(items.get(position).getDisplayTitle());

        // The description is left empty when it is null or when its trimmed text equals either of
        // the two fixed strings; otherwise the trimmed text is shown.
        String item_desc = items.get(position).getDescription();
        if (item_desc == null) {
            holder.descriptionView.setText("");
        } else if (item_desc.trim().compareTo("مشهد") == 0 || item_desc.trim().compareTo("مشهد مقدس") == 0) {
            holder.descriptionView.setText("");
        } else {
            holder.descriptionView.setText(item_desc.trim());
        }

        holder.iconView.setImageDrawable(LayerStyles.loadIcon(context, items.get(position).getIconName()));

        String address = items.get(position).getAddress();
        // Rows whose address is "highway" or "street", or whose icon name is "mahalat", get an
        // empty distance text instead of a number.
        if (!"highway".equals(address) && !"street".equals(address) && !"mahalat".equals(items.get(position).getIconName())) {
            double distance = items.get(position).getDistance();

            // A distance of exactly zero, or 3,000,000 and above, shows the Here text instead.
            // Negative values still enter this branch.
            if (distance != 0 && distance < 3000000) {
                // The distance is rounded up, so 0.4 becomes 1 and -0.5 becomes 0; values at or
                // below -1 reach the branch that hides both views.
                int d = (int) Math.ceil(distance);

                // Above 50 the value is raised to the next multiple of 50 that is at least d. For
                // example, 124 becomes 123, the remainder is 23, and the result is 150; 150
                // becomes 149 and then 150; 51 becomes 100.
                if (d > 50) {
                    d--;
                    int mod50 = d % 50;
                    d = d - mod50 + 50;
                    holder.unitView.setText(context.getString(R.string.meter));
                    // The number is followed by a fixed suffix in the same format string.
                    holder.distanceView.setText(String.format("%s م", String.valueOf(d)));
                } else if (d > -1) {
                    holder.distanceView.setText(context.getString(R.string.AroundHere));
                    holder.unitView.setVisibility(View.GONE);
                } else {
                    holder.distanceView.setVisibility(View.GONE);
                    holder.unitView.setVisibility(View.GONE);
                }

                // The unit view is hidden after every branch here, so the meter text set above
                // never shows.
                holder.unitView.setVisibility(View.GONE);
            } else {
                holder.distanceView.setText(context.getString(R.string.Here));
                holder.unitView.setVisibility(View.GONE);
            }
        } else {
            holder.distanceView.setText("");
            holder.unitView.setVisibility(View.GONE);
        }

        // The listener captures this bind's position, so a click reads whatever item is at that
        // index when it happens.
        holder.itemView.setOnClickListener(view -> onRowClicked(position, view));
        // Each bind replays the row's entry animation with an overshoot interpolator.
        ViewAnimation.animate(holder.itemView, 2, 200, new OvershootInterpolator());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onRowClicked(int position, View view) {
        MapFeature item = items.get(position);

        // Clicks have no effect unless the context is an AddPointActivity.
        if (context instanceof AddPointActivity) {
            ActivityLauncher.startPointSubmissionForResult((AddPointActivity) context,    item.getPointId());
        }
    }

    /**
     * Static accessor the inner holder uses to reach the enclosing adapter's context.
     */
    public static Context getContext(DistanceSearchAdapter adp) {
        return adp.context;
    }

    public class DistanceViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView distanceView;
        public final TextView unitView;
        public final ImageView iconView;

        public DistanceViewHolder(View itemView) {
            super(itemView);

            // A new Typeface is created from the asset path in font_path for each holder
            // constructed.
            Typeface tf = Typeface.createFromAsset(getContext(DistanceSearchAdapter.this).getAssets(), getContext(DistanceSearchAdapter.this).getResources().getString(R.string.font_path));

            titleView = itemView.findViewById(R.id.titleTextView);
            descriptionView = itemView.findViewById(R.id.descriptionTextView);
            distanceView = itemView.findViewById(R.id.distanceTextView);
            unitView = itemView.findViewById(R.id.unitTextView);
            iconView = itemView.findViewById(R.id.iconImageView);

            titleView.setTypeface(tf);
            descriptionView.setTypeface(tf);
            distanceView.setTypeface(tf);
            unitView.setTypeface(tf);

        }
    }
}
