/*
 * Shows two tabs in a pager and closes, returning a place's id, when an edit of one of the listed
 * places succeeds. setCurrentTab records the place before the editor starts, and onActivityResult
 * reads it back.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import app.ui.TabPagerAdapter;
import app.ui.base.BaseActivity;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * "My actions": the user's history and the places the user added or edited, in two tabs
 * (TabPagerAdapter), started by ActivityLauncher.startMyActionsForResult. Tapping a place returns
 * its id to the caller as "pointId"; so does a place edited from here once the edit is saved.
 */
public class MyActionActivity extends BaseActivity {

    /**
     * The place whose edit MyPointsAdapter started, -1 for none.
     */
    public int currentPointId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_action);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_actions);
        ViewPager viewPager = findViewById(R.id.viewPager);
        // TabPagerAdapter reads its titles from the end: history is page 0, the places page 1.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(),
                Arrays.asList(getString(R.string.my_actions_points), getString(R.string.my_actions_history))));
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Only stores the id for onActivityResult; it does not switch tabs.
     */
    public void setCurrentTab(int pointId) {
        currentPointId = pointId;
    }

    /**
     * Request 2 is the add-point editor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold: the editor's request code, a saved edit and a recorded
        // place. A cancelled edit keeps the screen open and leaves currentPointId as it was.
        if (requestCode == 2 && resultCode == RESULT_OK && currentPointId != -1) {
            Intent i = new Intent();
            i.putExtra("pointId", currentPointId);
            setResult(RESULT_OK, i);
            finish();
        }
    }
}
