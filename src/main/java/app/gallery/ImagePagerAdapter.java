package app.gallery;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m_2;
import androidx.fragment.app.q_2;

import java.util.List;

import app.image.ImageFragment;

/**
 * Pager over a list of image ids; each page gets a fresh ImageFragment that is told its id through
 * the "imageID" argument.
 */
public class ImagePagerAdapter extends q_2 {

	public List<Integer> imageIds;

	public ImagePagerAdapter(m_2 fm, List<Integer> imageIds) {
		super(fm);
		this.imageIds = imageIds;
	}

	// number of pages
	@Override
	public int d() {
		return imageIds.size();
	}

	// fragment showing the image of the given page
	@Override
	public Fragment t(int position) {
		Fragment fragment = new ImageFragment();
		Bundle args = new Bundle();
		// Position must be below imageIds.size(), the page count returned above.
		args.putInt("imageID", imageIds.get(position));
		fragment.p1(args);
		return fragment;
	}

}
