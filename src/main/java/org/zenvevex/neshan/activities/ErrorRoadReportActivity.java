/*
 * Lets the user report errors in one road segment passed in through the intent, together with the
 * map point that was tapped. setupViews finds and prepares the widgets, and loadRoadFromIntent
 * then fills the labels with the road's name and type. While the user picks options,
 * onCheckedChanged keeps the checkboxes and radio buttons consistent, guarded by isUpdating
 * against its own nested events. The send label runs submitReport, which checks hasSelection and
 * asks for registration when no token is stored. Otherwise it builds a Review from the widget
 * states, passes it to JobManager and closes the screen.
 */
package org.zenvevex.neshan.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.base.BaseActivity;

import app.util.ProfileUtils;
import app.util.RoadLookup;

import app.data.saved.JobManager;

import java.util.Locale;

import app.map.geo.RegistrationDialog;

import app.model2.RoadSegment;
import app.model2.Review;

import app.util2.FontManager;

import org.zenvevex.map.traffic.mashhad.R;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ErrorRoadReportActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Read from the "road" extra. Its oneway value steers the direction options: 1 offers the
     * one-way/two-way choice, and 0 switches the direction label to its one-way wording.
     */
    public RoadSegment road;
    /**
     * Taken from the "X" and "Y" extras, defaulting to 0 when absent, and copied unchanged into
     * the Review's x and y.
     */
    public double tapX, tapY;

    public TextView sendLabel;
    public EditText nameInput;
    public HtmlTextView nameText;
    public TextView shapeText;
    public TextView publicText;
    public TextView closeText;
    public TextView directionText;
    public TextView limitText;
    public TextView subtitleText;
    public EditText descriptionInput;
    public RadioButton oneWayRadio;
    public RadioButton twoWayRadio;
    public RadioButton underConstructionRadio;
    public RadioButton asphaltRadio;
    public RadioButton excavationRadio;
    public RadioButton etcRadio;
    public CheckBox shapeCheckBox;
    public CheckBox nameCheckBox;
    public CheckBox directionCheckBox;
    public CheckBox publicCheckBox;
    public CheckBox closeCheckBox;
    public CheckBox limitCheckBox;
    public CheckBox uturnCheckBox;
    public ImageButton closeButton;
    /**
     * Panels that onCheckedChanged shows or hides; uturnOptions is shown only for non-residential
     * road types.
     */
    public View limitOptions;
    public View directionOptions;
    public View uturnOptions;


    public final void setupViews() {
        sendLabel = (TextView) findViewById(R.id.tvSend);
        nameInput = (EditText) findViewById(R.id.etName);
        nameText = (HtmlTextView) findViewById(R.id.tvName);
        shapeText = (TextView) findViewById(R.id.tvShape);
        publicText = (TextView) findViewById(R.id.tvPublic);
        closeText = (TextView) findViewById(R.id.tvClose);
        limitText = (TextView) findViewById(R.id.tvLimit);
        directionText = (TextView) findViewById(R.id.tvDirection);
        subtitleText = (TextView) findViewById(R.id.tvSubtitle);
        descriptionInput = (EditText) findViewById(R.id.etDescription);

        oneWayRadio = (RadioButton) findViewById(R.id.rbOneWay);
        twoWayRadio = (RadioButton) findViewById(R.id.rbTwoWay);

        shapeCheckBox = (CheckBox) findViewById(R.id.chkShape);
        directionCheckBox = (CheckBox) findViewById(R.id.chkDirection);
        publicCheckBox = (CheckBox) findViewById(R.id.chkPublic);
        closeCheckBox = (CheckBox) findViewById(R.id.chkClose);
        limitCheckBox = (CheckBox) findViewById(R.id.chkLimit);
        uturnCheckBox = (CheckBox) findViewById(R.id.chkUturn);
        nameCheckBox = (CheckBox) findViewById(R.id.chkName);

        directionOptions = findViewById(R.id.llDirectionOptions);
        limitOptions = findViewById(R.id.llLimitOptions);
        uturnOptions = findViewById(R.id.llUturn);

        View layClose = findViewById(R.id.llClose);

        // The name input and both option panels start hidden and appear only when their checkbox
        // is ticked.
        nameInput.setVisibility(View.GONE);
        directionOptions.setVisibility(View.GONE);
        limitOptions.setVisibility(View.GONE);

        underConstructionRadio = (RadioButton) findViewById(R.id.rbUnderConstruction);
        asphaltRadio = (RadioButton) findViewById(R.id.rbAsphalt);
        excavationRadio = (RadioButton) findViewById(R.id.rbExcavation);
        etcRadio = (RadioButton) findViewById(R.id.rbEtc);

        closeButton = (ImageButton) findViewById(R.id.ibClose);

        FontManager.applyFonts(this);

        // The close label is always drawn in a fixed gray.
        int err_color = Color.parseColor("#939393");
        TextView tvClose = (TextView) findViewById(R.id.tvClose);
        tvClose.setTextColor(err_color);

        // Index 0 of getCompoundDrawables is the left drawable, so tvSend needs one there.
        // mutate() gives this view its own drawable state, so the theme tint does not reach other
        // views that use the same resource.
        Drawable send = sendLabel.getCompoundDrawables()[0];
        send.mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        setListeners();
        layClose.setVisibility(View.GONE);
        // Moving focus off the description field and hiding the soft input keeps the keyboard
        // closed when the screen opens.
        descriptionInput.clearFocus();
        nameCheckBox.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The activity itself is the one listener for every box and radio here and dispatches on the
     * view id. The shape checkbox is not registered, so it matters only when submitReport reads
     * it.
     */
    public final void setListeners() {
        sendLabel.setOnClickListener(this::onSendClick);
        closeButton.setOnClickListener(this::onCloseClick);

        nameCheckBox.setOnCheckedChangeListener(this);
        directionCheckBox.setOnCheckedChangeListener(this);
        limitCheckBox.setOnCheckedChangeListener(this);
        closeCheckBox.setOnCheckedChangeListener(this);
        publicCheckBox.setOnCheckedChangeListener(this);
        oneWayRadio.setOnCheckedChangeListener(this);
        twoWayRadio.setOnCheckedChangeListener(this);
        underConstructionRadio.setOnCheckedChangeListener(this);
        asphaltRadio.setOnCheckedChangeListener(this);
        excavationRadio.setOnCheckedChangeListener(this);
        etcRadio.setOnCheckedChangeListener(this);
        uturnCheckBox.setOnCheckedChangeListener(this);
    }

    public final void loadRoadFromIntent() {
        road = getIntent().getExtras().getParcelable("road");
        tapX = getIntent().getDoubleExtra("X", 0);
        tapY = getIntent().getDoubleExtra("Y", 0);

        if (road != null) {
            // The road type text is derived from the highway tag and inserted into each error
            // label below.
            String type = RoadLookup.toPersianRoadType(road.highway);

            subtitleText.setText(road.name);
            if (road.hasName(this)) {
                // Masking with 0xFFFFFF drops the alpha byte so %06X yields six hex digits; for
                // example 0xFF2196F3 gives "#2196F3".
                String format = getString(R.string.report_road_error_invalid_name, String.format(Locale.ENGLISH, "#%06X", (0xFFFFFF & getResources().getColor(R.color.theme_color))), road.name);
                nameText.setHtml(format);
            } else
                nameText.setText(R.string.report_road_error_no_name);

            publicText.setText(getString(R.string.report_road_error_not_public, type));
            closeText.setText(getString(R.string.report_road_error_close, type));
            limitText.setText(getString(R.string.report_road_error_limit, type));
            shapeText.setText(getString(R.string.report_road_error_shape, type));

            boolean notResidential = RoadLookup.isNotResidential(road.highway);
            uturnOptions.setVisibility(notResidential ? View.VISIBLE : View.GONE);

            // Only a road whose oneway is 0 gets the one-way wording; for any other value the
            // label keeps its layout text.
            if (road.oneway != null && road.oneway == 0)
                directionText.setText(getString(R.string.report_road_error_direction_oneway, type));

        }
    }

    private void onSendClick(View view) {
        submitReport();
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * When nothing is chosen, hasSelection's toast is the only effect. Without a stored token, a
     * RegistrationDialog is shown whose callback, retrySend, reruns this whole method, so the
     * widgets are read again at that point.
     */
    public final void submitReport() {
        if (hasSelection()) {
            if (ProfileUtils.hasStoredToken(getBaseContext())) {

                Review review = new Review();
                review.roadId = road.id;
                review.invalidName = nameCheckBox.isChecked();
                review.shapeError = shapeCheckBox.isChecked();
                review.closed = closeCheckBox.isChecked();
                review.roadPublic = publicCheckBox.isChecked();
                review.uturn = uturnCheckBox.isChecked();
                review.description = descriptionInput.getText().toString();
                review.x = tapX;
                review.y = tapY;

                if (nameCheckBox.isChecked())
                    review.newName = nameInput.getText().toString();

                // The direction error defaults to Oneway. Only a road with oneway 1 offers the
                // radio pair, where the one-way radio means WrongOneway and two-way means Twoway.
                // For example, oneway 0 with the box ticked gives Oneway.
                if (directionCheckBox.isChecked()) {

                    review.directionError = Review.DirectionError.Oneway;
                    if (road.oneway != null && road.oneway == 1) {
                        if (oneWayRadio.isChecked())
                            review.directionError = Review.DirectionError.WrongOneway;
                        else
                            review.directionError = Review.DirectionError.Twoway;
                    }
                }

                // Stays None when the limit box is off, or when it is on but none of the four
                // radios is checked; otherwise the first checked radio in the order below decides.
                review.limitAccessError = Review.LimitAccessError.None;
                if (limitCheckBox.isChecked()) {
                    if (underConstructionRadio.isChecked())
                        review.limitAccessError = Review.LimitAccessError.UnderConstruction;
                    else if (excavationRadio.isChecked())
                        review.limitAccessError = Review.LimitAccessError.Excavation;
                    else if (asphaltRadio.isChecked())
                        review.limitAccessError = Review.LimitAccessError.Asphalt;
                    else if (etcRadio.isChecked())
                        review.limitAccessError = Review.LimitAccessError.Etc;
                }

                // After the review is passed to JobManager, a toast naming the road type is shown
                // and the screen closes.
                JobManager jobManager = new JobManager(getBaseContext());
                jobManager.roadErrorReport(review);

                Toast.makeText(this
                        , getString(R.string.report_road_error_sent, RoadLookup.toPersianRoadType(road.highway))
                        , Toast.LENGTH_SHORT).show();
                finish();
            } else {
                new RegistrationDialog(this, ErrorRoadReportActivity.this::retrySend).show2();
            }
        }

    }

    private void retrySend() {
        submitReport();
    }

    /**
     * Shows or hides the name input and redraws the name label as HTML. Checking fills the input
     * with the current name and strikes the old name through in red by swapping the formatted
     * string's <b> tags for <strike>. Unchecking clears the input, asks the input method to hide
     * the keyboard and restores the bold theme-colored form. For a road without a name, raw keeps
     * the label's current text.
     */
    public final void updateNameInput(boolean checked) {
        nameInput.setVisibility(checked ? View.VISIBLE : View.GONE);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        String raw = nameText.getText().toString();
        if (checked) {
            if (road.hasName(this)) {
                nameInput.setText(road.name);
                raw = getString(R.string.report_road_error_invalid_name, "red", road.name)
                        .replace("<b>", "<strike>")
                        .replace("</b>", "</strike>");
            } else
                nameInput.setText("");

            // The keyboard is requested only if the input actually took focus.
            if (nameInput.requestFocus())
                imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            nameInput.setText("");
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            String color = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.theme_color)));
            if (road.hasName(this))
                raw = getString(R.string.report_road_error_invalid_name, color, road.name);
        }

        nameText.setHtml(raw);
    }


    /**
     * Set while onCheckedChanged runs. setChecked calls made inside it fire this listener again,
     * and this flag makes those calls return at once instead of recursing.
     */
    public boolean isUpdating = false;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isUpdating)
            return;
        isUpdating = true;

        switch (compoundButton.getId()) {
            case R.id.chkName:
                updateNameInput(isChecked);
                break;
            case R.id.rbOneWay:
            case R.id.rbTwoWay:
                // This parses as (id == rbOneWay) == isChecked. Checking two-way gives one-way
                // false and two-way true; unchecking two-way gives one-way true and two-way false.
                // Either way exactly one of the pair stays checked.
                oneWayRadio.setChecked(R.id.rbOneWay == compoundButton.getId() == isChecked);
                twoWayRadio.setChecked(R.id.rbTwoWay == compoundButton.getId() == isChecked);
                break;

            case R.id.chkDirection:
                // Direction options appear only for a road with oneway 1, and ticking the box
                // preselects the one-way radio.
                if (road.oneway != null && road.oneway == 1) {
                    directionOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (isChecked) {
                        oneWayRadio.setChecked(true);
                        twoWayRadio.setChecked(false);
                    }
                }
                break;
            case R.id.chkLimit:
                // Limit and close exclude each other: ticking limit clears close and preselects
                // asphalt.
                if (isChecked) {
                    closeCheckBox.setChecked(false);
                    asphaltRadio.setChecked(true);
                    underConstructionRadio.setChecked(false);
                    excavationRadio.setChecked(false);
                    etcRadio.setChecked(false);
                }
                limitOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.chkClose:
                if (isChecked) {
                    limitCheckBox.setChecked(false);
                    limitOptions.setVisibility(View.GONE);
                }
                break;
            case R.id.chkUturn:
                // Checking U-turn clears and disables the other six boxes, and unchecking enables
                // them again. The nested setChecked calls are swallowed by isUpdating, so the
                // panels and the name input are reset here directly instead of by their own
                // handlers.
                boolean enabled = !uturnCheckBox.isChecked();
                if (!enabled) { //uncheck others
                    nameCheckBox.setChecked(false);
                    shapeCheckBox.setChecked(false);
                    directionCheckBox.setChecked(false);
                    publicCheckBox.setChecked(false);
                    closeCheckBox.setChecked(false);
                    limitCheckBox.setChecked(false);
                }
                nameCheckBox.setEnabled(enabled);
                shapeCheckBox.setEnabled(enabled);
                directionCheckBox.setEnabled(enabled);
                publicCheckBox.setEnabled(enabled);
                closeCheckBox.setEnabled(enabled);
                limitCheckBox.setEnabled(enabled);
                limitOptions.setVisibility(View.GONE);
                directionOptions.setVisibility(View.GONE);
                updateNameInput(false);
                break;
            case R.id.rbEtc:
            case R.id.rbAsphalt:
            case R.id.rbUnderConstruction:
            case R.id.rbExcavation:
                // Same pattern as the direction pair. When a radio is checked, it alone among the
                // four stays checked; for example, checking excavation unchecks asphalt, under
                // construction and etc.
                underConstructionRadio.setChecked(R.id.rbUnderConstruction == compoundButton.getId() == isChecked);
                asphaltRadio.setChecked(R.id.rbAsphalt == compoundButton.getId() == isChecked);
                excavationRadio.setChecked(R.id.rbExcavation == compoundButton.getId() == isChecked);
                etcRadio.setChecked(R.id.rbEtc == compoundButton.getId() == isChecked);
                break;
        }

        isUpdating = false;
    }

    /**
     * A non-empty description on its own counts as a selection. Otherwise at least one box must be
     * ticked, or a toast asks for one and false is returned.
     */
    public final boolean hasSelection() {
        if (!nameCheckBox.isChecked() &&
                !directionCheckBox.isChecked() &&
                !publicCheckBox.isChecked() &&
                !closeCheckBox.isChecked() &&
                !limitCheckBox.isChecked() &&
                !shapeCheckBox.isChecked() &&
                !uturnCheckBox.isChecked() &&
                descriptionInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.please_select_one_item, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_road_report);
        setupViews();
        // Runs after setupViews, since it writes into the views found there.
        loadRoadFromIntent();
    }

}
