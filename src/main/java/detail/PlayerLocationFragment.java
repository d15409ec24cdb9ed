/*
 * Shows where a player was last saved as being: the player's name and avatar in the header, the
 * position centered and selected on the map with an accuracy circle, and a directions action.
 * restoreArguments reads a stored JSON payload for the player id, and the sheet closes when there
 * is no payload or a key is missing.
 */
package detail;

import android.os.Handler;

import com.rallevia.core.MapPos;

import app.mapui.MapDetailSheet;
import app.util.WhereIsPrefs;
import app.util2.AvatarHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class PlayerLocationFragment extends MapDetailSheet {

    /**
     * Web Mercator position converted from the payload's WGS84 lng and lat; openDirections passes
     * it to routing.
     */
    public MapPos playerPos;

    /**
     * Runs one second after restoreArguments, so it checks attachment again before moving the map
     * and unlocking the panel.
     */
    private void showPlayerLocation(int accuracy) {
        if (isAttached()) {
            centerOnPosWithOffset(playerPos, 56, 17.5f, true);
            getFloatMapFragment().selectLocation(playerPos);
            getFloatMapFragment().showAccuracyCircle(playerPos, accuracy);
            unlockPanel();
        }
    }


    private void openDirections() {
        ((MainActivity2) getActivity()).openRouting(null, null, playerPos, getHeader1Text(), false, true, true);
    }

    @Override
    public void restoreArguments() {
        super.restoreArguments();
        hideLoading();
        String playerName = getArguments().getString("title");
        int playerId = getArguments().getInt("playerId");
        setHeader1Colored(playerName, R.color.theme_color, R.color.white);
        AvatarHelper.refreshAvatar(getActivity(), getIconView(), playerId, R.drawable.ic_avatar);

        try {

            JSONObject jsonObject = WhereIsPrefs.getInstance(getActivity()).loadPayload(playerId);
            if (jsonObject != null) {
                double x = jsonObject.getDouble("lng");
                double y = jsonObject.getDouble("lat");
                playerPos = MapView.webMercatorProjection.fromWgs84(new MapPos(x, y));
                int accuracy = jsonObject.getInt("accuracy");
                // Posted with a one-second delay on a Handler of the calling thread; the lambda
                // captures accuracy for the circle.
                new Handler().postDelayed(() -> showPlayerLocation(accuracy), 1000);
                showMoreAction("مسیریابی", R.drawable.ic_directions_white_24dp, this::openDirections);
            } else {
                closeBottomSheet();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            closeBottomSheet();
        }
    }
}
