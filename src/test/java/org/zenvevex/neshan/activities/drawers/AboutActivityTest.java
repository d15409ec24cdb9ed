package org.zenvevex.neshan.activities.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.map.traffic.mashhad.R;

import app.ui.fragment.PageTypeFragment;

/**
 * The about screen: its tabs and the asset page each one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheAboutPagesInTabs() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.vpMain);
        TabLayout tabs = activity.findViewById(R.id.tlMain);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, tabs.getTabCount());
        assertEquals("درباره ما", tabs.getTabAt(0).getText().toString());
        assertEquals("حریم خصوصی", tabs.getTabAt(2).getText().toString());

        // page 0 is the about text, about/3.html
        PageTypeFragment page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof PageTypeFragment && ((PageTypeFragment) f).type == 1) page = (PageTypeFragment) f;
        WebView web = page.getView().findViewById(R.id.aboutWebView);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h3>درباره ما</h3>"));
        assertTrue(html.contains("dir=\"rtl\""));
    }
}
