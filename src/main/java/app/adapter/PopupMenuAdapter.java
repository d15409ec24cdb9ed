/*
 * Shows ActionPopupItem titles in framework simple_list_item_1 rows with the app's light typeface,
 * and reports each item's action id as its row id.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.zenvevex.neshan.model.ActionPopupItem;

import app.util2.FontManager;

/**
 * Rows of a "more" menu popup. An item's id is its action id, so click listeners get the action
 * rather than the row position.
 */
public class PopupMenuAdapter extends ArrayAdapter<ActionPopupItem> {
    public Context context;

    public PopupMenuAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids assume each action id appears only once in the adapter; two items with one id
        // would be treated as the same row.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of simple_list_item_1 is a TextView, which makes the casts valid. The font
            // is set only on inflation because recycled rows keep it.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            ((TextView) convertView).setTypeface(FontManager.getInstance(context).getLightTypeface());
        }
        ((TextView) convertView).setText(getItem(position).title);
        return convertView;
    }
}
