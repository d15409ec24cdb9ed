/*
 * Shows a submitted review of a map point, built from the fragment's arguments. pointID is looked
 * up as a local map feature whose description fills a detail line. status picks an error-type
 * message, and the optional review description and image URL fill their own views. Each optional
 * view is made visible only when its value is present.
 */
package app.ui.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.data.LayerStyles;
import app.feature.MapFeature;
import app.model2.PointError;
import com.squareup.picasso.Picasso;
import app.util2.FontManager;

import org.zenvevex.map.traffic.mashhad.R;

public class PointReviewFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_point_review, container, false);

        ViewGroup reviewFragmentContent = (ViewGroup) rootView.findViewById(R.id.content);
        // Applies the app's fonts to the content views before their texts are set.
        FontManager.applyFontsToViews(getActivity(), reviewFragmentContent);

        // Every step is inside one try, so the first failure skips all later steps and leaves
        // those views as the layout defines them. Failures include missing arguments, an
        // out-of-range status, or tvDetail having no right-hand drawable.
        try {
            int pointId = getArguments().getInt("pointID");
            MapFeature feature = LayerStyles.getPointByServerId(getContext(), pointId);
            if (feature != null) {
                String doNotExistProvidedDesc = feature.getDescription();
                if (doNotExistProvidedDesc != null && doNotExistProvidedDesc.trim().length() > 0) {
                    TextView tvDetail = (TextView) rootView.findViewById(R.id.tvDetail);
                    // Index 2 of getCompoundDrawables is the right-hand drawable, tinted here to
                    // match the text.
                    tvDetail.getCompoundDrawables()[2].setColorFilter(getActivity().getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
                    tvDetail.setText(doNotExistProvidedDesc);
                    tvDetail.setVisibility(View.VISIBLE);
                }
            }


            int status = getArguments().getInt("status");
            TextView tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
            // status is an ErrorType ordinal. A missing key reads as 0, the first constant.
            tvStatus.setText(getErrorMessage(PointError.ErrorType.values()[status]));

            String description = getArguments().getString("description");
            if (description != null && description.trim().length() > 0) {
                TextView tvDescription = (TextView) rootView.findViewById(R.id.tvDescription);
                tvDescription.setText(description);
                tvDescription.setVisibility(View.VISIBLE);
            }

            String imageURL = getArguments().getString("imageURL");
            if (imageURL != null && imageURL.length() > 0) {
                ImageView ivImage = (ImageView) rootView.findViewById(R.id.ivImage);
                ivImage.setVisibility(View.VISIBLE);
                // Picasso fetches the image in the background and sets it on the view later.
                Picasso.with(getContext()).load(imageURL).into(ivImage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;

    }

    /**
     * Any constant not listed gives an empty string, which leaves tvStatus blank.
     */
    public final String getErrorMessage(PointError.ErrorType error) {
        switch (error) {
            case PermanentClose:
                return getActivity().getResources().getString(R.string.map_point_error_permanent_close);
            case Duplicate:
                return getActivity().getResources().getString(R.string.map_point_error_duplicate);
            case IncorrectInformation:
                return getActivity().getResources().getString(R.string.map_point_error_incorrect_information);
            case NotExist:
                return getActivity().getResources().getString(R.string.map_point_error_does_not_exist);
            case Transferred:
                return getActivity().getResources().getString(R.string.map_point_error_transferred);

            default:
                return "";
        }
    }
}
