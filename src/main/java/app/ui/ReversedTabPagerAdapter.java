/*
 * Builds PageTypeFragment pages for a ViewPager, passing "type" 1, 2 or 3 for positions 0, 1 and
 * 2, while tab titles come from the given list read from its end. The page count equals the list's
 * size, so the list length decides how many tabs appear. The Context argument is not kept.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.ui.fragment.PageTypeFragment;

import java.util.List;

public class ReversedTabPagerAdapter extends FragmentStatePagerAdapter {
    public final List<String> titles;

    public ReversedTabPagerAdapter(FragmentManager fragmentManager, Context context, List<String> list) {
        super(fragmentManager);
        this.titles = list;
    }

    @Override
    public int getCount() {
        return this.titles.size();
    }

    // Titles are shown in reverse order of the list.
    @Override
    public CharSequence getPageTitle(int i) {
        // With three titles, position 0 shows the last title and position 2 shows the first.
        return this.titles.get((this.titles.size() - i) - 1);
    }

    @Override
    public Fragment getItem(int i) {
        Bundle bundle = new Bundle();
        // A position past 2 gets a fragment with no "type" argument.
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    bundle.putInt("type", 3);
                }
            } else {
                bundle.putInt("type", 2);
            }
        } else {
            bundle.putInt("type", 1);
        }
        Fragment pageTypeFragment = new PageTypeFragment();
        pageTypeFragment.setArguments(bundle);
        return pageTypeFragment;
    }
}
