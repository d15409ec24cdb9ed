/*
 * Lists map points awaiting submission in a RecyclerView and passes row actions to the hosting
 * PointSubmissionActivity, to which the context is cast, so the adapter only works inside that
 * activity. Each row shows the title, note, description and a 1-based number, all in one typeface
 * loaded in the constructor and shared by every holder. Tapping a row moves the map to that point;
 * the accept button asks the activity to handle action 1 for the point and, on success, raises the
 * submitted count and loads more points. Callers must notify the adapter themselves after addItems
 * or clear.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.saved.JobManager;
import app.feature.MapFeature;
import app.util.ProfileUtils;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;

public class PointSubmissionAdapter extends RecyclerView.Adapter<PointSubmissionAdapter.PointSubmissionViewHolder> {
    public final Context context;
    public final List<MapFeature> items;
    public final Typeface typeface;

    public class PointSubmissionViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView typeView;
        public final TextView addressView;
        public final TextView numberView;
        public final Button acceptButton;

        public PointSubmissionViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.titleTextView);
            this.typeView = (TextView) view.findViewById(R.id.typeTextView);
            this.addressView = (TextView) view.findViewById(R.id.addressTextView);
            this.numberView = (TextView) view.findViewById(R.id.numberTextView);
            this.acceptButton = (Button) view.findViewById(R.id.acceptButton);
            this.titleView.setTypeface(PointSubmissionAdapter.this.typeface);
            this.typeView.setTypeface(PointSubmissionAdapter.this.typeface);
            this.addressView.setTypeface(PointSubmissionAdapter.this.typeface);
            this.numberView.setTypeface(PointSubmissionAdapter.this.typeface);
            this.acceptButton.setTypeface(PointSubmissionAdapter.this.typeface);
        }
    }

    public PointSubmissionAdapter(Context context, List<MapFeature> list) {
        this.context = context;
        // A separate list is kept, so addItems and clear change only this adapter's copy and never
        // the caller's list.
        this.items = new ArrayList<>();
        addItems(list);
        // Holders read this field when they are created, which is after the constructor returns,
        // so it is set by then.
        this.typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    public void addItems(List<MapFeature> list) {
        this.items.addAll(list);
    }

    public void clear() {
        this.items.clear();
    }

    @Override 
    public PointSubmissionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PointSubmissionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.row_point_submission, viewGroup, false));
    }

    @Override 
    public void onBindViewHolder(PointSubmissionViewHolder pointSubmissionViewHolder, int i) {
        // A null field shows as an empty string, so a recycled row never keeps the text of the
        // point it showed before.
        pointSubmissionViewHolder.titleView.setText(this.items.get(i).getDisplayTitle() == null ? "" : this.items.get(i).getDisplayTitle());
        pointSubmissionViewHolder.typeView.setText(this.items.get(i).getNote() == null ? "" : this.items.get(i).getNote());
        pointSubmissionViewHolder.addressView.setText(this.items.get(i).getDescription() == null ? "" : this.items.get(i).getDescription());
        // The shown number is the bind position plus one; for example position 4 shows 5.
        String num = Integer.toString(i + 1);
        pointSubmissionViewHolder.numberView.setText(num + "");
        // Listeners are set again on every bind, replacing those of a recycled holder, and they
        // read the holder's position only when clicked.
        pointSubmissionViewHolder.acceptButton.setOnClickListener
                (view -> onAcceptClicked(pointSubmissionViewHolder , view));
        pointSubmissionViewHolder.itemView.setOnClickListener
                (view -> onItemClicked(pointSubmissionViewHolder , view));
    }

    @Override 
    public int getItemCount() {
        return this.items.size();
    }

    private void onItemClicked(PointSubmissionViewHolder pointSubmissionViewHolder , View view){
        // A row tapped while the list is being updated has no position
        if (pointSubmissionViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        ((PointSubmissionActivity) this.context).moveToPoint(this.items.get(pointSubmissionViewHolder.getAdapterPosition()));
        // Every row is rebound after the map moves to the tapped point.
        notifyDataSetChanged();
    }

    private void onAcceptClicked(PointSubmissionViewHolder pointSubmissionViewHolder , View view){
        PointSubmissionActivity pointSubmissionActivity = (PointSubmissionActivity) this.context;
        // As in onItemClicked, a holder with no adapter position is ignored.
        if (pointSubmissionViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        try {
            if (pointSubmissionActivity.handleAction(1, this.items.get(pointSubmissionViewHolder.getAdapterPosition()).getPointId())) {
                // Only a true result from handleAction counts; the count is raised before the next
                // points are loaded.
                pointSubmissionActivity.setSubmittedCount(pointSubmissionActivity.getSubmittedCount() + 1);
                pointSubmissionActivity.loadNextPoints();
                // When registerTap returns true a wait dialog is shown, and if getRapidTapCount is
                // above 1 and a token is stored, JobManager reports violation 1.
                if (pointSubmissionActivity.registerTap()) {
                    pointSubmissionActivity.showWaitDialog();
                    if (pointSubmissionActivity.getRapidTapCount() > 1 && ProfileUtils.hasStoredToken(this.context)) {
                        new JobManager(pointSubmissionActivity).violation(1);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from these activity calls is printed and swallowed, so the click
            // simply has no further effect.
            e.printStackTrace();
        }
    }
}
