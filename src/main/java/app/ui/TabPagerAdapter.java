/*
 * Supplies ViewPager pages: position 0 is a HistoryLogFragment, position 1 an ActionPointFragment
 * and any later position a plain empty Fragment. The page count and titles come from the given
 * list, and titles are read from its end.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.ui.fragment.ActionPointFragment;
import app.ui.fragment.HistoryLogFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    public final List<String> titles;

    public TabPagerAdapter(FragmentManager fragmentManager, List<String> list) {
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
        // With titles [A, B], position 0 shows B and position 1 shows A, so the list must be given
        // in reverse tab order.
        return this.titles.get((this.titles.size() - i) - 1);
    }

    @Override
    public Fragment getItem(int i) {
        if (i != 0) {
            if (i != 1) {
                return new Fragment();
            }

            return new ActionPointFragment();
        } else {
            return new HistoryLogFragment();
        }
    }
}
