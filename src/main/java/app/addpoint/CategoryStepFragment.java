/*
 * First step of adding a point, where the user picks the layer the new point belongs to, read from
 * the local database through DatabaseHelper. Unless the activity's add-point type is 12,
 * categories fill a spinner and the chosen category's layers fill a list. With type 12, one flat
 * list of layers is shown instead. Picking a layer stores its id in AddPointActivity and moves the
 * pager one index down. The last selected category is kept in the private "NESHAN" preferences and
 * restored when the view is built again.
 */
package app.addpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;

import adapters.LayerListAdapter;

import database.DatabaseHelper;

public class CategoryStepFragment extends BaseAddPointFragment {
    /**
     * One LayerItem2 per category, whose children are that category's layers; it stays null in the
     * type 12 view.
     */
    public LayerListAdapter categoryAdapter;
    /**
     * Layers shown in the list: the selected category's children, or with type 12 every row from
     * loadLayers.
     */
    public LayerListAdapter groupAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Type 12 lists the layers directly, without categories
            if (((AddPointActivity) getActivity()).getAddPointType() != 12) {
                return createCategoryView(inflater);
            } else {
                return createSingleView(inflater);

            }
        } catch (SQLException e) {

            e.printStackTrace();

        }
        // A database failure is printed and an empty View is returned, so the pager still gets a
        // page for this step.
        return new View(getActivity());


    }

    /**
     * Builds the two-level picker. The saved category is applied last, after both adapters and the
     * selection listener exist, so that listener refills groupAdapter for the restored category.
     */
    public final View createCategoryView(LayoutInflater inflater) throws SQLException {
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));
        final View root = inflater.inflate(R.layout.fragment_add_point_step_1, null);
        final TextView categoryTextView = (TextView) root.findViewById(R.id.categoryTextView);
        final Spinner categorySpinner = (Spinner) root.findViewById(R.id.categorySpinner);
        final ListView groupListView = (ListView) root.findViewById(R.id.groupListView);
        categoryTextView.setTypeface(typeface);
        // Tapping the label opens the spinner's dropdown.
        categoryTextView.setOnClickListener(v -> CategoryStepFragment.performSpinnerClick(categorySpinner, v));
        Map<Integer, LayerListAdapter.LayerItem2> categories = loadCategories();
        categoryAdapter = new LayerListAdapter(getActivity());
        categoryAdapter.addAll(categories.values());
        groupAdapter = new LayerListAdapter(getActivity());
        // Index 1 is used when no category has been stored yet.
        int selected = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("add_point_category_selected", 1);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The row id l is both the value stored and the index used to fetch the category
                // from categoryAdapter, so the stored value is read back as a spinner position on
                // the next visit.
                SharedPreferences.Editor editor = CategoryStepFragment.this.getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                editor.putInt("add_point_category_selected", ((int) l)).apply();
                // Clearing first keeps the list to the newly selected category's layers only.
                CategoryStepFragment.getGroupAdapter(CategoryStepFragment.this).clear();
                CategoryStepFragment.getGroupAdapter(CategoryStepFragment.this).addAll(((LayerListAdapter.LayerItem2) CategoryStepFragment.getCategoryAdapter(CategoryStepFragment.this).getItem((int) l)).children);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener((parent, view, position, id) -> CategoryStepFragment.this.onGroupItemClicked(parent, view, position, id));
        categorySpinner.setSelection(selected);
        return root;
    }

    /**
     * Static accessors used by the anonymous selection listener to reach the adapters.
     */
    public static LayerListAdapter getGroupAdapter(CategoryStepFragment categoryStepFragment) {
        return categoryStepFragment.groupAdapter;
    }

    public static LayerListAdapter getCategoryAdapter(CategoryStepFragment categoryStepFragment) {
        return categoryStepFragment.categoryAdapter;
    }

    public static void performSpinnerClick(Spinner categorySpinner, View v) {
        categorySpinner.performClick();
    }

    /**
     * Records the chosen layer in the activity and animates the pager to the previous index, the
     * same direction the confirm buttons of the other steps move.
     */
    private void onGroupItemClicked(AdapterView<?> parent, View view, int position, long id) {
        ((AddPointActivity) getActivity()).setLayerId(((LayerListAdapter.LayerItem2) groupAdapter.getItem(position)).id);
        ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
    }


    /**
     * Returns categories with their layers as children. The LinkedHashMap keeps first-seen order,
     * so categories follow category.order and layers within each follow cl.order. Only layers with
     * isGamification = 1 in categories with an id below 1000 are read. Example: rows (cat 5, layer
     * 10), (cat 5, layer 11), (cat 7, layer 12) give two entries: 5 with children 10 and 11, and 7
     * with child 12.
     */
    public final Map<Integer, LayerListAdapter.LayerItem2> loadCategories() throws SQLException {
        Map<Integer, LayerListAdapter.LayerItem2> catMap = new LinkedHashMap<>();
        String query = "SELECT category.id as cat_id, category.name as cat_name,layers.id as layer_id,layers.title as layer_name from layers\n" +
                "join layers_categories as cl on (layers.id=cl.layer_id)\n" +
                "join category on(cl.category_id=category.id)\n" +
                " where isGamification =1 and category.id<1000\n" +
                "order by category.`order`,cl.`order` ";
        ResultSet res = DatabaseHelper.getConnection(getActivity()).createStatement().executeQuery(query);
        while (res.next()) {
            Integer catId = res.getInt("cat_id");
            // The first row of a category creates its entry; every row, that one included, then
            // adds its layer as a child.
            if (catMap.get(catId) == null) {
                catMap.put(catId, new LayerListAdapter.LayerItem2(res.getString("cat_name"), catId));
            }
            catMap.get(catId).children.add(new LayerListAdapter.LayerItem2(res.getString("layer_name"), res.getInt("layer_id")));
        }
        return catMap;

    }
    /**
     * Reads the layers with ids from 30000 through 30999 as childless items keyed by id; a
     * repeated id keeps the title of its first row.
     */
    public final Map<Integer, LayerListAdapter.LayerItem2> loadLayers() throws SQLException {
        Map<Integer, LayerListAdapter.LayerItem2> catMap = new LinkedHashMap<>();
        String query = "SELECT id, title from layers where id>=30000 and id<31000" ;
        ResultSet res = DatabaseHelper.getConnection(getActivity()).createStatement().executeQuery(query);
        while (res.next()) {
            Integer catId = res.getInt("id");
            if (catMap.get(catId) == null) {
                catMap.put(catId, new LayerListAdapter.LayerItem2(res.getString("title"), catId));
            }
        }
        return catMap;

    }
    /**
     * Runs when the pager shows or hides this page; on show it sets the toolbar title after
     * checking that the fragment is attached to an AddPointActivity whose toolbar exists.
     */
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
        }
    }

    public String getTitle() {
        return getString(R.string.add_step_1_title);
    }


    /**
     * Flat view for type 12: the category row is hidden and the list holds the loadLayers results
     * directly, so categoryAdapter is never set here.
     */
    public final View createSingleView(LayoutInflater inflater) throws SQLException {

        final View root = inflater.inflate(R.layout.fragment_add_point_step_1, null);
        final ListView groupListView = (ListView) root.findViewById(R.id.groupListView);
        View categoryLinearLayout = root.findViewById(R.id.categoryLinearLayout);
        categoryLinearLayout.setVisibility(View.GONE);
        Map<Integer, LayerListAdapter.LayerItem2> categories = loadLayers();
        groupAdapter = new LayerListAdapter(getActivity());
        groupAdapter.addAll(categories.values());
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener((parent, view, position, id) -> CategoryStepFragment.this.onSingleItemClicked(parent, view, position, id));
        return root;
    }

    /**
     * Same effect as onGroupItemClicked, for the flat list.
     */
    private void onSingleItemClicked(AdapterView<?> parent, View view, int position, long id) {
        ((AddPointActivity) getActivity()).setLayerId(((LayerListAdapter.LayerItem2) groupAdapter.getItem(position)).id);
        ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);

    }


}
