/*
 * Builds a borderless dialog where the user types a name to register, or can go to a login screen
 * when the stored "ping_state" preference reads exactly "online". The constructor inflates the
 * layout, tints its icons and buttons, and wires the listeners; the submit button and the
 * keyboard's Done action both end in login. login saves the name to the user profile, registers it
 * through JobManager and closes the dialog; when online it also runs the jobs and holds a blocking
 * wait dialog for 10 seconds before posting onSuccess, and when offline it posts onSuccess at
 * once. The network banner and the login button's colour follow "ping_state", which the login and
 * retry taps check again after starting the ping service.
 */
package app.map.geo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ActivityLauncher;
import app.session.UserProfile;
import app.data.saved.JobManager;
import app.util2.FontManager;

import org.zenvevex.map.traffic.mashhad.R;


public class RegistrationDialog
{


    public Dialog dialog;
    public Activity activity;
    /**
     * Posted to the looper after a registration completes; when null, nothing follows
     * registration.
     */
    public Runnable onSuccess;
    /**
     * Any "ping_state" value other than exactly "online", including a missing key (read as ""), is
     * treated as offline everywhere in this class.
     */
    public SharedPreferences prefs;


    public RegistrationDialog(Activity activity, Runnable onSuccess)
    {
        this.activity = activity;
        this.onSuccess = onSuccess;

        dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        if (window != null)
        {
            // Android requires window features to be requested before content is set, so this must
            // stay ahead of setContentView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Outside taps do not close the dialog, but the back key still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_registeration);

        LinearLayout llBase = dialog.findViewById(R.id.llBase);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        ImageButton ibClose = dialog.findViewById(R.id.ibClose);
        EditText etName = dialog.findViewById(R.id.etName);
        TextView tvSubmit = dialog.findViewById(R.id.tvSubmit);
        TextView tvLogin = dialog.findViewById(R.id.tvLogin);
        TextView tvNetError = dialog.findViewById(R.id.tvNetError);

        FontManager.applyFontsToViews(activity, llBase);

        tvSubmit.getBackground()
                .setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        tvLogin.getBackground()
                .setColorFilter(activity.getResources().getColor(R.color.other_action), PorterDuff.Mode.SRC_ATOP);

        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same resource.
        ibClose.getDrawable().mutate()
                .setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        // Index 2 is the right-hand compound drawable (left, top, right, bottom), so the layout
        // must give these views a right drawable because it is used without a null check.
        tvTitle.getCompoundDrawables()[2].mutate()
                .setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        tvNetError.getCompoundDrawables()[2].mutate()
                .setColorFilter(activity.getResources().getColor(R.color.error), PorterDuff.Mode.SRC_ATOP);

        prefs = activity.getSharedPreferences("NESHAN", 0);

        // The offline state at build time shows the error banner and greys out login before the
        // user taps anything.
        if (!prefs.getString("ping_state", "").equals("online"))
        {
            tvNetError.setVisibility(View.VISIBLE);
            tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.gray));
        }


        ibClose.setOnClickListener(v -> onCloseClick(v));

        tvSubmit.setOnClickListener(v -> onSubmitClick(etName, v));

        // Returning false from the handler leaves the editor's default Done handling in place
        // after login runs.
        etName.setOnEditorActionListener((v, actionId, event) -> onEditorAction(etName, v, actionId, event));

        tvLogin.setOnClickListener(v -> onLoginClick(activity, tvNetError, tvLogin, v));

        tvNetError.setOnClickListener(v -> onRetryClick(activity, tvNetError, tvLogin, v));
    }

    private void onCloseClick(View view)
    {
        dialog.dismiss();
    }

    private void onSubmitClick(EditText etName, View view)
    {
        login(etName.getText().toString());
    }

    private boolean onEditorAction(EditText etName, TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            login(etName.getText().toString());
        }

        return false;
    }

    /**
     * Online: opens login and closes this dialog. Offline with the banner hidden: shows it, greys
     * the button and starts the ping service. Offline with the banner already showing: restarts
     * the ping, then re-reads the state and either toasts or restores the banner and button.
     */
    private void onLoginClick(Activity activity, TextView tvNetError, TextView tvLogin, View v)
    {
        if (prefs.getString("ping_state", "").equals("online"))
        {
            ActivityLauncher.startLoginActivity(activity);
            dialog.dismiss();
        }
        else
        {
            if (!tvNetError.isShown())
            {
                tvNetError.setVisibility(View.VISIBLE);
                tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.gray));
                ActivityLauncher.startPingService(activity);
            }
            else
            {
                ActivityLauncher.startPingService(activity);
                if (!prefs.getString("ping_state", "").equals("online"))
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_ping), Toast.LENGTH_LONG)
                            .show();
                else
                {
                    tvNetError.setVisibility(View.GONE);
                    tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.other_action));
                }
            }
        }

    }

    /**
     * The banner acts as a retry button: it restarts the ping and then either toasts or clears the
     * offline look.
     */
    private void onRetryClick(Activity activity, TextView tvNetError, TextView tvLogin, View v)
    {
        ActivityLauncher.startPingService(activity);
        if (!prefs.getString("ping_state", "").equals("online"))
            Toast.makeText(activity, activity.getResources().getString(R.string.no_ping), Toast.LENGTH_LONG).show();
        else
        {
            tvNetError.setVisibility(View.GONE);
            tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.other_action));
        }
    }

    /**
     * A blank name such as "  " trims to length 0 and only shows the error toast, leaving the
     * dialog open; a valid name is saved untrimmed.
     */
    public final void login(String name)
    {
        if (name.trim().length() > 0)
        {
            UserProfile userProfile = UserProfile.getInstance(activity);
            userProfile.setName(name);
            userProfile.save();
            JobManager jobManager = new JobManager(activity);
            jobManager.register(name);
            dialog.dismiss();

            if (prefs.getString("ping_state", "").equals("online"))
            {
                // runJobs uses a fresh JobManager instance, not the one that registered the name.
                jobManager = new JobManager(activity);
                jobManager.runJobs();
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(activity.getString(R.string.login_wait));
                // The wait dialog cannot be cancelled or closed by a touch, so it stays up until
                // onLoginTimeout.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // close the wait dialog after 10 seconds and continue
                new Handler().postDelayed(() -> onLoginTimeout(progressDialog), 10 * 1000);
            }
            else if (onSuccess != null)
                new Handler().post(onSuccess);
        }
        else
            Toast.makeText(activity, activity.getString(R.string.register_dialog_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs once, 10 seconds after an online login, and hands control to onSuccess only after the
     * wait dialog has gone.
     */
    private void onLoginTimeout(ProgressDialog progressDialog)
    {
        progressDialog.cancel();
        if (onSuccess != null)
            new Handler().post(onSuccess);
    }

    /**
     * The dialog is fully built in the constructor but only appears on screen here.
     */
    public void show2()
    {
        dialog.show();
    }


}
