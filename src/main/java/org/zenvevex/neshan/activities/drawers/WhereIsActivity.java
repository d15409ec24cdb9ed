/*
 * Shows a code fetched from the server and pages built from the same response, then counts down
 * the time the response allows before offering a refresh. initData fixes the values sent with
 * every request and starts the first load; loadCode shows a loading overlay, enqueues the request
 * and hands a successful body to displayCode, while any failure shows a toast and closes the
 * screen. displayCode rebuilds the pager, sets the code text and restarts a one-second countdown
 * that drains a progress bar and, at zero, blanks the code and shows the refresh button. A
 * broadcast with action "where-is", or the refresh button, reloads while keeping the current tab.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.util.AppUtils;
import app.ui.FollowPagerAdapter;
import app.ui.base.BaseActivity;
import app.map.geo.Screen;
import app.model2.ServerResponse;
import app.session.UserProfile;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.Preferences;
import database.DatabaseHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.map.traffic.mashhad.R;

public class WhereIsActivity extends BaseActivity
{

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public ImageButton backButton;
    public ImageButton refreshButton;
    public TextView codeView;
    public View loadingView;
    public ProgressBar loadingProgress;
    public ProgressBar timeProgress;
    public TimeRefreshReceiver refreshReceiver;
    private CountDownTimer countDownTimer;

    /**
     * Request parameters, set once in initData and reused by every loadCode call.
     */
    public int cityId;
    public String deviceId;
    public String cityName;
    public String userCode;

    @Override
    public void initListeners()
    {
    }

    @Override
    public void initViews()
    {
        setContentView(R.layout.where_is_activity);
        backButton = findViewById(R.id.ibBack);
        refreshButton = findViewById(R.id.ibRefresh);
        codeView = findViewById(R.id.tvCode);
        tabLayout = findViewById(R.id.tlMain);
        viewPager = findViewById(R.id.vpMain);
        loadingView = findViewById(R.id.vLoad);
        loadingProgress = findViewById(R.id.pbLoad);
        timeProgress = findViewById(R.id.pbTime);
    }

    @Override
    public void initObservers()
    {
        // Relies on initViews having assigned these views; called earlier, these lines would throw
        // NullPointerException.
        refreshButton.setOnClickListener(this::onRefreshClicked);
        backButton.setOnClickListener(this::onBackClicked);
        codeView.setOnClickListener(this::onCodeClicked);
        codeView.setOnLongClickListener(this::onCodeLongClicked);
    }

    @Override
    public void initData()
    {
        AppUtils.subscribeTopics(this);
        cityId = UserProfile.getInstance(this).getPlayerId();
        deviceId = AppUtils.getLoginToken(this);
        cityName = "mashhad";
        userCode = UserProfile.getInstance(this).getName();
        // The first load selects page index 1, the second tab, once the response arrives.
        loadCode(1);

        refreshReceiver = new TimeRefreshReceiver();
        // Registered for the action "where-is" and unregistered in onDestroy; each matching
        // broadcast reloads the code.
        registerReceiver(refreshReceiver, new IntentFilter("where-is"));
    }


    private void onRefreshClicked(View view)
    {
        // The button stays hidden until the next countdown ends, so a second tap cannot start
        // another load before then.
        refreshButton.setVisibility(View.GONE);
        loadCode(viewPager.getCurrentItem());
    }

    private void onBackClicked(View view)
    {
        finish();
    }

    private void onCodeClicked(View v)
    {
        AppUtils.copyToClipboard(this, "کد " + UserProfile.getInstance(this).getName() + " :" + codeView.getText().toString(), "کد شما");
    }

    private boolean onCodeLongClicked(View v)
    {
        AppUtils.shareText(WhereIsActivity.this, "کد " + UserProfile.getInstance(this).getName() + " :" + codeView.getText().toString());
        // Returning false leaves the long press unconsumed, so on release the view also runs its
        // click listener and copies the text too.
        return false;
    }

    public void loadCode(final int position)
    {
        showLoading();
        // An absent token is sent as an empty string.
        String fcm_token = Preferences.getInstance(getApplicationContext()).getString(Screen.General, "FCM_TOKEN" , "");
        DatabaseHelper.getInstance().requestCode(cityId, deviceId, cityName, userCode, fcm_token).enqueue(new Callback<ServerResponse>()
        {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response)
            {
                WhereIsActivity.this.hideLoading();
                // A null body, which Retrofit gives for a non-2xx status, counts as failure; both
                // failure paths show the toast and finish the activity.
                if (response == null || response.body() == null)
                {
                    showError();
                }
                else
                {
                    displayCode(response.body(), position);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t)
            {
                t.printStackTrace();
                WhereIsActivity.this.hideLoading();
                showError();
            }

            public final void showError()
            {
                Toast.makeText(WhereIsActivity.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    public final void displayCode(ServerResponse serverResponse, int selected)
    {
        codeView.setText(String.valueOf(serverResponse.code));
        // A new adapter is built from each response, replacing the pages; setCurrentItem then
        // restores the requested tab.
        final FollowPagerAdapter adapter = new FollowPagerAdapter(getSupportFragmentManager(), serverResponse);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(selected);

        DimenUtils.setTabTypeface(tabLayout, FontManager.getInstance(this).getLightTypeface());

        // Max and progress are in seconds: a time of 300000 ms gives max 300, and each one-second
        // tick sets the remaining seconds, so the bar drains from about 300 toward 0.
        timeProgress.setMax((int) (serverResponse.time / 1000));

        refreshButton.setVisibility(View.GONE);
        codeView.setTextColor(getResources().getColor(R.color.dark_theme));
        // The timer is kept so that a reload or destroy cancels any earlier one.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(serverResponse.time, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                timeProgress.setProgress((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish()
            {
                // At zero, refresh becomes available and the code is greyed and replaced by
                // dashes.
                refreshButton.setVisibility(View.VISIBLE);
                codeView.setTextColor(getResources().getColor(R.color.gray));
                codeView.setText("- - - - - -");
            }
        };
        countDownTimer.start();
    }

    public void showLoading()
    {
        loadingView.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoading()
    {
        loadingView.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling stops ticks that would touch this activity's views after destroy; the null
        // checks cover a destroy before initData assigned these fields.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        if (refreshReceiver != null)
        {
            unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    public class TimeRefreshReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reloads with the page now shown, so the user stays on the same tab.
            loadCode(viewPager.getCurrentItem());
        }
    }
}
