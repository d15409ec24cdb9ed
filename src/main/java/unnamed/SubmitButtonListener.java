/*
 * Runs the form's send flow from a button tap and keeps the blocking submit off the UI thread.
 */
package unnamed;

import android.os.Looper;
import android.view.View;

import org.zenvevex.map.traffic.mashadNew.FormActivity;

/**
 * The form's send button: checks the fields, then sends the form off the main thread behind a
 * progress dialog and tells the user how it went. A form kept for later closes the screen itself.
 */
public class SubmitButtonListener implements View.OnClickListener {
    private final FormActivity activity;

    public SubmitButtonListener(FormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // validate returns true when the input is invalid
        if (FormActivity.validate(activity))
            return;
        TextFormatter formatter = FormActivity.getTextFormatter(activity);
        // false only joins the letters and keeps the text in logical order.
        FormActivity.showProgressFor(activity, formatter.format("در حال ارسال...", false));
        // A plain thread, which nothing stops if the screen closes; the result callback therefore
        // checks isFinishing.
        new Thread(() -> {
            // sendForm may show a toast, which needs a looper on this thread
            Looper.prepare();
            // Blocks this worker until sending ends; the result is true when the form was sent.
            boolean sent = FormActivity.submit(activity);
            activity.runOnUiThread(() -> {
                // The progress dialog is dismissed even when the screen is already finishing.
                FormActivity.dismissProgressFor(activity);
                // A screen closed in the meantime gets no result dialog.
                if (activity.isFinishing())
                    return;
                // Success closes the form when its dialog button is pressed; failure leaves the
                // form open for another try.
                if (sent)
                    FormActivity.showDialogFor(activity, formatter.format("پیام شما ارسال شد. با تشکر", false),
                            (dialog, which) -> activity.finish());
                else
                    FormActivity.showDialogFor(activity, formatter.format("خطا در ارسال پیام، دوباره تلاش کنید", false), null);
            });
        }).start();
    }
}
