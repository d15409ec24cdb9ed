package detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallevia.core.MapPos;

import java.util.Locale;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.widget.TouchImageView;

import com.squareup.picasso.Picasso;
import app.mapui.MapBaseFragment;
import app.util2.DimenUtils;
import app.util2.FontManager;

/**
 * Detail panel for a traffic camera: shows its title and downloads its current image, with a
 * spinner shown until the image is loaded.
 */
public class CameraDetailFragment extends MapBaseFragment {

    /**
     * Assumed sheet height in dp, used to centre the camera above the panel.
     */
    public static int peekHeight2 = 339;

    public int camId;
    public MapPos pos;
    public TextView tvTitle;
    public TouchImageView iv;
    public ProgressBar pBar;

    /**
     * Runs on every layout change of the image; the spinner is hidden once a drawable is present,
     * since that is taken as the sign the download has finished.
     */
    private void onPhotoLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (iv.getDrawable() != null) {
            iv.setBackgroundColor(getResources().getColor(R.color.gray));
            pBar.setVisibility(View.GONE);
        }
    }

    public void setCamera(int camId, String title, MapPos pos) {

        this.camId = camId;
        this.pos = pos;

        tvTitle.setText(title);

        // Clears the previous camera's image so it isn't shown while the new one loads.
        iv.setImageDrawable(null);
        iv.setBackgroundColor(getResources().getColor(R.color.white));

        updateMapPosition();
        loadImage();
    }

    public int getCamId() {
        return camId;
    }

    public final String buildImageUrl(int camId) {
        // Locale.US keeps the id in ASCII digits, because in locales such as Persian %d would
        // print other digit forms into the URL.
        return String.format(Locale.US, "%scontroller.php?module=NativeV5&method=getCameraImage&id=%d", "http://lbs-server.example/", camId);
    }

    public final void bindViews2(View v) {
        tvTitle = v.findViewById(R.id.tvTitle);
        iv = v.findViewById(R.id.ivImage);
        pBar = v.findViewById(R.id.pBar);
    }

    public final void loadArguments() {
        camId = getArguments().getInt("cam_id", 0);
        String title = getArguments().getString("title", "");
        // Missing "x" or "y" read as 0.0, which centres the map on 0,0.
        pos = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

        tvTitle.setText(title);

        updateMapPosition();
        loadImage();
    }

    // This method downloads the actual image from the server and shows it to the user.
    public final void loadImage() {
        // We start a loading spinner (ProgressBar) so the user knows something is happening.
        pBar.setVisibility(View.VISIBLE);

        // We use an image loading library (Picasso) to fetch the camera picture from the network.
        // "buildImageUrl" creates the link to the specific camera's image on the server.
        Picasso.with(getContext()).load(buildImageUrl(camId)).into(iv);

        // This listener watches if the image view changes its size or position.
        // It triggers the method that makes the loading spinner disappear once the image is visible.
        iv.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onPhotoLayoutChanged(v, left, top, right,
                bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    public final void initCloseButton(View v) {
        FontManager.applyFontsToViews(getActivity(), (ViewGroup) v);
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("HIDE_MENU"));
    }

    public void updateMapPosition() {
        // The 56 dp taken off the peek height leaves the camera visible above the panel.
        centerOnPos(pos, DimenUtils.dpToPx(getContext(), peekHeight2 - 56), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_detail_camera, container, false);

        bindViews2(v);
        initCloseButton(v);
        loadArguments();

        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).transitioning = false;
        }

        return v;
    }
}
