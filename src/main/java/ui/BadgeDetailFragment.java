/*
 * Shows a badge in a dialog sized to 80 percent of the screen, with a title, a description and an
 * image URL taken from its arguments. onCreateView loads the typeface, inflates the layout and
 * binds the views, which fills them at once. onResume and onConfigurationChanged both recompute
 * the window size from the current display metrics.
 */
package ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import org.zenvevex.map.traffic.mashhad.R;

public class BadgeDetailFragment extends DialogFragment {

    public Typeface typeface;
    public ImageView badgeImage;

    public TextView titleView;
    public TextView descriptionView;

    @Override
    public void onResume() {
        super.onResume();
        Window window;
        int width;
        int height;

        window = getDialog().getWindow();
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;

        // Example: on a 1080 by 1920 pixel display the window becomes 864 by 1536; the int casts
        // drop any fraction.
        window.setLayout((int)(width * 0.8), (int)(height * 0.8));
        window.setGravity(17);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Removing the title has to be requested before content is set, which is why it is done as
        // the dialog is created.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    /**
     * The typeface must already be set, as onCreateView does, because it is applied here.
     */
    public final void bindViews(View v) {
        badgeImage = (ImageView) v.findViewById(R.id.imgbadge);

        titleView = (TextView) v.findViewById(R.id.txttitle);
        descriptionView = (TextView) v.findViewById(R.id.txtdescription);

        titleView.setTypeface(typeface);
        descriptionView.setTypeface(typeface);

        loadContent();
    }

    public final void loadContent() {

        // The arguments must have been set. A missing key gives null text, or a null URL passed to
        // Picasso.
        String title = getArguments().getString("title");
        String description = getArguments().getString("description");
        String url = getArguments().getString("url");

        titleView.setText(title);
        descriptionView.setText(description);

        // Picasso loads the image asynchronously into badgeImage.
        Picasso.with(getActivity())
                .load(url)
                .into(badgeImage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
        View root = inflater.inflate(R.layout.fragment_badge_profile, container, false);

        bindViews(root);

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Window window;
        int width;
        int height;

        // If the dialog or its window is unavailable, the exception is logged and resizing is
        // skipped.
        try {
            window = getDialog().getWindow();
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {

            window.setLayout((int)(width * 0.8), (int)(height * 0.8));
            window.setGravity(17);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
