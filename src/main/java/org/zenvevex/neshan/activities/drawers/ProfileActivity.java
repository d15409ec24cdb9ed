/*
 * Shows a player's profile screen, either the signed-in user's own profile from
 * UserProfile.getInstance or another player's profile parsed from a JSON string passed as the
 * "player_data" intent extra. onCreate only stores that extra. onResume calls setupViews, which
 * inflates the layout, styles the views, picks the profile source and passes it to bindProfile to
 * fill the text, medal, buttons and three-column badge grid. Tapping the avatar opens an enlarged
 * avatar dialog. For external players a report dialog sends the typed text through ApiClient from
 * a new thread and shows a toast on success or failure.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.session.UserProfile;
import app.ui.BadgeAdapter;
import app.util.ActivityLauncher;
import app.util.AppUtils;
import app.util2.AvatarHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;

import api.ApiClient;

public class ProfileActivity extends app.ui.base.BaseActivity {
    /**
     * ownProfile and externalPlayer start as opposites and setupViews flips both together, only
     * when playerData is present.
     */
    public boolean ownProfile = true;
    public boolean externalPlayer = false;
    /**
     * Raw JSON taken from the launching intent; null selects the signed-in user's own profile.
     */
    public String playerData;
    public UserProfile user;
    public Typeface typeface;
    public ImageView medalImage;
    public TextView nameText;
    public TextView levelText;
    public TextView pointsText;
    public TextView validPointsText;
    public FloatingActionButton editButton;
    public FloatingActionButton reportButton;
    public FloatingActionButton showButton;
    public RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Only the extra is read here; all view work waits for onResume, so it is redone each time
        // the screen comes back.
        playerData = extras.getString("player_data", null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setupViews();
    }

    private void onAvatarClick(View view) {
        showAvatarDialog();
    }

    private void onReportSent(JSONObject response) {
        Toast.makeText(ProfileActivity.this, getString(R.string.report_sent), Toast.LENGTH_SHORT).show();
    }

    private void onReportFailed(Exception e) {
        Toast.makeText(ProfileActivity.this, getString(R.string.report_not_sent), Toast.LENGTH_SHORT).show();
    }

    private void onEditClick(View view) {


        ActivityLauncher.startLoginActivity(this);

    }

    private void onReportClick(View view) {

        showReportDialog();

    }

    private void onShareClick(UserProfile user, View view) {
        {


            ActivityLauncher.startUserLayer(this, user.getPlayerId());

        }
    }

    /**
     * Runs from a layout-change listener on the enlarged avatar; the progress bar is hidden on the
     * first layout pass that finds a drawable set, and the layout coordinates are ignored.
     */
    public static void hideBarWhenImageSet(ImageView imageView, ProgressBar progressBar, View v, int left, int top, int right, int bottom, int i4, int i5, int i6, int i7) {
        if (imageView.getDrawable() != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void sendReport(EditText editText) {
        String description = editText.getText().toString().trim();
        submitReport("" + description);
    }

    private void onReportSubmit(EditText editText, DialogInterface dialog, int id) {

        // The report request is started on a new thread, so the click handler returns at once and
        // the network call does not run inside it.
        new Thread(() -> sendReport(editText)).start();


    }

    public static void onReportCancel(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Params for report api
     *
     * @param description what user wrote in the report dialog
     * @return report api params
     */
    public final Map<String, String> buildReportParams(String description) {
        // The id entry is the reported player's id as text, for example 42 becomes "42", and uuid
        // carries the login token read through AppUtils.
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "Report");
        params.put("type", "player");
        params.put("id", "" + user.getPlayerId());
        params.put("message", description);
        params.put("uuid", AppUtils.getLoginToken(this));
        return params;
    }


    public final void setupViews() {

        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));

        // setupViews runs from onResume, so the layout is inflated again and every view field is
        // reassigned on each resume; fields set here must not be cached across resumes.
        setContentView(R.layout.activity_profile);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);

        ImageView profileImageView = findViewById(R.id.profileImageView);
        medalImage = findViewById(R.id.medalImageView);
        nameText = findViewById(R.id.fullNameTextView);
        levelText = findViewById(R.id.levelTextView);
        pointsText = findViewById(R.id.pointTextView);
        TextView pointLabelText = findViewById(R.id.pointLabelTextView);
        validPointsText = findViewById(R.id.pointValidTextView);
        TextView validPointLabelText = findViewById(R.id.pointValidLabelTextView);
        editButton = findViewById(R.id.editFloatingActionButton);
        reportButton = findViewById(R.id.reportFloatingActionButton);
        showButton = findViewById(R.id.showFloatingActionButton);
        recyclerView = findViewById(R.id.recyclerView);



        editButton.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));
        reportButton.setBackgroundTintList(getResources().getColorStateList(R.color.deny_button));
        showButton.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));
        collapsingToolbarLayout.setTitleEnabled(false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.profile);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Toolbar exposes no setter for its title font, so its private mTitleTextView field is
        // read by reflection; if the field is missing or inaccessible the error is only printed
        // and the title keeps its default font and size.
        try {
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);

            TextView barTextView = (TextView) titleField.get(toolbar);

            //set font
            barTextView.setTypeface(typeface);

            //set textSize
            barTextView.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        nameText.setTypeface(typeface);

        levelText.setTypeface(typeface);

        pointsText.setTypeface(typeface);

        pointLabelText.setTypeface(typeface);

        validPointsText.setTypeface(typeface);

        validPointLabelText.setTypeface(typeface);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));


        // With no playerData the shared signed-in profile is shown and the edit button stays in
        // place; otherwise the profile is built from the passed JSON.
        if (playerData == null) {
            //Show own profile;
            user = UserProfile.getInstance(this);


        } else {
            externalPlayer = true;
            ownProfile = false;
            //Show extarnal profile;
            user = parsePlayerData(playerData);
            // A null result means the JSON could not be parsed; the activity shows an error toast,
            // finishes and returns before any later line reads user.
            if (user == null) {
                Toast.makeText(this, R.string.profile_server_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            editButton.setVisibility(View.GONE);


        }

        // The small avatar is loaded by player id, with ic_avatar as the fallback drawable.
        AvatarHelper.refreshAvatar(this, profileImageView, user.getPlayerId(), R.drawable.ic_avatar);


        profileImageView.setOnClickListener(this::onAvatarClick);

        // Reporting is offered only for external players, mirroring the edit button that is hidden
        // for them above.
        if (!externalPlayer) {
            reportButton.setVisibility(View.GONE);
        }

        // The show button is made visible only while the static titleClicked flag in
        // RightDrawerFragment4 is set; otherwise it keeps the visibility given by the layout.
        if (RightDrawerFragment4.titleClicked){
            showButton.setVisibility(View.VISIBLE);
        }

        bindProfile(user);

    }

    public boolean isOwnProfile() {
        return ownProfile;
    }

    /**
     * Create user profile class from api's response
     *
     * @param playerData api response
     * @return user profile
     */
    public final UserProfile parsePlayerData(String playerData) {
        try {
            // Expects a response shaped like {"res":{"data":{...}}}; any missing key or wrong type
            // throws JSONException, which makes this method return null.
            JSONObject data = new JSONObject(playerData).getJSONObject("res").getJSONObject("data");
            UserProfile user = UserProfile.create(this);
            user.setName(data.getString("name"));
            user.setScore(data.getInt("score"));
            user.setLevel(data.getInt("user_level"));
            user.setImpact(data.getInt("impact"));
            user.setPlayerId(data.getInt("id"));
            user.setValidPoints(data.getJSONObject("points").getInt("Validated"));

            //Additional data
            ArrayList<UserProfile.Badge> badges = new ArrayList<>();
            JSONArray additional = data.getJSONArray("additional");
            // Badges for which Badge.fromJson returns null are skipped, so the adapter only
            // receives badges that were built.
            for (int i = 0; i < additional.length(); i++) {
                UserProfile.Badge badge = UserProfile.Badge.fromJson(getBaseContext(), additional.getJSONObject(i), true);
                if (badge != null) {
                    badges.add(badge);
                }
            }
            user.setBadges(badges);


            //Gender data
            if ("m".equals(data.getString("gender"))) {
                user.setGender(UserProfile.Gender.MALE);
            } else {
                user.setGender(UserProfile.Gender.FEMALE);
            }
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void submitReport(String description) {
        // The response callbacks only show a toast, one text for a sent report and another for a
        // failure; the report dialog is not reopened on failure.
        ApiClient.sendRequest(ProfileActivity.this,
                buildReportParams(description),
                this::onReportSent,
                this::onReportFailed);
    }

    /**
     * Bind user profile data with views
     *
     * @param user    user profile object that views should be bind with
     */
    public final void bindProfile(UserProfile user) {
        nameText.setText(user.getName());
        levelText.setText(user.getLevelName());
        pointsText.setText(String.valueOf(user.getScore()));
        validPointsText.setText(String.valueOf(user.getValidPoints()));
        // The level picks the medal, for example level 2 shows medal_lvl_2; level 0 or any value
        // outside 1 to 3 hides the medal view.
        switch (user.getLevel()) {
            case 0:
                medalImage.setVisibility(View.GONE);
                break;
            case 1:
                medalImage.setImageResource(R.drawable.medal_lvl_1);
                break;
            case 2:
                medalImage.setImageResource(R.drawable.medal_lvl_2);
                break;
            case 3:
                medalImage.setImageResource(R.drawable.medal_lvl_3);
                break;
            default:
                medalImage.setVisibility(View.GONE);
        }
        editButton.setOnClickListener(this::onEditClick);
        reportButton.setOnClickListener(this::onReportClick);
        // The lambda captures the user passed to this method, so the share action opens the layer
        // for that player's id.
        showButton.setOnClickListener(v -> onShareClick(user,v));

        // The badge grid uses three columns, set when the layout manager is created in setupViews.
        BadgeAdapter adapter = new BadgeAdapter(this, user.getBadges());
        recyclerView.setAdapter(adapter);
    }

    public final void showAvatarDialog() {


        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_avatar);
        dialog.setTitle("Title...");


        ImageView bigImage = dialog.findViewById(R.id.bigAvatarImageView);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);

        AvatarHelper.refreshAvatar(this, bigImage, user.getPlayerId(), R.drawable.ic_avatar);

        // The listener fires on each layout pass of the enlarged image, so the progress bar
        // disappears once the avatar load has set a drawable.
        bigImage.addOnLayoutChangeListener((v, left, top, right, bottom, i4, i5, i6, i7) -> hideBarWhenImageSet(bigImage, progressBar, v, left, top, right, bottom, i4, i5, i6, i7));


        // A transparent window background leaves only the dialog_avatar layout visible, without
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    public final void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_report, null);

        TextView title = view.findViewById(R.id.reportTitleTextView);
        EditText reportDescriptionEditText = view.findViewById(R.id.reportDescriptionEditText);

        reportDescriptionEditText.setTypeface(typeface);
        title.setTypeface(typeface);

        // Input uses the person-name text variation.
        reportDescriptionEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        title.setText(getString(R.string.report_user) + " " + user.getName());

        builder.setView(view);

        builder.setPositiveButton(getString(R.string.submit), (dialog, id) ->
                onReportSubmit(reportDescriptionEditText, dialog, id));
        builder.setNegativeButton(getString(R.string.cancel), ProfileActivity::onReportCancel);

        // AlertDialog creates its buttons only once it is shown, so the buttons are styled after
        // builder.show returns.
        AlertDialog dialog = builder.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(typeface);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(typeface);

    }
}
