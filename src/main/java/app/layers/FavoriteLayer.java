/*
 * Marker layer of the user's favorite places. Construction starts a background load that asks
 * FavoriteUtils for the favorites and has each one add itself to this layer, and a click on any
 * element opens the point detail for its id.
 */
package app.layers;

import android.content.Context;
import android.os.AsyncTask;

import com.rallevia.vectorelements.VectorElement;

import app.feature.MapFeature;
import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import app.util.FavoriteUtils;

import java.util.List;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

public class FavoriteLayer extends MarkerLayer implements VectorElementFilter {

    public final Context context;

    public FavoriteLayer(Context context) {
        super(MapView.webMercatorProjection);
        this.context = context;
        new LoadFavoritesTask().execute();
    }

    @Override
    public boolean accept(VectorElement vectorElement) {
        // Only the posting to the UI thread is guarded here; a failure inside openPlaceDetail,
        // such as a non-numeric id, is not caught by this block.
        try {
            ((MainActivity2) (context)).runOnUiThread(() -> {
                        openPlaceDetail(vectorElement);
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false for every element, even after posting the detail view.
        return false;
    }

    public class LoadFavoritesTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            List<MapFeature> favorites = FavoriteUtils.getFavorites(context);
            for (MapFeature favorite : favorites) {
                favorite.addToLayer(context, FavoriteLayer.this);
            }
            return null;
        }
    }

    private void openPlaceDetail(VectorElement vectorElement) {
        int placeId = Integer.parseInt(vectorElement.getMetaDataElement("id").getString());
        ((MainActivity2) (context)).showPointDetail(placeId, false);

    }
}
