/*
 * Shows a list of profile badges in a RecyclerView, with each row holding the badge image loaded
 * through Picasso and its title in a font read from assets. The context serves for inflation and
 * also as the hosting activity: it is cast to ProfileActivity to decide whether rows can be
 * tapped, and to FragmentActivity to show a detail dialog, so the adapter only works when given
 * such an activity. On the user's own profile, tapping a row packs that badge's id, title,
 * description and url into a Bundle for BadgeDetailFragment.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import app.session.UserProfile;
import ui.BadgeDetailFragment;

import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;

public class BadgeAdapter extends RecyclerView.Adapter<BadgeAdapter.BadgeViewHolder> {
    public final Context context;
    public final List<UserProfile.Badge> badges;

    public class BadgeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView badgeImage;
        public final TextView titleView;

        public BadgeViewHolder(View view) {
            super(view);
            // The typeface is built from the asset path given by the font_path string each time a
            // holder is created, so every new holder loads it again, while recycled holders reuse
            // theirs.
            Typeface create = Typeface.createFromAsset(BadgeAdapter.this.context.getAssets(), BadgeAdapter.this.context.getResources().getString(R.string.font_path));
            this.badgeImage = (ImageView) view.findViewById(R.id.badgeImageView);
            this.titleView = (TextView) view.findViewById(R.id.titleTextView);
            this.titleView.setTypeface(create);
        }
    }

    public BadgeAdapter(Context context, List<UserProfile.Badge> list) {
        this.context = context;
        this.badges = list;
    }

    @Override 
    public BadgeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new BadgeViewHolder(LayoutInflater.from(this.context).inflate(R.layout.row_badge, viewGroup, false));
    }

    @Override 
    public void onBindViewHolder(BadgeViewHolder badgeViewHolder, int i) {
        Picasso.with(this.context).load(this.badges.get(i).getUrl()).into(badgeViewHolder.badgeImage);
        badgeViewHolder.titleView.setText(this.badges.get(i).getTitle());
        // On other users' profiles no click listener is attached, so their badges open no dialog.
        if (((ProfileActivity) this.context).isOwnProfile()) {
            badgeViewHolder.itemView.setOnClickListener(view -> BadgeAdapter.this.showBadgeDialog(badgeViewHolder , view));
        }
    }

    private void showBadgeDialog(BadgeViewHolder badgeViewHolder , View view){
        // The position is read when the click happens rather than taken from onBindViewHolder, so
        // it reflects where the holder sits at that moment.
        int j = badgeViewHolder.getAdapterPosition();
        BadgeDetailFragment badgeDetailFragment = new BadgeDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", this.badges.get(j).getId());
        bundle.putString("title", this.badges.get(j).getTitle());
        bundle.putString("description", this.badges.get(j).getDescription());
        bundle.putString("url", this.badges.get(j).getUrl());
        badgeDetailFragment.setArguments(bundle);
        // The dialog is shown through a fresh transaction under the tag "badgeProfile".
        badgeDetailFragment.show(((FragmentActivity) this.context).getSupportFragmentManager().beginTransaction(), "badgeProfile");
    }

    @Override 
    public int getItemCount() {
        return this.badges.size();
    }
}
