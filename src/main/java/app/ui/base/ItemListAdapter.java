/*
 * List adapter over a caller-supplied list. Count and items come straight from the list, every id
 * is 0, and getView returns null, so rows appear only when a subclass overrides it.
 */
package app.ui.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter class for handling lists of items
 */
public class ItemListAdapter extends BaseAdapter {
    public List<?> items;

    public ItemListAdapter(List<?> items) {
        this.items = items;
    }

    public List<?> getItems() {
        return items;
    }

    public void setItems(List<?> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list throws NullPointerException here.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
