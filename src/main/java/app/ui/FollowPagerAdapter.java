/*
 * Supplies two pages for a ViewPager, each a WhereIsFragment fed from the same server response:
 * page 0 gets the followers list and page 1 the followings list, plus a "followings" flag telling
 * the fragment which list it received. Each getItem call builds a new fragment and argument
 * Bundle.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.model2.ServerResponse;
import app.ui.fragment.WhereIsFragment;

public class FollowPagerAdapter extends FragmentStatePagerAdapter {
    public final ServerResponse relations;

    public FollowPagerAdapter(FragmentManager fragmentManager, ServerResponse serverResponse) {
        super(fragmentManager);
        this.relations = serverResponse;
    }

    @Override 
    public Fragment getItem(int i) {
        Bundle bundle = new Bundle();
        Fragment whereIsFragment = new WhereIsFragment();
        // Any position other than 0 or 1 would get a fragment with an empty Bundle; getCount
        // returning 2 keeps the pager from asking for those.
        if (i != 0) {
            if (i == 1) {
                bundle.putParcelableArrayList("list", this.relations.followings);
                bundle.putBoolean("followings", true);
            }
        } else {
            bundle.putParcelableArrayList("list", this.relations.followers);
            bundle.putBoolean("followings", false);
        }
        whereIsFragment.setArguments(bundle);
        return whereIsFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        if (i == 0) {
            return "\u062f\u0646\u0628\u0627\u0644\u200c\u06a9\u0646\u0646\u062f\u0647\u200c\u0647\u0627";
        }
        // Positions other than 0 and 1 get an empty title, while 0 and 1 each have a fixed title.
        if (i != 1) {
            return "";
        }
        return "\u062f\u0646\u0628\u0627\u0644\u200c\u0634\u0648\u0646\u062f\u0647\u200c\u0647\u0627";
    }
}
