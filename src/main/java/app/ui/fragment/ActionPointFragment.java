/*
 * Shows the current player's map points, read from the local spatial database, in a RecyclerView.
 * Each time the fragment resumes, onResume starts a new PointLoadTask. The task runs the query in
 * the background, fills its own points list, and in onPostExecute hands that list to the adapter.
 * The context, adapter, progress bar and RecyclerView travel to the task inside a PointLoadParams
 * object and come back to onPostExecute unchanged as its result. An empty result shows an error
 * layer that lives in the hosting activity's layout.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MyPointsAdapter;
import database.DatabaseHelper;
import app.session.UserProfile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;

public class ActionPointFragment extends Fragment {

    /**
     * Created in onCreateView and passed to every load task through PointLoadParams; onResume
     * needs them to be set already.
     */
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public MyPointsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout root's layout params are not resolved against
        // the container.
        View rootView = inflater.inflate(R.layout.fragment_my_action_point, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The adapter is created here but only attached to the RecyclerView when the first load
        // completes in onPostExecute.
        adapter = new MyPointsAdapter(getActivity());


        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the fragment reloads the list. Each run creates
        // a fresh task whose points list starts empty, so results never pile up across reloads.
        progressBar.setVisibility(View.VISIBLE);
        PointLoadTask loadTask = new PointLoadTask();
        PointLoadParams params = new PointLoadParams(getActivity(), adapter, progressBar, recyclerView);
        loadTask.execute(params);
    }

    /**
     * Static, so it keeps no reference to the fragment; everything it touches comes in through
     * PointLoadParams and is returned as the result.
     */
    public static class PointLoadTask extends AsyncTask<PointLoadParams, Void, PointLoadParams> {

        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask runs these two in that
         * order.
         */
        public final List<MyPointsAdapter.MyPoint> points = new ArrayList<>();

        @Override
        public PointLoadParams doInBackground(PointLoadParams... params) {
            Context context = params[0].context;

            try {

                StringBuilder strQeury = new StringBuilder();
                // The first half selects points whose player_id is the current player and skips
                // layer 20000. Title and address come from metadata through left joins, so a point
                // without them still appears, with a null name or description.
                strQeury.append("SELECT  titles.value as name ,\n" +
                        "st_x(GEOMETRY) as x,st_y(GEOMETRY) as y,\n" +
                        "address.value as description,points.*,layers.`table` as type,\n" +
                        "layers.id as layer_id\n" +
                        "from points\n" +
                        "join layers ON(layers.id=points.layer_id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='address')\n" +
                        ") as address\n" +
                        "on(address.point_id=points.id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='title')\n" +
                        ") as titles\n" +
                        "on(titles.point_id=points.id) WHERE layers.id!=20000 ");
                strQeury.append(" and points.player_id=?1 ");
                // UNION also removes duplicate rows. A point the player both owns and edited
                // therefore appears once when both halves produce the same row.
                strQeury.append(" union ");

                strQeury.append("SELECT  titles.value as name ,\n" +
                        "st_x(GEOMETRY) as x,st_y(GEOMETRY) as y,\n" +
                        "address.value as description,points.*,layers.`table` as type,\n" +
                        "layers.id as layer_id\n" +
                        "from points\n" +
                        "join layers ON(layers.id=points.layer_id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='address')\n" +
                        ") as address\n" +
                        "on(address.point_id=points.id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='title')\n" +
                        ") as titles\n" +
                        "on(titles.point_id=points.id) WHERE layers.id!=20000 ");
                // This uses the same numbered parameter ?1 as the first half, so the single setInt
                // below binds the player id in both places.
                strQeury.append(" and points.editor_id=?1 ");


                // The ORDER BY applies to the whole union, putting the highest ids first.
                strQeury.append("  ORDER BY id desc");

                PreparedStatement query = DatabaseHelper.getConnection(context).prepareStatement(strQeury.toString());
                int playerID = UserProfile.getInstance(context).getPlayerId();
                query.setInt(1, playerID);

                ResultSet rs = query.executeQuery();

                while (rs.next()) {

                    MyPointsAdapter.MyPoint item = new MyPointsAdapter.MyPoint(
                            rs.getInt("id")
                            , rs.getInt("version")
                            , rs.getInt("server_id")
                            , rs.getString("name")
                            , rs.getString("description")
                            , rs.getString("type")
                            , rs.getInt("x")
                            , rs.getInt("y")
                            , rs.getBoolean("is_transparent"));
                    points.add(item);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return params[0];
        }

        @Override
        public void onPostExecute(PointLoadParams result) {
            super.onPostExecute(result);

            result.progressBar.setVisibility(View.GONE);
            result.adapter.setPoints(points);
            // The adapter is attached on the first load only; later loads reuse it and just notify
            // it of the new list.
            if (result.recyclerView.getAdapter() == null) {
                result.recyclerView.setAdapter(result.adapter);
            } else {
                result.adapter.notifyDataSetChanged();
            }


            // An empty list, including one left by a failed query, shows the activity-level error
            // layer.
            if (points.size() == 0) {
                ActionPointFragment.showError(result.context);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }
    }


    public static void showError(Context context) {

        ActionPointFragment.showErrorView(context);
    }

    /**
     * Looks up the error views in the activity's content view rather than the fragment's own view,
     * so the hosting activity's layout must contain them. A context that is not an Activity, or
     * views that are missing, throw inside the try and are only printed.
     */
    public static void showErrorView(Context context) {

        try {

            Activity activity = (Activity) context;
            View activityContentLayer = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            FrameLayout errorFrameLayout = (FrameLayout) activityContentLayer.findViewById(R.id.errorFrameLayout);
            ImageView errorImage = (ImageView) activityContentLayer.findViewById(R.id.errorImageView);
            TextView errorText = (TextView) activityContentLayer.findViewById(R.id.errorTextView);

            // set text for error
            String errorString = context.getResources().getString(R.string.point_not_found);
            errorText.setText(errorString);

            // set font of text
            String pathAndNameOfFont = context.getResources().getString(R.string.font_path);
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), pathAndNameOfFont);
            errorText.setTypeface(typeface);

            // set image color
            errorImage.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

            // show error layer
            errorFrameLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Carries the context and views into the static task and back to onPostExecute, which runs on
     * the main thread where the views can be touched.
     */
    public static class PointLoadParams {

        public Context context;
        public MyPointsAdapter adapter;
        public ProgressBar progressBar;
        public RecyclerView recyclerView;

        public PointLoadParams(Context context, MyPointsAdapter adapter, ProgressBar progressBar, RecyclerView recyclerView) {
            this.context = context;
            this.adapter = adapter;
            this.progressBar = progressBar;
            this.recyclerView = recyclerView;
        }

    }


}
