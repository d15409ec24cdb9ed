/*
 * Shows nearby map features in a list inside a bottom-sheet page, in a layout chosen by the action
 * string passed to newInstance. initViews copies that action from the arguments, and showResults
 * then either drops low-scored features into a flat list ("ROAD", "DISTANCE") or groups them by
 * icon name into expandable sections ("PUBLIC_TRANSPORT", "CATEGORY"). Each grouped section keeps
 * its own expanded flag and a cache of built child rows, so the state survives ListView row
 * recycling. Tapping a row or section hands the feature or item list to the map fragment of
 * MainActivity2, which must be the hosting activity.
 */
package app.bottomsheet;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.LayerStyles;
import app.feature.BusLine;
import app.feature.LineFeature;
import app.feature.MapFeature;
import app.feature.MetroLine;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.ui.base.ItemListAdapter;
import app.ui.base.BaseFragment;

import app.util2.FontManager;
import app.util2.StringUtils;
import app.util2.DimenUtils;

public class NearbyFragment2 extends BaseFragment {

    /**
     * The three views are bound in createView and used by showResults, which checks
     * isFragmentReady before touching them.
     */
    public ListView lvMain;
    public ProgressBar pbMain;
    public View vDataNotFind;
    /**
     * Filled from the "action" argument in initViews; showResults switches on it, so it must be
     * set before results arrive, because a switch on a null String throws NullPointerException.
     */
    public String action;

    /**
     * Creates the page and stores the action in its arguments bundle, which initViews reads back.
     */
    public static NearbyFragment2 newInstance(String action) {
        NearbyFragment2 f = new NearbyFragment2();
        Bundle b = new Bundle();
        b.putString("action", action);
        f.setArguments(b);
        return f;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.float_nearby_fragment_page, null);
        lvMain = v.findViewById(R.id.lvMain);
        pbMain = v.findViewById(R.id.pbMain);
        vDataNotFind = v.findViewById(R.id.vDataNotFind);
        return v;
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initViews() {
        // getArguments() is non-null only when the fragment was built through newInstance or given
        // arguments some other way.
        action = getArguments().getString("action");
    }

    /**
     * Buckets features by icon name, with groups in the order their keys first appear; e.g. icon
     * names [bus, metro, bus] give two groups, bus with 2 items and metro with 1. The title and
     * icon come from the type of the group's first item only.
     */
    public final List<ResultGroup> prepareGroupsInPublicTransportPart(List<MapFeature> all) {
        List<NearbyFragment2.ResultGroup> groups = new ArrayList<>();
        for (MapFeature o : all) {
            // Creating the first group here does the same work as the not-found branch below; with
            // no groups yet, the search would find nothing anyway.
            if (groups.size() == 0) {
                NearbyFragment2.ResultGroup group = new NearbyFragment2.ResultGroup();
                // MetroLine is tested first, then BusLine, then LineFeature; a feature that is
                // none of these leaves title and icon null, and the adapter then relies on the
                // key-based labels.
                if (o instanceof MetroLine) {
                    group.title = getContext().getString(R.string.metro);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                } else if (o instanceof BusLine) {
                    group.title = getContext().getString(R.string.bus);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                } else if (o instanceof LineFeature) {
                    group.title = getContext().getString(R.string.taxi);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                }
                group.key = o.getIconName();
                group.items.add(o);
                groups.add(group);
            } else {
                // Keys are unique because a group is added only when no key matched, so at most
                // one group takes the item even though the loop does not stop early.
                boolean find = false;
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).key.equals(o.getIconName())) {
                        groups.get(i).items.add(o);
                        find = true;
                    }
                }
                if (!find) {
                    NearbyFragment2.ResultGroup group = new NearbyFragment2.ResultGroup();
                    if (o instanceof MetroLine) {
                        group.title = getContext().getString(R.string.metro);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                    } else if (o instanceof BusLine) {
                        group.title = getContext().getString(R.string.bus);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                    } else if (o instanceof LineFeature) {
                        group.title = getContext().getString(R.string.taxi);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                    }
                    group.key = o.getIconName();
                    group.items.add(o);
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /**
     * Groups the same way as the public-transport version, by icon name in first-seen order, but
     * sets only the key; the adapter later takes title and icon from LayerStyles using that key.
     */
    public final List<NearbyFragment2.ResultGroup> prepareGroupsInCategoryPart(List<MapFeature> all) {
        List<NearbyFragment2.ResultGroup> groups = new ArrayList<>();
        for (MapFeature o : all) {

            if (groups.size() == 0) {
                NearbyFragment2.ResultGroup group = new NearbyFragment2.ResultGroup();
                group.key = o.getIconName();
                group.items.add(o);
                groups.add(group);
            } else {
                boolean find = false;
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).key.equals(o.getIconName())) {
                        groups.get(i).items.add(o);
                        find = true;
                    }
                }
                if (!find) {
                    NearbyFragment2.ResultGroup group = new NearbyFragment2.ResultGroup();
                    group.key = o.getIconName();
                    group.items.add(o);
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /**
     * Entry point for a finished search: hides the spinner, then shows the not-found view for an
     * empty list or sets an adapter that matches the action; key is passed on to the map fragment
     * when a category group's full list is opened.
     */
    public void showResults(List<MapFeature> items, String key) {
        if (isFragmentReady()) {
            pbMain.setVisibility(View.GONE);
            if (items.size() <= 0) {
                vDataNotFind.setVisibility(View.VISIBLE);
            } else {
                List<NearbyFragment2.ResultGroup> groups = null;
                List<MapFeature> filtered = null;

                // Only one of groups or filtered is ever set; an action outside these four sets
                // neither, so no adapter is installed and the not-found view stays hidden.
                switch (action) {
                    case "ROAD":
                        filtered = filterTopScored(items);
                        break;
                    case "PUBLIC_TRANSPORT":
                        groups = prepareGroupsInPublicTransportPart(items);
                        break;
                    case "CATEGORY":
                        groups = prepareGroupsInCategoryPart(items);
                        break;
                    case "DISTANCE":
                        filtered = filterTopScored(items);
                        break;
                }

                if (groups != null) {
                    lvMain.setAdapter(new ItemListAdapter(groups) {
                        @Override
                        public View getView(int position, View view, ViewGroup parent) {
                            // The action is re-read on every getView call, so the same adapter
                            // code serves both grouped modes.
                            boolean isPublicTransport = getAction(NearbyFragment2.this).equals("PUBLIC_TRANSPORT");
                            boolean isPart2 = getAction(NearbyFragment2.this).equals("CATEGORY");
                            View row;
                            // A recycled row keeps its fonts, so fonts are applied only to newly
                            // inflated rows.
                            if (view == null) {
                                row = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_expander, parent, false);
                                FontManager.applyFontsToViews(getContext(), (ViewGroup) row);
                            } else {
                                row = view;
                            }

                            final NearbyFragment2.ResultGroup group = (NearbyFragment2.ResultGroup) getItems().get(position);

                            View vHeader = row.findViewById(R.id.vHeader);
                            TextView tvTitle = row.findViewById(R.id.tvTitle);
                            ImageView ivIcon = row.findViewById(R.id.ivIcon);
                            ProgressBar pbLoadData = row.findViewById(R.id.pbLoadData);
                            TextView tvShow = row.findViewById(R.id.tvShow);

                            View vSeparator = row.findViewById(R.id.vSeparator);


                            LinearLayout llChild = row.findViewById(R.id.llChild);


                            // Only category groups get the tinted "show" button that opens the
                            // whole group on the map; other grouped modes hide it.
                            if (isPart2) {
                                tvShow.getBackground().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                            } else {
                                tvShow.setVisibility(View.GONE);
                            }

                            // Index 2 of getCompoundDrawables is the right-hand drawable, the same
                            // slot the arrow is set into below.
                            tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                            // In public-transport mode the keys "bus" and "busstations" get fixed
                            // labels and LayerStyles icons, while line groups use the title and
                            // icon chosen from the feature type during grouping.
                            if (isPublicTransport) {
                                if (group.key.equals("bus")) {
                                    tvTitle.setText("خطوط اتوبوس");
                                    ivIcon.setImageDrawable(LayerStyles.loadIcon(getContext(), group.key));
                                } else if (group.key.equals("busstations")) {
                                    tvTitle.setText("ایستگاه های اتوبوس");
                                    ivIcon.setImageDrawable(LayerStyles.loadIcon(getContext(), group.key));
                                } else {
                                    tvTitle.setText(group.title);
                                    ivIcon.setImageDrawable(group.icon);
                                }
                            } else {
                                tvTitle.setText(LayerStyles.getLayerName(getContext(), group.key));
                                ivIcon.setImageDrawable(LayerStyles.loadIcon(getContext(), group.key));
                            }


                            tvShow.setOnClickListener(v -> openGroupItems(group, key, v));

                            // The expanded flag lives on the group, not the row, so a recycled row
                            // is rebuilt to match: expanded groups get their children re-attached
                            // and the up arrow, collapsed ones get an emptied container and the
                            // down arrow.
                            if (group.expanded) {
                                llChild.setVisibility(View.VISIBLE);
                                populateChildren(group, llChild);
                                DimenUtils.expand(llChild, 200);
                                vSeparator.setVisibility(View.VISIBLE);
                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);
                            } else {
                                llChild.removeAllViews();
                                llChild.setVisibility(View.GONE);
                                vSeparator.setVisibility(View.GONE);
                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                            }

                            // Tinted again because the arrow drawable was just replaced and the
                            // new one has no filter yet.
                            tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                            // The header toggles this group; the lambda captures this row's views,
                            // which is valid because getView sets a fresh listener on each bind.
                            vHeader.setOnClickListener(v -> toggleGroup(group, llChild, pbLoadData, vSeparator, tvTitle, v));
                            return row;
                        }

                        // Builds the child rows once per group and caches them in
                        // group.childViews; later calls re-attach the cached views instead of
                        // inflating again.
                        public final void populateChildren(NearbyFragment2.ResultGroup group, LinearLayout llChild) {
                            llChild.removeAllViews();
                            if (group.childViews.size() == 0) {
                                for (int i = 0; i < group.items.size(); i++) {

                                    MapFeature item = group.items.get(i);

                                    View v = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_expander_child, null);
                                    FontManager.applyFontsToViews(getContext(), (ViewGroup) v);
                                    TextView tvTitle = v.findViewById(R.id.tvTitle);
                                    TextView tvDescription = v.findViewById(R.id.tvDescription);
                                    TextView tvDistance = v.findViewById(R.id.tvDistance);
                                    TextView tvTransparentWarning = v.findViewById(R.id.tvTransparentWarning);
                                    View vIcon = v.findViewById(R.id.vIcon);
                                    // Icon strip height in dp: 52 by default, 64 when a
                                    // description is shown, plus 12 when the item is emphasized,
                                    // so a described, emphasized item gets 76.
                                    int mapViewHeight = 64 - 12;

                                    tvTitle.setText(item.getDisplayTitle());
                                    if (item.getDescription() != null) {
                                        // Descriptions equal to either of these two fixed strings
                                        // are blanked, as is a null description.
                                        if (item.getDescription().trim().compareTo("مشهد") == 0 || item.getDescription().trim().compareTo("مشهد مقدس") == 0) {
                                            tvDescription.setText("");
                                        } else {
                                            tvDescription.setText(item.getDescription().trim());
                                            tvDescription.setVisibility(View.VISIBLE);
                                            mapViewHeight = 64;
                                        }
                                    } else {
                                        tvDescription.setText("");
                                    }

                                    // Road-like addresses and the "mahalat" icon get no distance
                                    // text.
                                    if ("highway".equals(item.getAddress()) || "street".equals(item.getAddress()) || "mahalat".equals(item.getIconName())) {
                                        tvDistance.setText("");
                                    } else {
                                        // A distance of exactly 0, or of 3,000,000 or more, is
                                        // shown with the Here string rather than as a number.
                                        if (item.getDistance() != 0 && item.getDistance() < 3000000) {
                                            int distance = (int) Math.ceil(item.getDistance());

                                            // E.g. 123.4 becomes 124 after ceil, then 123, then
                                            // 123 - 23 + 50 = 150; an exact 150 gives 149 - 49 +
                                            // 50 = 150, so exact multiples stay put, and 51
                                            // becomes 100.
                                            if (distance > 50) {
                                                // round up to the next multiple of 50 metres
                                                distance = distance - 1;
                                                tvDistance.setText(String.format("%s م", String.valueOf((distance - distance % 50) + 50)));
                                            } else if (distance > -1) {
                                                tvDistance.setText(getContext().getString(R.string.AroundHere));
                                            } else {
                                                tvDistance.setVisibility(View.GONE);
                                            }

                                        } else {
                                            tvDistance.setText(getContext().getString(R.string.Here));
                                        }
                                    }

                                    if (item.isEmphasized()) {
                                        tvTransparentWarning.setVisibility(View.VISIBLE);
                                        mapViewHeight += 12;
                                    }

                                    vIcon.getLayoutParams().height = DimenUtils.dpToPx(getContext(), mapViewHeight);
                                    vIcon.requestLayout();

                                    // The tag holds the same item the click lambda captures;
                                    // onChildClick reads it back from the view.
                                    v.setTag(item);
                                    v.setOnClickListener(v1 -> onChildClick(item, v1));
                                    llChild.addView(v);
                                    group.childViews.add(v);
                                }
                            } else {
                                // A View can have only one parent, and addView throws
                                // IllegalStateException otherwise, so each cached child is
                                // detached from any previous container first.
                                for (View myChild : group.childViews) {
                                    if (myChild.getParent() != null) {
                                        ((ViewGroup) myChild.getParent()).removeView(myChild);
                                    }
                                    llChild.addView(myChild);
                                }
                            }
                        }

                        // Clears the map's POI layer and polygon before showing the new selection.
                        // Bus and bus-station items go to the activity as a "SELECT_POI" intent
                        // carrying the item. Line features are shown directly, and all other
                        // features are first resolved to a point through LayerStyles by their
                        // point id.
                        private void onChildClick(MapFeature mf, View v) {
                            ((MainActivity2) getActivity()).getMapFragment().clearPoiLayer();
                            ((MainActivity2) getActivity()).getMapFragment().clearPolygon();

                            MapFeature item = (MapFeature) v.getTag();
                            if (item.getIconName().equals("bus") || item.getIconName().equals("busstations")) {
                                Intent intent = new Intent();
                                intent.setAction("SELECT_POI");
                                intent.putExtra("poiNode", item);
                                ((MainActivity2) getActivity()).dispatchIntent(intent);
                            } else {
                                if (mf instanceof MetroLine || mf instanceof BusLine || mf instanceof LineFeature) {
                                    ((MainActivity2) getActivity()).getMapFragment().showSearchResult(mf);
                                } else {
                                    ((MainActivity2) getActivity()).getMapFragment().showSearchResult(LayerStyles.getPointById(getContext(), mf.getPointId()));
                                }
                            }
                        }

                        // Hands the group's whole item list and the search key to the map
                        // fragment; the clicked view is not used.
                        private void openGroupItems(NearbyFragment2.ResultGroup group, String key, View v) {
                            ((MainActivity2) getActivity()).getMapFragment().showResultList(group.items, key);
                        }

                        // Expanding sets the flag, shows the container and builds children only if
                        // it is empty, showing the spinner for groups with more than 5 items and
                        // passing its hiding to the expand callback. Collapsing clears the flag at
                        // once and leaves emptying the container and swapping the arrow to the
                        // collapse callback.
                        private void toggleGroup(NearbyFragment2.ResultGroup group, LinearLayout llChild, ProgressBar pbLoadData, View vSeparator, TextView tvTitle, View v) {
                            if (!group.expanded) {
                                group.expanded = true;
                                llChild.setVisibility(View.VISIBLE);
                                if (llChild.getChildCount() == 0) {
                                    if (group.items.size() > 5) {
                                        pbLoadData.setVisibility(View.VISIBLE);
                                    }
                                    populateChildren(group, llChild);
                                }
                                DimenUtils.expand(llChild, 200, () -> hideProgress(pbLoadData));
                                vSeparator.setVisibility(View.VISIBLE);
                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);
                            } else {
                                group.expanded = false;
                                DimenUtils.collapse(llChild, 200, () -> collapseGroup(llChild, vSeparator, tvTitle));
                            }
                            // This tints whatever right-hand drawable is in place now; when
                            // collapsing, the arrow is swapped later inside collapseGroup.
                            tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                        }

                        // Passed as the callback to DimenUtils.expand.
                        private void hideProgress(ProgressBar pbLoadData) {
                            pbLoadData.setVisibility(View.GONE);
                        }

                        // Passed as the callback to DimenUtils.collapse. It removes the child
                        // views from the container, but they stay cached in the group for the next
                        // expand.
                        private void collapseGroup(LinearLayout llChild, View vSeparator, TextView tvTitle) {
                            llChild.removeAllViews();
                            llChild.setVisibility(View.GONE);
                            vSeparator.setVisibility(View.GONE);
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                        }
                    });
                } else if (filtered != null) {
                    // Flat mode: one row per feature that passed filterTopScored.
                    lvMain.setAdapter(new ItemListAdapter(filtered) {
                        @Override
                        public View getView(int position, View view, ViewGroup parent) {
                            View row;
                            if (view == null) {
                                row = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_row, parent, false);
                                FontManager.applyFontsToViews(getContext(), (ViewGroup) row);
                            } else {
                                row = view;
                            }

                            // Because rows are recycled, every view below has its visibility set
                            // again on each bind rather than relying on the layout defaults.
                            final MapFeature featureNode = (MapFeature) getItems().get(position);

                            TextView tvTitle = row.findViewById(R.id.tvTitle);
                            TextView tvDescription = row.findViewById(R.id.tvDescription);
                            TextView tvDistance = row.findViewById(R.id.tvDistance);
                            TextView tvTransparentWarning = row.findViewById(R.id.tvTransparentWarning);
                            ImageView ivIcon = row.findViewById(R.id.ivIcon);
                            View vIcon = row.findViewById(R.id.vIcon);
                            // The same dp height rule as for group children: 52, 64 with a
                            // description, plus 12 when emphasized.
                            int vIconHeight = 64 - 12;

                            tvTitle.setText(featureNode.getDisplayTitle());
                            // The description is shown only when it is non-empty and is neither of
                            // the two fixed strings that child rows also blank.
                            if (StringUtils.isNotEmpty(featureNode.getDescription()) && featureNode.getDescription().trim().compareTo("مشهد") != 0 && featureNode.getDescription().trim().compareTo("مشهد مقدس") != 0) {
                                tvDescription.setText(featureNode.getDescription().trim());
                                tvDescription.setVisibility(View.VISIBLE);
                                vIconHeight = 64;
                            } else {
                                tvDescription.setVisibility(View.GONE);
                            }

                            ivIcon.setImageDrawable(LayerStyles.loadIcon(getContext(), featureNode.getIconName()));

                            // Unlike the child rows, an empty address also hides the distance
                            // here.
                            if (!StringUtils.isNotEmpty(featureNode.getAddress()) || "highway".equals(featureNode.getAddress()) || "street".equals(featureNode.getAddress()) || "mahalat".equals(featureNode.getIconName())) {
                                tvDistance.setVisibility(View.GONE);
                            } else {
                                if (featureNode.getDistance() != 0 && featureNode.getDistance() < 3000000) {
                                    int distance = (int) Math.ceil(featureNode.getDistance());

                                    // The same round-up-to-50 rule as for child rows, e.g. 51 is
                                    // shown as 100.
                                    if (distance > 50) {
                                        // round up to the next multiple of 50 metres
                                        distance = distance - 1;
                                        tvDistance.setText(String.format("%s م", String.valueOf((distance - distance % 50) + 50)));
                                        tvDistance.setVisibility(View.VISIBLE);
                                    } else if (distance > -1) {
                                        tvDistance.setText(getContext().getString(R.string.AroundHere));
                                        tvDistance.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    tvDistance.setText(getContext().getString(R.string.Here));
                                    tvDistance.setVisibility(View.VISIBLE);
                                }
                            }

                            // Emphasized items get a warning icon beside the distance and the
                            // warning text; other rows have both cleared, because a recycled row
                            // may still carry them.
                            if (featureNode.isEmphasized()) {
                                tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_warning_orange_18dp), null);
                                tvTransparentWarning.setVisibility(View.VISIBLE);
                                vIconHeight += 12;
                            } else {
                                tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                tvTransparentWarning.setVisibility(View.GONE);
                            }

                            vIcon.getLayoutParams().height = DimenUtils.dpToPx(getContext(), vIconHeight);
                            vIcon.requestLayout();

                            row.setOnClickListener(v -> onItemClick(featureNode, v));
                            return row;
                        }

                        // Selected features are shown directly; others are first resolved to a
                        // point through LayerStyles by their point id.
                        private void onItemClick(MapFeature featureNode, View v) {
                            if (featureNode.isSelected()) {
                                ((MainActivity2) getActivity()).getMapFragment().showSearchResult(featureNode);
                            } else {
                                ((MainActivity2) getActivity()).getMapFragment().showSearchResult(LayerStyles.getPointById(getContext(), featureNode.getPointId()));
                            }

                        }
                    });
                }
            }
        }
    }

    // Keeps only the items whose score is at least half of the highest score.
    public final List<MapFeature> filterTopScored(List<MapFeature> all) {
        // Starting at -1 means an empty list, or one whose scores are all at or below 0, skips
        // filtering and returns the input list itself.
        float topScore = -1.0f;
        for (MapFeature node : all) {
            if (node.getScore() > topScore)
                topScore = node.getScore();
        }
        if (topScore > 0) {
            List<MapFeature> tmp = new ArrayList<>();
            // E.g. scores [10, 6, 4] give a threshold of 5, so 10 and 6 are kept and 4 is dropped;
            // ties with the threshold are kept.
            float thresholdScore = topScore / 2;
            for (MapFeature node : all) {
                if (node.getScore() >= thresholdScore)
                    tmp.add(node);
            }
            all = tmp;
        }
        return all;
    }

    /**
     * Static accessor the anonymous adapters use to read the fragment's action.
     */
    public static String getAction(NearbyFragment2 part2Fragment) {
        return part2Fragment.action;
    }

    /**
     * One expandable section: the key is the shared icon name, and title and icon are set only in
     * public-transport mode. As an inner class, each instance holds a reference to its fragment.
     */
    public class ResultGroup {
        public String title;
        public Drawable icon;
        /**
         * Kept on the group so expand state survives ListView recycling; toggleGroup sets it and
         * getView reads it.
         */
        public boolean expanded;
        public String key;
        public List<MapFeature> items;
        /**
         * Cache of inflated child rows, filled on the first populateChildren call and re-attached
         * afterwards.
         */
        public List<View> childViews;

        ResultGroup() {
            expanded = false;
            items = new ArrayList<>();
            childViews = new ArrayList<>();
        }
    }

    /**
     * Each time the page resumes while ready, it asks the map fragment to hide its GPS button.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isFragmentReady()) {
            ((MainActivity2) getActivity()).getMapFragment().hideGpsButton();
        }
    }
}
