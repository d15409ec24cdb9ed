package app.gallery;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import ui.ImagePreviewFragment;

/**
 * Pager over a list of image ids; each page gets a fresh ImagePreviewFragment that is told its id through
 * the "imageID" argument.
 */
public class ImagePagerAdapter extends FragmentPagerAdapter {

	public List<Integer> imageIds;

	public ImagePagerAdapter(FragmentManager fm, List<Integer> imageIds) {
		super(fm);
		this.imageIds = imageIds;
	}

	// number of pages
	@Override
	public int getCount() {
		return imageIds.size();
	}

	// fragment showing the image of the given page
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new ImagePreviewFragment();
		Bundle args = new Bundle();
		// Position must be below imageIds.size(), the page count returned above.
		args.putInt("imageID", imageIds.get(position));
		fragment.setArguments(args);
		return fragment;
	}

}
