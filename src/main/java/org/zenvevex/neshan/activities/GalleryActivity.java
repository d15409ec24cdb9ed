/*
 * Shows a full-screen pager of images whose ids arrive as an integer list in the "lists" extra,
 * with a circle page indicator and a close button. onCreate finds the views, loads the list into
 * an ImagePagerAdapter and then wires the button. A missing or empty list closes the screen. The
 * static isActive flag is true between onStart and onStop.
 */
package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import app.ui.base.BaseActivity;

import app.gallery.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.widget.ViewPagerIndicator.CirclePageIndicator;

public class GalleryActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance and can be read without one.
     */
    public static boolean isActive = false;
    public CirclePageIndicator pageIndicator;
    public ViewPager viewPager;
    public ImageButton closeButton;
    public List<Integer> imageIds;

    public final void setupViews() {
        viewPager = (ViewPager) findViewById(R.id.vpMain);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.cpiMain);
        closeButton = (ImageButton) findViewById(R.id.ibClose);
        // An empty placeholder that loadImages replaces with the list from the intent.
        imageIds = new ArrayList<>();
    }

    public final void prepareLayout() {
    }

    public final void setListeners() {
        closeButton.setOnClickListener(this::onCloseClick);
    }

    public final void loadImages() {
        if (getIntent().hasExtra("lists")) {
            imageIds = getIntent().getIntegerArrayListExtra("lists");
            // finish() does not end onCreate, so setListeners still runs after an early close
            // here.
            if (imageIds.size() > 0) {
                ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), imageIds);
                viewPager.setAdapter(adapter);
                // Opens on the first image without animation. The indicator is bound only after
                // the adapter is set.
                viewPager.setCurrentItem(0, false);
                pageIndicator.setViewPager(viewPager);
            } else
                finish();
        } else
            finish();
    }

    private void onCloseClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setupViews();
        prepareLayout();
        loadImages();
        setListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }
}
