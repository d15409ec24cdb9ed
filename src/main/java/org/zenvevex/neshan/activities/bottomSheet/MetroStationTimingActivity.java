/*
 * Shows metro timetables as swipeable tabs, one per direction, from a JSON array in the intent's
 * "list" extra. initData parses it into TimingPageItem objects, hands them to TimingPagerAdapter,
 * links the tabs to the pager and selects the last page. Each page is a DetailFragment built from
 * the item's detail.
 */
package org.zenvevex.neshan.activities.bottomSheet;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.base.BaseActivity;
import app.util2.DimenUtils;
import app.util2.FontManager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TimingPageItem;

import ui.DetailFragment;

public class MetroStationTimingActivity extends BaseActivity {

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public TextView backButton;

    private void onBackClicked(View v) {
        finish();
    }
    @Override
    public void initViews() {
        setContentView(R.layout.metro_station_timing_activity);
        tabLayout = findViewById(R.id.tlMain);
        viewPager = findViewById(R.id.vpMain);
        backButton = findViewById(R.id.tvBack);
    }

    @Override
    public void initListeners() {
        // The tab strip color mixes theme_color and theme_color_2 through DimenUtils.blendColors
        // with the value 50.
        tabLayout.setBackgroundColor(DimenUtils.blendColors(this, R.color.theme_color, R.color.theme_color_2, 50));
    }

    @Override
    public void initObservers() {
        backButton.setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    public void initData() {
        try {
            backButton.setText(backButton.getText().toString() + getIntent().getExtras().getString("title"));
            JSONArray jsonArray = new JSONArray(getIntent().getExtras().getString("list"));
            List<TimingPageItem> timingPageItems = TimingPageItem.parseJson(jsonArray);
            TimingPagerAdapter pagerAdapter = new TimingPagerAdapter(getSupportFragmentManager(), timingPageItems);
            viewPager.setAdapter(pagerAdapter);
            // Setting the offscreen limit to the page count keeps every page's fragment alive, so
            // swiping between tabs never recreates them.
            viewPager.setOffscreenPageLimit(timingPageItems.size());
            tabLayout.setupWithViewPager(viewPager);
            // Selects the last page; with three items that is index 2.
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
            // The typeface is applied after setupWithViewPager because the tabs are created from
            // the adapter during that call.
            DimenUtils.setTabTypeface(tabLayout, FontManager.getInstance(this).getLightTypeface());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "اطلاعاتی در دسترس نیست", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public class TimingPagerAdapter extends FragmentStatePagerAdapter {

        public List<TimingPageItem> items;

        public TimingPagerAdapter(FragmentManager fm, List<TimingPageItem> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "به\u200cطرف " + items.get(position).to;
        }

        @Override
        public Fragment getItem(int position) {
            // A new DetailFragment is created from the item's detail each time the pager asks for
            // this position.
            return DetailFragment.newInstance(items.get(position).detail);
        }
    }
}
