/*
 * Renders a "what's new" list in which each item's type picks the row layout: header, separator or
 * child. Rows other than separators show the item's description parsed as HTML, in a font loaded
 * once in the constructor, plus an icon chosen by type. Every getView call inflates a new row and
 * ignores the recycled view, so a row's layout always matches its item type.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.model.gson.WhatsNewType;

public class WhatsNewAdapter extends ArrayAdapter<WhatsNewSubItem> {
    public Typeface typeface;

    public WhatsNewAdapter(Context context, List<WhatsNewSubItem> list) {
        super(context, 0);
        // The given items are copied into the adapter at construction.
        addAll(list);
        this.typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override 
    public boolean isEnabled(int i) {
        // Returning false for every position keeps any row from being selected or clicked.
        return false;
    }

    @Override 
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (((WhatsNewSubItem) getItem(i)).type == WhatsNewType.Main) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_header, viewGroup, false);
        } else if (((WhatsNewSubItem) getItem(i)).type == WhatsNewType.Separator) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_separator, viewGroup, false);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_child, viewGroup, false);
        }
        // Separator rows are returned as inflated, without looking up tv or iv.
        if (((WhatsNewSubItem) getItem(i)).type != WhatsNewType.Separator) {
            TextView textView = (TextView) view.findViewById(R.id.tv);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv);
            textView.setTypeface(this.typeface);
            textView.setText(Html.fromHtml(((WhatsNewSubItem) getItem(i)).desc));
            // A type with no case here keeps the icon its layout defines.
            switch (((WhatsNewSubItem) getItem(i)).type) {
                case NewFeature:
                    imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_star_yellow_700_18dp));
                    break;
                case Optimization:
                    imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_settings_black_18dp));
                    break;
                case BugFix:
                    imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bug_report_black_18dp));
                    break;
                case Main:
                    // Header rows keep their layout's icon and only tint it with the theme color;
                    // mutate gives this drawable its own state, so the tint does not spread to
                    // other users of the same drawable resource.
                    imageView.getDrawable().mutate().setColorFilter(getContext().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    break;
            }
        }
        return view;
    }
}
