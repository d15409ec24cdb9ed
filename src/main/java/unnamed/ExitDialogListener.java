/*
 * Dialog button listener bound to a single form screen, given to it at construction.
 */
package unnamed;

import android.content.DialogInterface;

import org.zenvevex.map.traffic.mashadNew.FormActivity;

/**
 * The "yes" answer of the form's leave dialog: closes the form without sending.
 */
public class ExitDialogListener implements DialogInterface.OnClickListener {
    private final FormActivity activity;

    public ExitDialogListener(FormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before finish so it is not left attached to the closing window.
        dialog.dismiss();
        activity.finish();
    }
}
