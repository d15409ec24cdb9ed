/*
 * Binds cemetery records to RecyclerView rows with a full name and up to three detail lines:
 * block, row and plot; DafnDate; and father name. Each holder records the inflated layout params
 * of the first two detail views, so binding can restore them before it hides empty lines. Tapping
 * a row looks up the record at the holder's current position. It then clears the POI layer,
 * polygon and route on the hosting MainActivity2's map fragment and asks the activity to show the
 * record's detail. This requires the adapter's context to be a MainActivity2.
 */
package app.search2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.model2.CemeteryRecord;
import app.util2.ViewAnimation;

public class GraveSearchAdapter extends RecyclerView.Adapter<GraveSearchAdapter.GraveViewHolder> {

    public final Context context;
    public final ArrayList<CemeteryRecord> items;

    public GraveSearchAdapter(Context context,
                              ArrayList<CemeteryRecord> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public GraveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The row is inflated against the parent with attachToRoot false, so its layout params
        // resolve while RecyclerView still does the attaching.
        View itemView = inflater.inflate(R.layout.row_search_grave, parent, false);

        return new GraveViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final GraveViewHolder holder, final int position) {
        // Every lookup in this method goes through the holder's adapter position rather than the
        // position argument.
        holder.titleView.setText(items.get(holder.getAdapterPosition()).getFullName());

        // These params have weight 2. They are given to the block line when the DafnDate line is
        // hidden, so it can fill the freed space.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);

        // Views are reset to visible with their inflated params first, so a recycled holder does not
        // keep GONE from an earlier row.
        holder.descriptionView1.setVisibility(View.VISIBLE);
        holder.descriptionView2.setVisibility(View.VISIBLE);
        holder.descriptionView3.setVisibility(View.VISIBLE);
        holder.descriptionView1.setLayoutParams(holder.defaultParams1);
        holder.descriptionView2.setLayoutParams(holder.defaultParams2);

        // TextUtils.isEmpty treats both null and "" as empty, so either case hides the father-name
        // line.
        if(TextUtils.isEmpty(items.get(holder.getAdapterPosition()).getFatherName())) {
            holder.descriptionView3.setVisibility(View.GONE);
        }

        // A missing DafnDate hides its line and swaps the block line's params for the weighted
        // ones built above. The reset at the top restores the defaults on the next bind.
        if(TextUtils.isEmpty(items.get(holder.getAdapterPosition()).getDafnDate())) {
            holder.descriptionView2.setVisibility(View.GONE);
            if (holder.descriptionView1.getVisibility() != View.GONE)
                holder.descriptionView1.setLayoutParams(param);
        }

        // The block_row_plot_list_info format receives block, row and plot in that order. Texts
        // are filled even for lines hidden above.
        holder.descriptionView1.setText(context.getResources().getString(R.string.block_row_plot_list_info, items.get(holder.getAdapterPosition()).getBlock(), items.get(holder.getAdapterPosition()).getRow(), items.get(holder.getAdapterPosition()).getPlot()));
        holder.descriptionView2.setText(context.getResources().getString(R.string.dafn_date_info, items.get(holder.getAdapterPosition()).getDafnDate()));
        holder.descriptionView3.setText(context.getResources().getString(R.string.father_name_list_info, items.get(holder.getAdapterPosition()).getFatherName()));

        // The listener holds the holder, not an index, so the row is resolved when the click
        // happens.
        holder.itemView.setOnClickListener(view -> onRowClicked(holder, view));
        // Each bind replays the entry animation with an overshoot interpolator.
        ViewAnimation.animate(holder.itemView, 4, 300, new OvershootInterpolator());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static Context getContext(GraveSearchAdapter adp){
        return adp.context;
    }

    public class GraveViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView1;
        public final TextView descriptionView2;
        public final TextView descriptionView3;
        /**
         * These are captured once, at construction, from the inflated views. They are the params
         * the bind step restores on every reuse.
         */
        final ViewGroup.LayoutParams defaultParams1;
        final ViewGroup.LayoutParams defaultParams2;

        public GraveViewHolder(View itemView) {
            super(itemView);

            // A new Typeface is created from the font_path asset for each holder constructed.
            Typeface tf = Typeface.createFromAsset(getContext(GraveSearchAdapter.this).getAssets(), getContext(GraveSearchAdapter.this).getResources().getString(R.string.font_path));

            titleView = itemView.findViewById(R.id.titleTextView);
            descriptionView1 = itemView.findViewById(R.id.descriptionTextView1);
            descriptionView2 = itemView.findViewById(R.id.descriptionTextView2);
            descriptionView3 = itemView.findViewById(R.id.descriptionTextView3);
            defaultParams1 = descriptionView1.getLayoutParams();
            defaultParams2 = descriptionView2.getLayoutParams();

            titleView.setTypeface(tf);
            descriptionView1.setTypeface(tf);
            descriptionView2.setTypeface(tf);
            descriptionView3.setTypeface(tf);
        }
    }

    private void onRowClicked(GraveViewHolder holder, View view) {
        int pos = holder.getAdapterPosition();
        // The holder reports NO_POSITION when its row is no longer bound to an adapter position;
        // the click is then ignored.
        if (pos == RecyclerView.NO_POSITION) return;
        // After the lookup, the map's POI layer, polygon and route are cleared before the detail
        // is shown. The casts throw unless the context is a MainActivity2.
        CemeteryRecord item = items.get(pos);
        ((MainActivity2) context).getMapFragment().clearPoiLayer();
        ((MainActivity2) context).getMapFragment().clearPolygon();
        ((MainActivity2) context).getMapFragment().clearRoute();
        ((MainActivity2) context).showGraveDetail(item);
    }
}
