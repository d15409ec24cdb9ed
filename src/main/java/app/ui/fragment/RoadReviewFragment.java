/*
 * Shows a submitted road review from flags and values passed in the fragment's arguments. Each
 * reported problem reveals its own TextView. Direction and access-limit problems arrive as enum
 * ordinals and choose a message, some of which have the converted road type formatted in. A
 * non-empty description shows with its title.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.model2.Review;
import app.util.RoadLookup;
import app.util2.FontManager;
import app.util2.StringUtils;

import org.zenvevex.map.traffic.mashhad.R;

public class RoadReviewFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_road_review, container, false);

        ViewGroup roadFragmentContent = (ViewGroup) rootView.findViewById(R.id.content);
        FontManager.applyFontsToViews(getActivity(), roadFragmentContent);

        // getArguments must not be null. Nothing here catches exceptions, so missing arguments
        // make view creation throw.
        boolean name = getArguments().getBoolean("name");
        String newName = getArguments().getString("newName");
        boolean shapeError = getArguments().getBoolean("shapeError");
        // These ints are enum ordinals. A missing key reads as 0, the first constant, and an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        Review.DirectionError directionError = Review.DirectionError.values()[getArguments().getInt("directionError")];
        boolean roadPublic = getArguments().getBoolean("roadPublic");
        boolean closed = getArguments().getBoolean("closed");
        Review.LimitAccessError limitAccessError = Review.LimitAccessError.values()[getArguments().getInt("limitAccessError")];
        boolean uturn = getArguments().getBoolean("uturn");
        String description = getArguments().getString("description");
        // The converted road type is formatted into the oneway and access-limit messages below.
        String highway = RoadLookup.toPersianRoadType(getArguments().getString("highway"));

        TextView tvName = (TextView) rootView.findViewById(R.id.tvName);
        TextView tvShape = (TextView) rootView.findViewById(R.id.tvShape);
        TextView tvDirection = (TextView) rootView.findViewById(R.id.tvDirection);
        TextView tvPublic = (TextView) rootView.findViewById(R.id.tvPublic);
        TextView tvClose = (TextView) rootView.findViewById(R.id.tvClose);
        TextView tvLimit = (TextView) rootView.findViewById(R.id.tvLimit);
        TextView tvUturn = (TextView) rootView.findViewById(R.id.tvUturn);
        TextView tvDescriptionTitle = (TextView) rootView.findViewById(R.id.tvDescriptionTitle);
        TextView tvDescription = (TextView) rootView.findViewById(R.id.tvDescription);

        // Rows are only ever made visible here, so a false flag leaves a row as the layout defines
        // it.
        if (name) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(getString(R.string.review_road_error_new_name, newName));
        }
        if (shapeError) {
            tvShape.setVisibility(View.VISIBLE);
        }
        // Only Oneway puts the road type into its message; Twoway and WrongOneway use fixed
        // strings. Any other non-None constant shows the row with its layout text.
        if (directionError != Review.DirectionError.None) {
            tvDirection.setVisibility(View.VISIBLE);
            switch (directionError) {
                case Oneway:
                    tvDirection.setText(getString(R.string.report_road_error_direction_oneway, highway));
                    break;
                case Twoway:
                    tvDirection.setText(R.string.report_road_error_two_way_direction);
                    break;
                case WrongOneway:
                    tvDirection.setText(R.string.report_road_error_direction);
                    break;
            }

        }
        // Every listed cause except Etc has its own message, and all of them include the road
        // type. A constant not listed shows the row with its layout text.
        if (limitAccessError != Review.LimitAccessError.None) {
            tvLimit.setVisibility(View.VISIBLE);
            switch (limitAccessError) {
                case UnderConstruction:
                    tvLimit.setText(getString(R.string.review_road_error_limit_for_under_construction, highway));
                    break;
                case Asphalt:
                    tvLimit.setText(getString(R.string.review_road_error_limit_for_asphalt, highway));
                    break;
                case Excavation:
                    tvLimit.setText(getString(R.string.review_road_error_limit_for_excavation, highway));
                    break;
                case Etc:
                    tvLimit.setText(getString(R.string.report_road_error_limit, highway));
                    break;
            }
        }
        if (roadPublic) {
            tvPublic.setVisibility(View.VISIBLE);
        }
        if (closed) {
            tvClose.setVisibility(View.VISIBLE);
        }
        // The title and the description text are shown together, so neither appears without the
        // other.
        if (!StringUtils.isEmpty(description)) {
            tvDescriptionTitle.setVisibility(View.VISIBLE);
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(description);
        }
        if (uturn) {
            tvUturn.setVisibility(View.VISIBLE);
        }

        return rootView;

    }

}
