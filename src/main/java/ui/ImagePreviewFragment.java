/*
 * Shows one remote image in a fragment. The int argument imageID goes into a fixed URL path, and
 * Picasso loads that URL asynchronously into the layout's image view. If the argument is missing,
 * getInt returns 0, which is then used in the path.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import org.zenvevex.map.traffic.mashhad.R;

public class ImagePreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_preview, container, false);

        int imageID = getArguments().getInt("imageID");
        ImageView imageView = (ImageView) rootView.findViewById(R.id.ivImage);

        String url = "http://images.example/map/Image/" + imageID + "/getImage";

        Picasso.with(getActivity())
                .load(url)
                .into(imageView);

        return rootView;
    }
}
