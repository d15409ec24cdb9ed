/*
 * Fills a tabbed pager with one page per entry of leader_board_types. Each page is a new
 * LeaderBoardFragment that is told its board type through its arguments. The tabs are linked to
 * the pager and the back button to finish.
 */
package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.ui.base.BaseActivity;
import app.ui.fragment.LeaderBoardFragment;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * The leader boards, one LeaderBoardFragment per board type in tabs; started by
 * ActivityLauncher.startLeaderBoardActivity.
 */
public class LeaderBoardActivity extends BaseActivity {

    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_tab_pager);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.leader_board_title);
        tabLayout = findViewById(R.id.tlMain);
        viewPager = findViewById(R.id.vpMain);
    }

    @Override
    public void initData() {
        // The array decides both the tab count and the tab labels, so adding an entry adds a
        // board.
        String[] types = getResources().getStringArray(R.array.leader_board_types);
        // FragmentStatePagerAdapter may destroy pages far from the current one and calls getItem
        // again when they come back, so each call must build a fresh fragment.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return types.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return types[position];
            }

            /**
             * The board's type, sent with its requests and naming its cache, is position + 1.
             */
            @Override
            public Fragment getItem(int position) {
                Bundle bundle = new Bundle();
                // For example, the first tab, at position 0, asks for type 1.
                bundle.putInt("type", position + 1);
                Fragment fragment = new LeaderBoardFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void initObservers() {
        findViewById(R.id.ibBack).setOnClickListener(v -> finish());
    }
}
