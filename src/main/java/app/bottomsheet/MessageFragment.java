/*
 * Shows a closable message whose icon and text come from the fragment's arguments. The close
 * button hands control to MainActivity2's back handling.
 */
package app.bottomsheet;

import app.ui.base.BaseFragment;

import app.data.LayerStyles;
import app.util2.StringUtils;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class MessageFragment extends BaseFragment {

    public ImageView iconView;
    public TextView messageView;
    public ImageButton closeButton;

    @Override
    public View createView(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.float_message_fragment, null);
        iconView = rootView.findViewById(R.id.ivIcon);
        messageView = rootView.findViewById(R.id.tvMessage);
        closeButton = rootView.findViewById(R.id.ibClose);
        return rootView;
    }

    @Override
    public void initListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    @Override
    public void initData() {
        // Arguments are required here. A non-empty iconName loads a named icon through
        // LayerStyles. Otherwise the resId image is shown, tinted with the colorId color using
        // SRC_ATOP.
        String iconName = getArguments().getString("iconName");
        if (StringUtils.isNotEmpty(iconName))
            iconView.setImageDrawable(LayerStyles.loadIcon(getActivity(), iconName));
        else {
            iconView.setImageResource(getArguments().getInt("resId"));
            iconView.setColorFilter(getResources().getColor(getArguments().getInt("colorId")), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        messageView.setText(getArguments().getString("message"));
    }

    @Override
    public void initViews() {
    }

    /**
     * Closing runs the same path as a back press in MainActivity2.
     */
    private void onCloseClicked(View closeButton) {
        ((MainActivity2) getActivity()).handleBackNavigation();
    }
}
