/*
 * Builds a tabbed screen whose pager adapter receives the about_pages titles, then links the tab
 * strip to the pager and the back button to finish.
 */
package org.zenvevex.neshan.activities.drawers;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import app.ui.ReversedTabPagerAdapter;
import app.ui.base.BaseActivity;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * "About": the pages of the asset files about/*.html in tabs, one PageTypeFragment each
 * (ReversedTabPagerAdapter), started by ActivityLauncher.startAboutActivity.
 */
public class AboutActivity extends BaseActivity {

    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public void initViews() {
        // The same layout serves the leader-board screen; only the title text differs.
        setContentView(R.layout.activity_tab_pager);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.about_title);
        tabLayout = findViewById(R.id.tlMain);
        viewPager = findViewById(R.id.vpMain);
    }

    /**
     * Uses the pager and tab strip found in initViews, so it must run after that.
     */
    @Override
    public void initData() {
        // The adapter reads its titles from the end: page i shows about/(3 - i).html, whose title
        // is the (3 - i)th of about_pages.
        viewPager.setAdapter(new ReversedTabPagerAdapter(getSupportFragmentManager(), this,
                Arrays.asList(getResources().getStringArray(R.array.about_pages))));
        // The tabs take their labels from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void initObservers() {
        findViewById(R.id.ibBack).setOnClickListener(v -> finish());
    }
}
