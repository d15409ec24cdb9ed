/*
 * Builds the map screen's left navigation drawer: a profile header with name, level medal, warning
 * icon, logout button and unread-notification badge, plus menu entries that open other screens or
 * start review flows. createView looks up every widget into the public fields, and initData,
 * initViews, initListeners and onResume all use them, so createView must run first. The review
 * entries check login and level, then either run PointListTask or send a network request for
 * nearby reviews near the last known position. The cancelled flag is shared by
 * createProgressDialog, the two review loaders and PointListTask, so that a request the user
 * abandoned never opens a screen.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevia.core.MapPos;
import com.rallevia.ui.MapView;

import app.util.ActivityLauncher;
import app.util.AppUtils;
import app.util.ProfileUtils;
import app.util.WhatsNewDialog;

import app.util2.AvatarHelper;
import app.util2.FontManager;
import app.util2.NearbyPointFinder;
import app.util2.StringUtils;

import app.data.recent.PointStore;
import app.data.saved.JobManager;
import app.map.geo.LocationTracker;
import app.map.geo.RegistrationDialog;
import app.model2.PointError;
import app.model2.Review;
import app.notification.NotificationStore;
import app.session.ProfileFetcher;
import app.session.UserProfile;
import app.ui.base.BaseFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.tools.guide.Guide;

import database.DatabaseHelper;

/**
 * Fragment behind the left drawer; it reacts to taps on most menu rows through onClick, while the
 * header, name and logout button get their own lambdas in initData.
 */
@SuppressLint({"DefaultLocale"})
public class LeftDrawerFragment extends BaseFragment implements View.OnClickListener {
    public TextView infoText, whatsNowText, pluginText, settingText, whereIsText, versionText, guideText;
    public LinearLayout feedbackButton;
    // Set true when the current "please wait" dialog is cancelled, and reset to false each time
    // createProgressDialog builds a new one; only one review load is tracked at a time.
    public boolean cancelled;
    public FrameLayout headerLayout;
    public ImageView profileImage;
    public ImageView medalImage;
    public TextView nameText;
    public TextView levelText;
    public ImageButton logoutButton;
    public TextView historyText;
    public TextView pointReviewText;
    public TextView pointErrorReviewText;
    public TextView roadErrorReviewText;
    public TextView leaderBoardText;
    public TextView addPointText;
    public TextView shareText;
    public TextView feedbackText;
    public TextView notificationText;
    public TextView notificationCounterText;
    // Positive-button handler of the logout dialog. It checks the network again because the
    // connection may have dropped while the dialog was open; when offline the dialog stays open
    // and only a toast is shown.
    private void confirmLogout(DialogInterface dialog, int which) {
        if (AppUtils.isNetworkConnected(getActivity())) {
            new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            dialog.dismiss();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
        }
    }

    // Asks for confirmation before logging out, only when a network is available, and gives both
    // dialog buttons the light typeface; the buttons exist only after show(), so they are styled
    // afterwards.
    private void showLogoutDialog(View view) {
        if (AppUtils.isNetworkConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.logout);
            builder.setMessage(R.string.logout_msg);
            builder.setPositiveButton(R.string.yes, (dialog, which) -> confirmLogout(dialog, which));
            builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void openLogin(DialogInterface dialog, int which) {
        ActivityLauncher.startLoginActivity(getActivity());
        dialog.dismiss();
    }

    // Tapping the name does something only when the profile carries a warning, which onResume
    // marks with a red icon; it then offers to open the login screen.
    private void showSelectPasswordDialog(View view) {
        if (UserProfile.getInstance(getActivity()).getHasWarning()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_password_title);
            builder.setMessage(R.string.select_password_message);
            builder.setPositiveButton(R.string.select_password, (dialog, which) -> openLogin(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        }
    }

    // A stored token means a signed-in user, who goes to the profile screen; anyone else goes to
    // login.
    private void onHeaderClick(View view) {
        if (ProfileUtils.hasStoredToken(getActivity())) {
            ActivityLauncher.startProfile(getActivity());
        } else {
            ActivityLauncher.startLoginActivity(getActivity());
        }
    }
    // -1 and the default avatar drawable are passed to AvatarHelper; both callers run this on a
    // new background thread.
    private void loadProfileImage() {
        AvatarHelper.refreshAvatar(getActivity(), profileImage, -1, R.drawable.ic_avatar);
    }



    // Long press on Settings opens settings with the flag true only while
    // RightDrawerFragment4.titleClicked is set and the map zoom is below 12.5, for example zoom
    // 11.0. Returning false leaves the long press unconsumed, so Android goes on to deliver the
    // normal click, which opens settings with the flag false.
    private boolean onSettingsLongClick(View view) {
        float zoom = ((MainActivity2) getActivity()).getMapView().getZoom();
        if (RightDrawerFragment4.titleClicked && zoom < 12.5) {
            ActivityLauncher.startSettingsForResult(getActivity(), true);
            return true;
        }
        return false;
    }

    // Logs out behind a dialog that cannot be cancelled: local data is cleared in the background
    // and the app is then restarted.
    public class LogoutTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog progressDialog;
        private long startedAt;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.exiting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Uptime timestamp that onPostExecute measures the minimum wait from.
            startedAt = SystemClock.uptimeMillis();
        }

        @Override
        public void onPostExecute(Void result) {
            // The dialog is dismissed and the app restarted once doInBackground has finished the
            // local data clearing, and no sooner than 7000 ms after the task starts, which leaves
            // the server logout it queued time to go out.
            long left = 7000 - (SystemClock.uptimeMillis() - startedAt);
            // Negative values are clamped so a slow background step restarts at once: started at
            // 1000 ms, finished at 9500 ms, left is 7000 - 8500 = -1500, so the delay becomes 0.
            new Handler().postDelayed(LogoutTask.this::finishLogout, Math.max(0, left));
        }

        @Override
        public Void doInBackground(Void... params) {
            // The JobManager logout runs before the user data is cleared.
            JobManager manager = new JobManager(getActivity());
            manager.logout();
            ProfileUtils.clearUserData(getActivity());
            return null;
        }

        /**
         * Runs on the main thread through the Handler, closing the dialog before the restart.
         */
        private void finishLogout() {
            progressDialog.dismiss();
            AppUtils.restartApp(getActivity());
        }
    }


    // Refreshes the header and badges every time the fragment resumes, so changes made on other
    // screens, such as a login, level change or read notifications, show up. Any exception is
    // printed and the rest of the refresh is skipped.
    @Override
    public void onResume() {
        super.onResume();
        try {
            UserProfile userProfile = UserProfile.getInstance(getActivity());
            String name = userProfile.getName();
            String levelName = userProfile.getLevelName();
            // Concatenating with "" turns a null name into the text "null" instead of passing null
            // to setText.
            final String s = "" + name;
            nameText.setText(s);
            new Thread(() -> loadProfileImage()).start();
            // Levels 1 to 3 each get their own medal; level 0 and any other value hide the medal.
            switch (userProfile.getLevel()) {
                case 0:
                    medalImage.setVisibility(View.GONE);
                    break;
                case 1:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_1);
                    break;
                case 2:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_2);
                    break;
                case 3:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_3);
                    break;
                default:
                    medalImage.setVisibility(View.GONE);
                    break;
            }
            if (ProfileUtils.hasStoredToken(getActivity())) {
                levelText.setText(levelName);
            } else {
                levelText.setText(getString(R.string.guest));
            }

            // Both the logout button and the name icon are reset first, so a flag cleared since
            // the last resume also removes what it showed earlier.
            logoutButton.setVisibility(View.GONE);
            nameText.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            if(UserProfile.getInstance(getActivity()).getCanLogout()) logoutButton.setVisibility(View.VISIBLE);
            if(UserProfile.getInstance(getActivity()).getHasWarning()) {
                nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_warning_white_24dp), null, null, null);
                // mutate() gives this view its own copy of the drawable, so the red tint does not
                // spread to other users of the same resource.
                nameText.getCompoundDrawables()[0].mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            }

            updateReviewStyles();
            // Unread count from the local notification store; zero or less hides the badge and
            // clears its text.
            int notificationCount = new NotificationStore(getActivity()).countUnread();
            if(notificationCount > 0) {
                notificationCounterText.setText(String.valueOf(notificationCount));
                notificationCounterText.setVisibility(View.VISIBLE);
            } else {
                notificationCounterText.setText("");
                notificationCounterText.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View createView(LayoutInflater inflater) {

        // Inflated without a parent; the drawer's host is responsible for attaching the view.
        View view = inflater.inflate(R.layout.fragment_left_drawer, null);


        headerLayout = (FrameLayout) view.findViewById(R.id.flHeader);
        LinearLayout headerLoginLayout = (LinearLayout) view.findViewById(R.id.flHeaderLoginHolder);
        profileImage = (ImageView) view.findViewById(R.id.profileImageView);
        medalImage = (ImageView) view.findViewById(R.id.medalImageView);
        nameText = (TextView) view.findViewById(R.id.nameTextView);
        levelText = (TextView) view.findViewById(R.id.levelTextView);
        logoutButton = (ImageButton) view.findViewById(R.id.ibLogout);
        historyText = (TextView) view.findViewById(R.id.tvHistory);
        pointReviewText = (TextView) view.findViewById(R.id.tvPointReview);
        pointErrorReviewText = (TextView) view.findViewById(R.id.tvPointErrorReview);
        roadErrorReviewText = (TextView) view.findViewById(R.id.tvRoadErrorReview);
        leaderBoardText = (TextView) view.findViewById(R.id.tvLeaderBoard);
        addPointText = (TextView) view.findViewById(R.id.tvAddPoint);
        shareText = (TextView) view.findViewById(R.id.tvShare);
        feedbackText = (TextView) view.findViewById(R.id.tvFeedback);
        notificationText = (TextView) view.findViewById(R.id.tvNotification);
        notificationCounterText = (TextView) view.findViewById(R.id.tvNotificationCounter);
        infoText = (TextView) view.findViewById(R.id.tvInfo);
        whatsNowText = (TextView) view.findViewById(R.id.tvWhatsNow);
        pluginText = (TextView) view.findViewById(R.id.tvPlugin);
        settingText = (TextView) view.findViewById(R.id.tvSetting);
        whereIsText = (TextView) view.findViewById(R.id.tvWhereIs);
        guideText = (TextView) view.findViewById(R.id.tvGuide);
        versionText = (TextView) view.findViewById(R.id.tvVersion);
        View sep1 = view.findViewById(R.id.vSep1);
        View sep2 = view.findViewById(R.id.vSep2);
        feedbackButton = (LinearLayout) (view.findViewById(R.id.left_drawer_header_feedback_btn));

        return view;
    }

    @Override
    public void initData() {
        // Header, name and logout use lambdas; every other row, and the feedback button in the
        // header, goes through onClick.
        logoutButton.setOnClickListener(view -> showLogoutDialog(view));
        nameText.setOnClickListener(view1 -> showSelectPasswordDialog(view1));
        headerLayout.setOnClickListener(view12 -> onHeaderClick(view12));
        historyText.setOnClickListener(this);
        leaderBoardText.setOnClickListener(this);
        addPointText.setOnClickListener(this);
        pointReviewText.setOnClickListener(this);
        pointErrorReviewText.setOnClickListener(this);
        roadErrorReviewText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        notificationText.setOnClickListener(this);
        infoText.setOnClickListener(this);
        whatsNowText.setOnClickListener(this);
        pluginText.setOnClickListener(this);
        settingText.setOnClickListener(this);
        whereIsText.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        guideText.setOnClickListener(this);
    }

    // Hides the where-is and guide rows by default and shows the version line. What's New is
    // hidden when its raw text resource has fewer than 10 characters, which counts as having
    // nothing to show.
    @Override
    public void initViews() {
        new Thread(() -> loadProfileImage()).start();
        whereIsText.setVisibility(View.GONE);
        if (StringUtils.readRawResource(getContext(), R.raw.whats_new).length() < 10) {
            whatsNowText.setVisibility(View.GONE);
        }
        if ("googlePlay".toLowerCase().equals("none"))
            shareText.setVisibility(View.GONE);
        guideText.setVisibility(View.GONE);
        versionText.setText(String.format("VC: %d - VN: %s", 53009, "9.2.6"));
    }

    // Tints the end icon of each row; index 2 of getCompoundDrawables is the right-hand drawable,
    // so every tinted row needs one in the layout or this throws. Review rows get their final tint
    // again in updateReviewStyles.
    @Override
    public void initListeners() {
        historyText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        leaderBoardText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        addPointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        shareText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        feedbackText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        notificationText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        infoText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whatsNowText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pluginText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        settingText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whereIsText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        guideText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        settingText.setOnLongClickListener(view1 -> onSettingsLongClick(view1));
    }

    // A new pack is allowed when the previous one was finished or 15 minutes have passed since then.
    public final boolean isPackFinished() {
        if (getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("pack_finished", false)) {
            getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putLong("lastFinish", System.currentTimeMillis()).apply();
            return true;
        }
        return System.currentTimeMillis() - getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("lastFinish", System.currentTimeMillis()) > 15 * 60 * 1000;
    }

    // Grays out review entries the user cannot use yet, matching the checks in onClick: point
    // review needs pending items, and point-error and road-error review need level 2 or more.
    // History is hidden for users without a stored token.
    public final void updateReviewStyles() {

        if(!ProfileUtils.hasStoredToken(getActivity())) {
            historyText.setVisibility(View.GONE);
        } else {
            historyText.setVisibility(View.VISIBLE);
        }

        if(!ProfileUtils.hasPendingItems(getActivity())) {
            pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.text));
        }

        if(UserProfile.getInstance(getActivity()).getLevel() < 2) {
            pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.gray));
            roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.text));
            roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.text));
        }

    }

    @Override
    public void onClick(View view) {

        // Most branches launch a screen and then close the drawer. Branches that fail their check
        // return early, so the drawer stays open behind the toast.
        switch (view.getId()) {

            case R.id.tvSetting:
                ActivityLauncher.startSettingsForResult(getActivity(), false);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvShare:
                AppUtils.shareApp(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvWhatsNow:
                WhatsNewDialog.show(getActivity(), 0, null);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvInfo:
                ActivityLauncher.startAboutActivity(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            // The drawer is closed before openWhereIs, which may show a dialog or start an
            // activity.
            case R.id.tvWhereIs:
                ((MainActivity2) getContext()).closeLeftDrawer();
                openWhereIs();
                break;
            case R.id.tvHistory:
                // Started for a result with request code 5100, so the activity handles the
                // outcome.
                ActivityLauncher.startMyActionsForResult(getContext(), 5100);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPointReview:
                // A player id of -1 marks a user who is not logged in.
                if(UserProfile.getInstance(getActivity()).getPlayerId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    return;
                } else if(!ProfileUtils.hasPendingItems(getActivity())) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران و بالاتر امکان پذیر می‌باشد", Toast.LENGTH_LONG).show();
                    return;
                }
                // A new point list is built only when isPackFinished allows it. The last tracked
                // position may be null, in which case PointListTask falls back to the map focus.
                if (isPackFinished()) {
                    new PointListTask(((MainActivity2) getContext()), LocationTracker.getInstance(getContext(), org.zenvevex.carto.map.android.view.MapView.webMercatorProjection).getLastPosition()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
                }
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPointErrorReview:
                if(UserProfile.getInstance(getActivity()).getPlayerId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    return;
                } else if(UserProfile.getInstance(getActivity()).getLevel() < 2) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می‌باشد", Toast.LENGTH_LONG).show();
                    return;
                }
                loadPointReviews(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvRoadErrorReview:
                if(UserProfile.getInstance(getActivity()).getPlayerId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    return;
                } else if(UserProfile.getInstance(getActivity()).getLevel() < 2) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می‌باشد", Toast.LENGTH_LONG).show();
                    return;
                 }
                loadRoadErrorReviews(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvAddPoint:
                MapView mapView = ((MainActivity2) getContext()).getMapView();
                // Opens the add-point screen with the map's current zoom, rotation and focus
                // coordinates, so it can start from the same view; 5 and the four -1 values are
                // passed through unchanged.
                ActivityLauncher.startAddPointActivity(getContext(), 5, -1, -1, -1, -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvLeaderBoard:
                ActivityLauncher.startLeaderBoardActivity(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvFeedback:
                ActivityLauncher.startFeedbackActivity(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvNotification:
                ActivityLauncher.startNotificationActivity(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPlugin:
                ActivityLauncher.startPluginManager(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvGuide:
                ((MainActivity2) getContext()).closeLeftDrawer();
                ScrollView pinchScrollView = (ScrollView) getActivity().findViewById(R.id.leftDrawerScroll);
                // Scrolling is posted to run after the current layout pass, bringing the drawer
                // back to its top before the guide restarts from its reset state.
                pinchScrollView.post(() -> pinchScrollView.fullScroll(View.FOCUS_UP));
                Guide.resetGuide(getContext());
                Guide.getInstance().checkForHandlingGuide(getActivity());
                break;
            case R.id.left_drawer_header_feedback_btn:
                ActivityLauncher.startFeedbackActivity(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;

        }
    }

    // Shows an indeterminate "please wait" dialog and resets cancelled. The Cancel button and any
    // other cancel, such as back, both set cancelled, so pending callbacks see it; touches outside
    // do not cancel it.
    public final ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog;
        cancelled = false;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialogInterface, i) -> {
            cancelled = true;
            dialogInterface.cancel();
        });

        progressDialog.setOnCancelListener(dialogInterface -> cancelled = true);
        progressDialog.show();
        return progressDialog;
    }

    // Three outcomes when online: pending records open WhereIsActivity with request code 8035; a
    // signed-in user without them gets queued jobs run and the profile fetched behind a wait
    // dialog that closes itself after 10000 ms; a guest gets the registration dialog, which calls
    // this method again as its callback.
    public void openWhereIs() {

        if (AppUtils.isNetworkConnected(getActivity())) {
            if (ProfileUtils.hasPendingRecords(getActivity())) {
                getActivity().startActivityForResult(new Intent(getActivity(), WhereIsActivity.class), 8035);
            } else if (ProfileUtils.hasStoredToken(getActivity())) {
                new JobManager(getContext()).runJobs();
                ProfileFetcher.create(getContext()).fetch();
                ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(getString(R.string.login_wait));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                new Handler().postDelayed(progressDialog::cancel, 10000);
            } else {
                new RegistrationDialog(getActivity(), this::openWhereIs).show2();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
        }

    }

    // Fetches road-error reviews around the user and opens the road-error review screen. Position
    // comes from the location tracker, started here, or from the map focus when no fix exists yet;
    // x and y are captured as finals for the callbacks.
    public final void loadRoadErrorReviews(Context context) {
        final double x, y;
        LocationTracker.getInstance(context, org.zenvevex.carto.map.android.view.MapView.webMercatorProjection).start();
        MapPos position = LocationTracker.getInstance(context, org.zenvevex.carto.map.android.view.MapView.webMercatorProjection).getLastPosition();
        if (position == null)
            position = ((MainActivity2) context).getMapView().getFocusPos();
        x = position.getX();
        y = position.getY();

        final ProgressDialog progressDialog = createProgressDialog(context);
        DatabaseHelper.getInstance()
                .getRoadErrorReviews(AppUtils.getLoginToken(context), 0, x, y)
                .enqueue(new Callback<List<Review>>() {
                    @Override
                    public void onResponse(Call<List<Review>> call, Response<List<Review>> response) {

                        // A cancelled wait dialog means the user gave up, so the response is
                        // dropped.
                        if (cancelled) return;

                        if (response.body() != null && response.body().size() > 0) {
                            ArrayList<Review> reviewList = new ArrayList<Review>();

                            // Adding each item at index 0 reverses the server order: a, b, c
                            // becomes c, b, a.
                            for (Review r : response.body()) {
                                reviewList.add(0, r);
                            }
                            if (reviewList.size() > 0) {
                                ((MainActivity2) getContext()).runOnUiThread(() -> {
                                    // Checked again because cancellation may happen between
                                    // queuing and running this block.
                                    if (cancelled) return;
                                    progressDialog.cancel();
                                    ActivityLauncher.startRoadErrorReview(context, reviewList, x, y);
                                });
                            } else {
                                Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<List<Review>> call, Throwable t) {
                        if (!cancelled) {
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                        }
                        t.printStackTrace();
                    }
                });
    }

    // Works like loadRoadErrorReviews but requests point-error reviews and keeps only those whose
    // point is known to the local point store.
    public final void loadPointReviews(Context context) {
        final double x, y;
        LocationTracker.getInstance(context, org.zenvevex.carto.map.android.view.MapView.webMercatorProjection).start();
        MapPos position = LocationTracker.getInstance(context, org.zenvevex.carto.map.android.view.MapView.webMercatorProjection).getLastPosition();
        if (position == null)
            position = ((MainActivity2) context).getMapView().getFocusPos();
        x = position.getX();
        y = position.getY();

        final ProgressDialog progressDialog = createProgressDialog(context);
        DatabaseHelper.getInstance()
                .getPointErrorReviews(AppUtils.getLoginToken(context), 0, x, y)
                .enqueue(new Callback<List<PointError>>() {
                    @Override
                    public void onResponse(Call<List<PointError>> call, Response<List<PointError>> response) {

                        if (cancelled) return;

                        if (response != null && response.body() != null && response.body().size() > 0) {

                            try {
                                PointStore pointStore = new PointStore(context);
                                ArrayList<PointError> reviewList = new ArrayList<PointError>();

                                for (PointError r : response.body()) {
                                    // getIdByServerId above 0 means the point exists locally;
                                    // other items are dropped, and the kept ones are reversed as
                                    // in loadRoadErrorReviews.
                                    if (pointStore.getIdByServerId(r.pointId) > 0) {
                                        reviewList.add(0, r);
                                    }
                                }

                                if (reviewList.size() > 0) {
                                    ((MainActivity2) getContext()).runOnUiThread(() -> {
                                        if (cancelled) return;
                                        progressDialog.cancel();
                                        ActivityLauncher.startPointErrorReview(getContext(), reviewList, x, y);
                                    });
                                } else {
                                    if (cancelled) return;
                                    progressDialog.cancel();
                                    Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (cancelled) return;
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<List<PointError>> call, Throwable t) {
                        if (!cancelled) {
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                        }
                        t.printStackTrace();
                    }
                });
    }

    // Finds nearby point ids off the main thread, then opens point submission with them, or shows
    // a toast when none are found.
    public class PointListTask extends AsyncTask<Void, Void, ArrayList<Integer>> {

        public ProgressDialog progressDialog;
        public MainActivity2 activity;
        public MapPos focusPos;

        public PointListTask(MainActivity2 mainActivity2, MapPos mapPos) {
            this.activity = mainActivity2;
            this.focusPos = mapPos;
        }

        @Override
        public void onPreExecute() {
            // Creating the dialog here also resets cancelled for this run.
            progressDialog = createProgressDialog(activity);
            // A missing tracker position is replaced by the map focus on the main thread, before
            // the background step needs it.
            if (focusPos == null)
                focusPos = activity.getMapView().getFocusPos();
        }

        @Override
        public ArrayList<Integer> doInBackground(Void... args0) {
            return NearbyPointFinder.findNearbyPointIds(activity, focusPos);
        }

        @Override
        public void onPostExecute(ArrayList<Integer> pointIds) {
            // The dialog is closed first in every case, and cancelled is checked afterwards.
            progressDialog.cancel();

            if (cancelled) return;

            if (pointIds != null && pointIds.size() > 0)
                ActivityLauncher.startPointSubmission(getContext(), pointIds);
            else
                Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
        }
    }

}
