/*
 * Shows leader board rows in a list. Items are added through the ArrayAdapter methods, and getView
 * fills one recycled or newly inflated row per item with its texts and avatar. The typeface is
 * loaded once per adapter and set only on freshly inflated rows, because a recycled row keeps it.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * Rows of the leader board: rank, avatar, name, details and score of each player.
 */
public class LeaderBoardAdapter extends ArrayAdapter<LeaderBoardAdapter.LeaderBoardItem> {

    public final Typeface typeface;

    public LeaderBoardAdapter(Context context) {
        // Resource id 0, because getView always inflates its own layout and never lets
        // ArrayAdapter build a row.
        super(context, 0);
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Only a new row needs the custom font; a reused convertView already got it when it was
        // inflated.
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_leader_board, parent, false);
            ((TextView) rowView.findViewById(R.id.rankTextView)).setTypeface(typeface);
            ((TextView) rowView.findViewById(R.id.nameTextView)).setTypeface(typeface);
            ((TextView) rowView.findViewById(R.id.detailsTextView)).setTypeface(typeface);
            ((TextView) rowView.findViewById(R.id.scoreTextView)).setTypeface(typeface);
        }
        // Every text is set on each call because a recycled row still shows the previous player's
        // values.
        LeaderBoardItem item = getItem(position);
        ((TextView) rowView.findViewById(R.id.rankTextView)).setText(item.rank);
        ((TextView) rowView.findViewById(R.id.nameTextView)).setText(item.name);
        ((TextView) rowView.findViewById(R.id.detailsTextView)).setText(item.details);
        ((TextView) rowView.findViewById(R.id.scoreTextView)).setText(item.value);
        // The else branch matters for recycled rows: without it, a player with no picture would
        // show the avatar of the player the row last held. While the picture loads, or if it
        // fails, ic_avatar is shown.
        ImageView avatar = rowView.findViewById(R.id.profileImageView);
        // a player without a picture keeps the default avatar
        if (item.pic != null && !item.pic.isEmpty())
            Picasso.with(getContext()).load(item.pic).placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar).into(avatar);
        else
            avatar.setImageResource(R.drawable.ic_avatar);
        return rowView;
    }

    /**
     * One entry of the board, as the server sends it: "id", "value" (the score), "name", "rowid"
     * (the rank), "Details" and "pic" (the avatar's address).
     */
    public static class LeaderBoardItem {
        public final int playerId;
        public final String value;
        public final String name;
        public final String rank;
        public final String details;
        public final String pic;

        public LeaderBoardItem(int playerId, String value, String name, String rank, String details, String pic) {
            this.playerId = playerId;
            this.value = value;
            this.name = name;
            this.rank = rank;
            this.details = details;
            this.pic = pic;
        }
    }
}
