/*
 * Shows a simple event card over the map. onCreateView inflates the layout and calls three steps
 * in order: bindViews3 looks up the title, description and icon views, setupCloseButton applies
 * fonts and sends HIDE_MENU, and loadArguments fills the views and centers the map. bind can later
 * replace the contents and position, but only after the views are bound.
 */
package detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevia.core.MapPos;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.mapui.MapBaseFragment;
import app.util2.DimenUtils;
import app.util2.FontManager;

public class EventDetailFragment extends MapBaseFragment {

    /**
     * Static, so every instance shares it; 115 minus 56 gives the 59 dp offset used when
     * centering.
     */
    public static int peekHeight3 = 115;

    public MapPos pos;
    public TextView tvTitle;
    public TextView tvDescription;
    public ImageView ivIcon;

    public void bind(String title, String description, int icon,
                     MapPos pos) {
        tvTitle.setText(title);
        tvDescription.setText(description);
        ivIcon.setImageResource(icon);

        this.pos = pos;
        updateMapPosition();
    }

    public MapPos getPosition() {
        return pos;
    }

    public final void bindViews3(View v) {
        tvTitle = v.findViewById(R.id.tvTitle);
        tvDescription = v.findViewById(R.id.tvDescription);
        ivIcon = v.findViewById(R.id.ivIcon);
    }

    public final void loadArguments() {
        tvTitle.setText(getArguments().getString("title"));
        tvDescription.setText(getArguments().getString("description"));
        ivIcon.setImageResource(getArguments().getInt("icon"));

        pos = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

        updateMapPosition();
    }

    public final void setupCloseButton(View v) {
        FontManager.applyFontsToViews(getActivity(), (ViewGroup) v);
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("HIDE_MENU"));
    }

    public void updateMapPosition() {
        // The offset keeps the event position visible above the card instead of hidden behind it.
        centerOnPos(pos, DimenUtils.dpToPx(getContext(), peekHeight3 - 56), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_detail_event, container, false);

        bindViews3(v);
        setupCloseButton(v);
        loadArguments();

        // Clears the activity's transitioning flag once the view is built, but only when the host
        // is a MainActivity2.
        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).transitioning = false;
        }

        return v;
    }
}
