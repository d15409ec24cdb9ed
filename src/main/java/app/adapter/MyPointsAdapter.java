/*
 * Binds a list of the user's saved map points into RecyclerView rows and turns row taps into
 * actions on the hosting activity. Each point's status and lunchId decide which status tag is
 * shown and whether edit and delete are offered. onEditClick uses the same tests to pick a launch
 * mode for the add-point screen. Delete asks for confirmation, then calls
 * JobManager.deleteAddPointJobs; only if that returns true is the point removed from PointStore
 * and from the list. Tapping a row returns its pointId as the activity result. setPoints must be
 * called before the RecyclerView asks for the item count.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevia.core.MapPos;

import java.util.List;

import app.data.LayerStyles;
import app.data.recent.PointStore;
import app.data.saved.JobManager;
import app.session.UserProfile;
import app.util.ActivityLauncher;
import app.util2.ViewAnimation;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;

public class MyPointsAdapter extends RecyclerView.Adapter<MyPointsAdapter.MyPointViewHolder> {
    /**
     * The constructor's context, cast to MyActionActivity; it is used to start screens, set the
     * result, finish and read resources.
     */
    public final MyActionActivity activity;

    public final Typeface typeface;

    /**
     * Backing list, set through setPoints and changed in place by a confirmed delete; it is null
     * until setPoints is called, so getItemCount would throw before then.
     */
    public List<MyPoint> points;

    public MyPointsAdapter(Context context) {
        super();
        // Throws ClassCastException if the adapter is created with any context other than a
        // MyActionActivity.
        activity = (MyActionActivity) context;
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    /**
     * Picks a mode for ActivityLauncher.startAddPointActivity from the point's status, its lunchId
     * and the user's level. Every launch passes the point's own map coordinates twice, along with
     * the same fixed numeric arguments. The current tab is reset to -1 first and set to the point
     * id only on the two status-based branches; the level branches leave it at -1.
     */
    private void onEditClick(int position, UserProfile profile, View v) {
        activity.setCurrentTab(-1);
        // Status 0 opens mode 6 if deleteAddPointJobs returns true, otherwise mode 7. An exception
        // from JobManager is printed and swallowed, leaving no screen opened.
        if (points.get(position).getStatus() == 0) {
            try {
                JobManager jobManager = new JobManager(activity);
                boolean x = jobManager.deleteAddPointJobs(points.get(position).getPointId());
                if (x) {
                    activity.setCurrentTab(points.get(position).getPointId());
                    ActivityLauncher.startAddPointActivity(activity, 6, points.get(position).getMapX(), points.get(position).getMapY(), points.get(position).getPointId(), -1, 15.5F, 0.0F, points.get(position).getMapX(), points.get(position).getMapY());
                } else {
                    activity.setCurrentTab(points.get(position).getPointId());
                    ActivityLauncher.startAddPointActivity(activity, 7, points.get(position).getMapX(), points.get(position).getMapY(), points.get(position).getPointId(), -1, 15.5F, 0.0F, points.get(position).getMapX(), points.get(position).getMapY());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (points.get(position).getStatus() > 0 && points.get(position).getLunchId() == 0) {
            // A status above 0 with lunchId 0 opens mode 7 without calling JobManager.
            activity.setCurrentTab(points.get(position).getPointId());
            ActivityLauncher.startAddPointActivity(activity, 7, points.get(position).getMapX(), points.get(position).getMapY(), points.get(position).getPointId(), -1, 15.5F, 0.0F, points.get(position).getMapX(), points.get(position).getMapY());
        } else if (profile.getLevel() == 2) {
            ActivityLauncher.startAddPointActivity(activity, 2, points.get(position).getMapX(), points.get(position).getMapY(), points.get(position).getPointId(), -1, 15.5F, 0.0F, points.get(position).getMapX(), points.get(position).getMapY());
        } else if (profile.getLevel() > 2) {
            ActivityLauncher.startAddPointActivity(activity, 3, points.get(position).getMapX(), points.get(position).getMapY(), points.get(position).getPointId(), -1, 15.5F, 0.0F, points.get(position).getMapX(), points.get(position).getMapY());
        }
    }

    /**
     * position is the adapter index captured at bind time, view is the delete button that was
     * clicked, and holder is that button's row.
     */
    private void onDeleteClick(final int position, final MyPointViewHolder holder, final View view) {
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), activity.getResources().getString(R.string.font_path));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.areYouSure));
        builder.setTitle(activity.getResources().getString(R.string.delete));
        builder.setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, which) -> {
            try {
                JobManager jobManager = new JobManager(activity);
                // Only when deleteAddPointJobs returns true is the point deleted from PointStore
                // and removed from the list. notifyDataSetChanged then rebinds every row, so the
                // other rows' listeners are rebuilt with their shifted indices. Exceptions are
                // printed and otherwise ignored.
                boolean x = jobManager.deleteAddPointJobs(points.get(position).getPointId());
                if (x) {
                    PointStore pointStore = new PointStore(activity);
                    pointStore.deletePoint(points.get(position).getPointId());
                    points.remove(position);
                    dialog.cancel();
                    notifyDataSetChanged();
                } else {
                    // Otherwise the point stays in the list: its delete button is hidden and the
                    // tag switches to the server status text.
                    view.setVisibility(View.GONE);
                    holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusServer));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.no), (dialog, which) -> dialog.dismiss());
        // getButton returns the dialog's buttons only once the dialog exists, so the font is
        // applied after show(). The typeface used here is created anew from the same asset as the
        // field.
        AlertDialog alert = builder.show();
        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTypeface(typeface);
        button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setTypeface(typeface);
    }

    private void sharePoint(int position, View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        StringBuilder sb = new StringBuilder();
        if (points.get(position).getTitle() != null) {
            sb.append(points.get(position).getTitle());
            sb.append('\n');
        }
        if (points.get(position).getDescription() != null) {
            sb.append(points.get(position).getDescription());
            sb.append('\n');
        }
        MapPos wgsPos = MapView.webMercatorProjection.toWgs84(new MapPos(points.get(position).getMapX(), points.get(position).getMapY()));
        sb.append("http://maps.google.com/maps?").append("i=").append(points.get(position).getStatus()).append('&').append("q=").append(wgsPos.getY()).append(",").append(wgsPos.getX());
        shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share)));
    }

    /**
     * Hands the tapped point's id back to whatever started the activity, under the extra key
     * "pointId" with RESULT_OK, and then closes the activity.
     */
    private void returnPointId(int position, View view) {
        Intent i = new Intent();
        i.putExtra("pointId", points.get(position).getPointId());
        activity.setResult(Activity.RESULT_OK, i);
        activity.finish();
    }

    @Override
    public MyPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_my_point_adapter, null);
        return new MyPointViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyPointViewHolder holder, int position) {
        // A null title is shown as empty text.
        holder.titleView.setText(points.get(position).getTitle() == null ? "" : points.get(position).getTitle());

        // A null or blank description hides the view, but its text is still set either way.
        if (points.get(position).getDescription() == null || points.get(position).getDescription().trim().length() == 0) {
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        holder.descriptionView.setText(points.get(position).getDescription());

        // The point's icon name is turned into a drawable by LayerStyles.loadIcon.
        holder.iconView.setImageDrawable(LayerStyles.loadIcon(activity, points.get(position).getIcon()));
        // Fetched on each bind and captured by the edit listener, so onEditClick can check the
        // user's level.
        UserProfile profile = UserProfile.getInstance(activity);
        // Tag rules: status 0 is local. A status above 0 is server when lunchId is 0; with a
        // positive lunchId it is transparent-lunch or lunch, chosen by the transparent flag. Any
        // other combination, such as a negative status or a negative lunchId, hides the tag.
        // Example: status 2, lunchId 5 and transparent true show myPointStatusLunchTransparent.
        if (points.get(position).getStatus() == 0) {
            holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusLocal));
        } else if (points.get(position).getStatus() > 0 && points.get(position).getLunchId() == 0) {
            holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusServer));
        } else if (points.get(position).getStatus() > 0 && points.get(position).getLunchId() > 0 && points.get(position).isTransparent()) {
            holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusLunchTransparent));
        } else if (points.get(position).getStatus() > 0 && points.get(position).getLunchId() > 0) {
            holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusLunch));
        } else {
            holder.tagView.setVisibility(View.GONE);
        }
        // && binds tighter than ||, so edit is offered for local points and for server points with
        // lunchId 0, matching the status branches in onEditClick.
        if (points.get(position).getStatus() == 0 || points.get(position).getStatus() > 0 && points.get(position).getLunchId() == 0) {
            holder.editButton.setVisibility(View.VISIBLE);
        } else {
            holder.editButton.setVisibility(View.GONE);
        }
        // Listeners are replaced on every bind and capture this bind's position, so each one
        // refers to the index the row had when it was last bound.
        holder.editButton.setOnClickListener(vv -> onEditClick(position, profile, vv));
        // Only local points, with status 0, can be deleted.
        if (points.get(position).getStatus() == 0) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        holder.deleteButton.setOnClickListener(vv -> onDeleteClick(position, holder, vv));
        holder.shareButton.setVisibility(View.GONE);
        holder.shareButton.setOnClickListener(vv -> sharePoint(position, vv));
        // A tap on the row itself picks the point and finishes the activity.
        holder.itemView.setOnClickListener(vv -> returnPointId(position, vv));
        // Called on every bind, including for recycled rows.
        ViewAnimation.animate(holder.itemView, 2, 200, new OvershootInterpolator());
    }

    /**
     * Replaces the list reference only; no notify call is made here, so callers must refresh the
     * adapter themselves after a later swap.
     */
    public void setPoints(List<MyPoint> points) {
        this.points = points;
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    /**
     * Immutable point record. status, lunchId and transparent drive the adapter's tag, button and
     * edit-mode choices, and mapX and mapY are integer coordinates that sharePoint treats as Web
     * Mercator.
     */
    public static class MyPoint {
        public final int pointId;
        public final int lunchId;
        public final int status;
        public final String title;
        public final String description;
        public final String icon;
        public final int mapX;
        public final int mapY;
        public final boolean transparent;

        public MyPoint(int pointId, int lunchId, int status, String title, String description, String icon, int mapX, int mapY, boolean transparent) {
            this.pointId = pointId;
            this.lunchId = lunchId;
            this.status = status;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.mapX = mapX;
            this.mapY = mapY;
            this.transparent = transparent;
        }

        public String getDescription() {
            return description;
        }

        public int getPointId() {
            return pointId;
        }

        public int getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public int getLunchId() {
            return lunchId;
        }

        public int getMapX() {
            return mapX;
        }

        public int getMapY() {
            return mapY;
        }

        public boolean isTransparent() {
            return transparent;
        }
    }

    /**
     * Inner rather than static, so its constructor can use the adapter's typeface and activity.
     * Each row's views are looked up once here, the font is applied, and the three buttons get a
     * theme-colour SRC_ATOP tint.
     */
    public class MyPointViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView tagView;
        public final ImageView iconView;
        public final ImageButton editButton;
        public final ImageButton deleteButton;
        public final ImageButton shareButton;


        public MyPointViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvTitle);
            descriptionView = itemView.findViewById(R.id.tvDescription);
            tagView = itemView.findViewById(R.id.tvTag);
            iconView = itemView.findViewById(R.id.ivIcon);
            editButton = itemView.findViewById(R.id.btnEdit);
            deleteButton = itemView.findViewById(R.id.btnDelete);
            shareButton = itemView.findViewById(R.id.btnShare);

            titleView.setTypeface(typeface);
            descriptionView.setTypeface(typeface);
            tagView.setTypeface(typeface);
            editButton.setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            deleteButton.setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            shareButton.setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
