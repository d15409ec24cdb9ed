/*
 * Click listener that holds the form screen and forwards each tap to its static camera launcher.
 */
package unnamed;

import android.view.View;

import org.zenvevex.map.traffic.mashadNew.FormActivity;

/**
 * The form's camera button: takes a photo to attach.
 */
public class CameraButtonListener implements View.OnClickListener {
    private final FormActivity activity;

    public CameraButtonListener(FormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        FormActivity.launchCamera(activity);
    }
}
