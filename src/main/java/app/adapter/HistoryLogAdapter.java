/*
 * Renders a list of history entries as rows. Each row shows either a badge image, loaded by
 * Picasso from the entry's badge URL, or a signed and coloured score, plus a description and a
 * time. The adapter loads one font from assets when it is built. It applies that font to the text
 * views only when a row layout is freshly inflated, so recycled rows keep the font they were given
 * at inflation.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zenvevex.map.traffic.mashhad.R;

import com.squareup.picasso.Picasso;

public class HistoryLogAdapter extends ArrayAdapter<HistoryLogAdapter.HistoryLogEntry> {

    /**
     * Shared by every row, so the font asset named by the font_path string resource is read once
     * per adapter rather than once per row.
     */
    public final Typeface typeface;

    public HistoryLogAdapter(Context context) {
        super(context, 0);
        typeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getResources().getString(R.string.font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Only a newly inflated row gets the font; a recycled convertView already had it set when
        // it was first inflated.
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_history_log, null);

            TextView scoreTextView = rowView.findViewById(R.id.scoreTextView);
            TextView descriptionTextView = rowView.findViewById(R.id.descriptionTextView);
            TextView timeTextView = rowView.findViewById(R.id.timeTextView2);

            scoreTextView.setTypeface(typeface);
            descriptionTextView.setTypeface(typeface);
            timeTextView.setTypeface(typeface);
        }

        // Views are looked up again on every call, for new and recycled rows alike, because no
        // holder caches them.
        ImageView circleImageView = rowView.findViewById(R.id.circleImageView);
        ImageView badgeImageView = rowView.findViewById(R.id.badgeImageView);
        TextView scoreTextView = rowView.findViewById(R.id.scoreTextView);
        TextView descriptionTextView = rowView.findViewById(R.id.descriptionTextView);
        TextView TimeTextView = rowView.findViewById(R.id.timeTextView2);

        RelativeLayout badgeLayout = rowView.findViewById(R.id.badgeLayout);
        RelativeLayout scoreLayout = rowView.findViewById(R.id.scoreLayout);

        // A non-empty badge URL takes priority over the score: the badge layout is shown and the
        // score layout hidden. The URL must not be null, since its length is read directly.
        if (getItem(position).getBadgeUrl().length() > 0) {
            // INVISIBLE rather than GONE keeps the hidden layout's space, so the badge and score
            // variants occupy the same area.
            scoreLayout.setVisibility(View.INVISIBLE);
            badgeLayout.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(getItem(position).getBadgeUrl()).into(badgeImageView);


        } else {
            badgeLayout.setVisibility(View.INVISIBLE);
            scoreLayout.setVisibility(View.VISIBLE);
            // The text comes from getScore(), and its first character decides the sign, circle and
            // colour.
            String scoreText = getItem(position).getScore();
            // A null or empty value skips the sign, circle and colour changes, but the text is
            // still set, so a null clears the view.
            if (scoreText != null && !scoreText.equals("")) {
                // Example: "12" becomes "+12" with the positive circle and colour, while "-5"
                // stays as it is with the negative ones; "0" counts as positive and shows "+0".
                if (scoreText.charAt(0) != '-') {
                    scoreText = "+" + scoreText;
                    circleImageView.setImageResource(R.drawable.history_log_positive);
                    scoreTextView.setTextColor(getContext().getResources().getColor(R.color.positive_color));
                } else {
                    circleImageView.setImageResource(R.drawable.history_log_negative);
                    scoreTextView.setTextColor(getContext().getResources().getColor(R.color.negative_color));
                }
            }
            scoreTextView.setText(scoreText);
        }

        // Description and time are set whichever of the badge or score layouts is showing.
        descriptionTextView.setText(getItem(position).getDescription());
        TimeTextView.setText(getItem(position).getTime());

        return rowView;
    }

    /**
     * Immutable row data of four strings; getView reads badgeUrl with length(), so it is expected
     * to be non-null, with an empty string meaning no badge.
     */
    public static class HistoryLogEntry {
        public final String badgeUrl;
        public final String description;
        public final String score;
        public final String time;

        public HistoryLogEntry(String badgeUrl, String description, String score, String time) {
            this.badgeUrl = badgeUrl;
            this.description = description;
            this.score = score;
            this.time = time;
        }

        public String getBadgeUrl() {
            return badgeUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getScore() {
            return time;
        }

        public String getTime() {
            return score;
        }
    }

}
