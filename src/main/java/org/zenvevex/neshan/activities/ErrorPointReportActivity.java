/*
 * Lets the user report a problem with a map point whose id comes from the launching intent. Five
 * text views act as one single-choice group: onClick resets all their indicators, marks the tapped
 * one, stores its ErrorType ordinal in reasonIndex and relabels the next button. onNextClicked
 * then opens the add-point screen when the user's level allows an edit, or submits the report
 * through JobManager, asking the user to register first if no token is stored. A RESULT_OK from
 * the launched screen closes this one with a thanks toast.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.base.BaseActivity;

import app.map.geo.RegistrationDialog;
import app.feature.MapFeature;
import app.util2.FontManager;
import app.data.saved.JobManager;
import app.model2.PointError.ErrorType;
import app.session.UserProfile;
import app.data.LayerStyles;
import app.util.ActivityLauncher;
import app.util.ProfileUtils;

import org.zenvevex.map.traffic.mashhad.R;

public class ErrorPointReportActivity extends BaseActivity implements View.OnClickListener
{
    public TextView       nextButton;
    public EditText       descriptionInput;
    public TextView       subtitleView;

    public ImageButton    closeButton;

    public TextView       permanentCloseView;
    public TextView       doesNotExistView;
    public TextView       transferredView;
    public TextView       incorrectInfoView;
    public TextView       duplicateView;

    /**
     * Id of the reported point, read from the "poiID" extra; it stays 0 until readIntentExtras
     * runs.
     */
    public int            poiId       = 0;
    /**
     * Ordinal of the chosen ErrorType, or -1 while nothing is chosen; onNextClicked will not
     * proceed while it is -1.
     */
    public int            reasonIndex = -1;

    private void onNextClicked(View view) {
        if(reasonIndex > -1){
            MapFeature poi = LayerStyles.getPointById(getBaseContext(), poiId);
            // reasonIndex was set from an ordinal in onClick, so indexing values() with it gives
            // back the same constant.
            switch (ErrorType.values()[reasonIndex]){
                case Transferred:
                    // Transferred opens the add-point screen with request code 10 at the point's
                    // current position only when the level is above 1 and the point was found; for
                    // example a level-1 user, or a null point, falls through to submitReport.
                    if(UserProfile.getInstance(this).getLevel() > 1 && poi != null)
                        ActivityLauncher.startAddPointActivity(this,10, poi.getPosition().getX(), poi.getPosition().getY(), poi.getPointId(), -1,15.5f,0,poi.getPosition().getX(), poi.getPosition().getY());
                    else
                        submitReport();
                    break;
                case IncorrectInformation:
                    // IncorrectInformation uses request code 11 and needs a level above 2, the
                    // same threshold readIntentExtras uses to hide this option below level 3.
                    if(UserProfile.getInstance(this).getLevel() > 2&& poi != null)
                        ActivityLauncher.startAddPointActivity(this,11, poi.getPosition().getX(), poi.getPosition().getY(), poi.getPointId(), -1,15.5f,0,poi.getPosition().getX(), poi.getPosition().getY());
                    else
                        submitReport();
                    break;
                default:
                    submitReport();
                    break;
            }

        } else {
            Toast.makeText(this,R.string.please_select_one_item,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closing behaves like the system back action.
     */
    private void onCloseClicked(View view) {
        onBackPressed();
    }

    public final void finishWithThanks() {
        Toast.makeText(this, getString(R.string.error_report_tnx), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Precondition: reasonIndex must be a valid ordinal, so this is called only from onClick after
     * one is set. The two reasons that lead to another screen get the "next" label with a chevron;
     * all others get "submit" with a check mark.
     */
    public final void updateNextButton()
    {
        if(ErrorType.values()[reasonIndex] == ErrorType.Transferred || ErrorType.values()[reasonIndex]  == ErrorType.IncorrectInformation)
        {
            nextButton.setText(R.string.next);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_chevron_left_white_24dp), null, null, null);
        }
        else
        {
            nextButton.setText(R.string.submit);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_done_white_24dp), null, null, null);
        }
        // The icon was set in the left slot, index 0, and comes untinted, so it is tinted here.
        nextButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    public final void bindViews()
    {
        nextButton = findViewById(R.id.tvNext);
        subtitleView = findViewById(R.id.tvSubtitle);
        closeButton = findViewById(R.id.ibClose);

        permanentCloseView = findViewById(R.id.tvPermanentClose);
        doesNotExistView = findViewById(R.id.tvDoesNotExist);
        transferredView = findViewById(R.id.tvTransferred);
        incorrectInfoView = findViewById(R.id.tvIncorrectInformation);
        duplicateView = findViewById(R.id.tvDuplicate);

        descriptionInput = findViewById(R.id.etDescription);

        // Keeps the keyboard hidden when the screen opens, even though descriptionInput can take
        // text.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    public final void setListeners()
    {
        // All five reason views share this activity's onClick, which tells them apart by view id.
        permanentCloseView.setOnClickListener(this);
        doesNotExistView.setOnClickListener(this);
        transferredView.setOnClickListener(this);
        incorrectInfoView.setOnClickListener(this);
        duplicateView.setOnClickListener(this);

        nextButton.setOnClickListener(view -> onNextClicked(view));
        closeButton.setOnClickListener(view -> onCloseClicked(view));
    }
    public final void readIntentExtras()
    {
        // Extras are read without checks, so the launching intent must carry both "poiID" and
        // "detail".
        poiId = getIntent().getExtras().getInt("poiID");
        subtitleView.setText(getIntent().getExtras().getString("detail"));

        // Hides the options the user's level cannot use: Transferred below level 2 and
        // IncorrectInformation below 3, matching the thresholds in onNextClicked.
        if(UserProfile.getInstance(this).getLevel() < 2)
            transferredView.setVisibility(View.GONE);
        if(UserProfile.getInstance(this).getLevel() < 3)
            incorrectInfoView.setVisibility(View.GONE);
    }
    /**
     * Must run after bindViews. Slot 2 holds the right-hand radio icon on each reason view and
     * slot 0 the left icon on the next button; all get the theme color.
     */
    public final void tintIcons()
    {
        FontManager.applyFonts(this);

        permanentCloseView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        doesNotExistView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        transferredView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        incorrectInfoView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        duplicateView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // mutate gives the next button's drawable its own state, so this tint does not carry over
        // to other uses of the same drawable.
        nextButton.getCompoundDrawables()[0].mutate().setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }
    
    public final void submitReport() {
        // With a stored token, the report is queued with the point id, the reason ordinal and the
        // trimmed description, and the screen closes; without one, a registration dialog opens
        // whose callback retries.
        if(ProfileUtils.hasStoredToken(getBaseContext())) {
            JobManager jobManager = new JobManager(getBaseContext());
                    jobManager.pointErrorReport(
                            poiId,
                            reasonIndex,
                            descriptionInput.getText().toString().trim(),
                    null);

            finishWithThanks();
        }
        else{
            // Ask the user to register, then retry the submission
            new RegistrationDialog(ErrorPointReportActivity.this, this::onLoginRetry).show2();
        }
    }
    private void onLoginRetry()
    {
        // Re-entering submitReport checks the token again, so if registration stored none the
        // dialog simply reappears.
        submitReport();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, whatever the request code, finishes with thanks; other results leave the
        // form open.
        if (resultCode == RESULT_OK)
            finishWithThanks();
    }

    @Override
    public void onClick(View v)
    {
        // Every indicator is reset to unchecked first, so only the tapped view ends up checked.
        permanentCloseView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        doesNotExistView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        transferredView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        incorrectInfoView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        duplicateView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);

        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_checked_white_24dp), null);

        // Newly set drawables come untinted, so all five are tinted again after each tap.
        permanentCloseView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        doesNotExistView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        transferredView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        incorrectInfoView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        duplicateView.getCompoundDrawables()[2].setColorFilter(this.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        // Maps the tapped view's id to its ErrorType ordinal; an id not listed leaves reasonIndex
        // unchanged.
        switch (v.getId())
        {
            case R.id.tvPermanentClose:
                reasonIndex = ErrorType.PermanentClose.ordinal();
                break;
            case R.id.tvDoesNotExist:
                reasonIndex = ErrorType.NotExist.ordinal();
                break;
            case R.id.tvTransferred:
                reasonIndex = ErrorType.Transferred.ordinal();
                break;
            case R.id.tvIncorrectInformation:
                reasonIndex = ErrorType.IncorrectInformation.ordinal();
                break;
            case R.id.tvDuplicate:
                reasonIndex = ErrorType.Duplicate.ordinal();
                break;
        }
        updateNextButton();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_point_report);
        // Views are bound before tinting, reading extras and adding listeners, since each of those
        // uses the fields bindViews sets.
        bindViews();
        tintIcons();
        readIntentExtras();
        setListeners();
    }
}
