/*
 * Renders popup menu items as rows with an icon and a title. The constructor starts the adapter
 * empty, so items must be added through the inherited ArrayAdapter methods. A new row is inflated
 * once and gets the app fonts and a gray tint on its icon; a recycled row keeps those and only has
 * its title and icon image replaced.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.FontManager;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.PopupMenuItem;

public class IconMenuAdapter extends ArrayAdapter<PopupMenuItem> {
    public Context context;

    public IconMenuAdapter(Context context) {
        super(context , 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_image_selection_popup , parent , false);
            FontManager.applyFontsToViews(context, (ViewGroup) convertView);
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
            // The color filter stays on the ImageView, so a new image set on a recycled row is
            // still drawn gray.
            iconImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);

        titleTextView.setText(getItem(position).title);
        iconImageView.setImageResource(getItem(position).resId);

        return convertView;
    }
}
