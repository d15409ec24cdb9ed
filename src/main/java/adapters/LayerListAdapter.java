/*
 * Shows LayerItem2 entries as single text rows from row_add_point_category, and uses the same row
 * for the closed spinner and its drop-down. The typeface is built from assets once per adapter and
 * set on a row only when the row is inflated. Only the items added to the adapter are shown, not
 * their children.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * Rows of categories or layers in the add-point wizard's first step, by title in the app's font;
 * ids are positions. A category item carries its layers as children.
 */
public class LayerListAdapter extends ArrayAdapter<LayerListAdapter.LayerItem2> {

    public final Typeface typeface;

    public static class LayerItem2 {
        public final String title;
        public final int id;
        /**
         * Empty for a layer item and filled only for a category. getView never shows these nested
         * items.
         */
        public final List<LayerItem2> children = new ArrayList<>();

        public LayerItem2(String title, int id) {
            this.title = title;
            this.id = id;
        }

        @Override
        public String toString() {
            // ArrayAdapter's default text and filtering use toString, so returning the title keeps
            // them matching the row.
            return title;
        }
    }

    public LayerListAdapter(Context context) {
        // Resource 0 is passed because getView inflates row_add_point_category itself.
        super(context, 0);
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout = convertView;
        if (layout == null) {
            layout = LayoutInflater.from(getContext()).inflate(R.layout.row_add_point_category, parent, false);
            ((TextView) layout.findViewById(R.id.simple_list_item_text)).setTypeface(typeface);
        }
        TextView tv = (TextView) layout.findViewById(R.id.simple_list_item_text);
        tv.setText(getItem(position).title);
        return layout;
    }
}
