/*
 * Step that lists the points held by AddPointActivity in a RecyclerView through
 * DistanceSearchAdapter. The fragment keeps its own items list, filled from getPoints when the
 * view is built and refilled each time the page becomes visible, so the adapter shows the
 * activity's current points. Next moves the pager one index down and back one index up. The
 * hardware back key follows the back button except on the pager's last page.
 */
package app.addpoint;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;

import app.feature.MapFeature;
import app.search2.DistanceSearchAdapter;

public class SelectedItemsStepFragment extends BaseAddPointFragment {
    public Typeface typeface;
    public LinearLayout backLayout;
    /**
     * List backing itemsAdapter; it is cleared and refilled in place rather than replaced, so the
     * adapter keeps the same list object.
     */
    public ArrayList<MapFeature> items;
    public DistanceSearchAdapter itemsAdapter;
    /**
     * Stays null until createView runs; setMenuVisibility checks it before touching the list.
     */
    public RecyclerView itemsRecycler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));
        return createView(inflater);
    }

    public final View createView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.fragment_add_point_step_3, null);
        TextView nextTextView = (TextView) root.findViewById(R.id.nextTextView);
        TextView backTextView = (TextView) root.findViewById(R.id.backTextView);
        ImageView nextImageView = (ImageView) root.findViewById(R.id.nextImageView);
        ImageView backImageView = (ImageView) root.findViewById(R.id.backImageView);
        TextView hintTextView = (TextView) root.findViewById(R.id.hintTextView);
        TextView titleTextView = (TextView) root.findViewById(R.id.titleTextView);
        LinearLayout nextLinearLayout = (LinearLayout) root.findViewById(R.id.nextLinearLayout);
        backLayout = (LinearLayout) root.findViewById(R.id.backLinearLayout);
        itemsRecycler = (RecyclerView) root.findViewById(R.id.recyclerView);
        ImageView errorImageView = (ImageView) root.findViewById(R.id.errorImageView);
        TextView erroTextView = (TextView) root.findViewById(R.id.errorTextView);
        hintTextView.setTypeface(typeface);
        erroTextView.setTypeface(typeface);
        nextTextView.setTypeface(typeface);
        backTextView.setTypeface(typeface);
        titleTextView.setTypeface(typeface);
        nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        backImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        errorImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // Next goes to the previous pager index and back to the following one, the same directions
        // as in the map step.
        nextLinearLayout.setOnClickListener(this::onPreviousClicked);
        backLayout.setOnClickListener(this::onForwardClicked);

        // The activity's points are added to a separate list, so later changes to the activity's
        // list reach the adapter only when setMenuVisibility refreshes it.
        items = new ArrayList<>();
        items.addAll(((AddPointActivity) getActivity()).getPoints());
        itemsAdapter = new DistanceSearchAdapter(getActivity(), items);
        itemsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemsRecycler.setAdapter(itemsAdapter);
        // Focus on the root lets onBackKeyPressed receive the back key.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(this::onBackKeyPressed);

        return root;
    }

    private void onPreviousClicked(View v) {
        ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
    }

    private void onForwardClicked(View v) {
        ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true);
    }

    /**
     * Acts only on release. On the last pager page it returns false so the activity handles back;
     * elsewhere it clicks the back button, moving up one index, and consumes the key.
     */
    private boolean onBackKeyPressed(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager().getAdapter().getCount() - 1) {
                    return false;
                } else {
                    backLayout.performClick();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            if (getActivity() != null && isAdded()) {
                if (getActivity() instanceof AddPointActivity) {
                    if (((AddPointActivity) getActivity()).getToolbar() != null) {
                        ((AddPointActivity) getActivity()).getToolbar().setTitle(getTitle());
                    }
                }
            }
            // The list is rebuilt each time the page becomes visible, because the activity's
            // points can change after the map step. It is skipped while the view has not been
            // created yet.
            if (itemsRecycler != null) {
                itemsRecycler.setVisibility(View.VISIBLE);
                items.clear();
                items.addAll(((AddPointActivity) getActivity()).getPoints());
                itemsAdapter.notifyDataSetChanged();
            }
        } else {
            // The list is hidden while the page is off screen and shown again with fresh data when
            // the page returns.
            if (itemsRecycler != null) {
                itemsRecycler.setVisibility(View.INVISIBLE);
            }
        }
    }

    public String getTitle() {
        return getString(R.string.add_step_3_title);
    }
}
