/*
 * Fills a POI bottom sheet for a grave once the base populateSheet succeeds. When showIcon is set,
 * it adds the POI to the map's POI layer and focuses the map on it at zoom 16. It then sets
 * headers from the grave string resources and a layer icon.
 */
package detail;

import android.content.Intent;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.data.LayerStyles;
import app.mapui.PoiBottomSheetFragment;

public class GraveSheet extends PoiBottomSheetFragment {

    @Override
    public boolean populateSheet() {
        // If the base class could not populate the sheet, nothing grave-specific is shown, and
        // false is passed on.
        if (!super.populateSheet())
            return false;
        if (showIcon) {
            poiItem.poi.addToLayer(getActivity(), ((MainActivity2) getActivity())
                    .getMapFragment()
                    .getPoiLayer());
            ((MainActivity2) getContext()).getMapView().setFocusAndZoom(poiItem.poi.getPosition(), 16.0F, 0.5F);
        }

        setHeader1Colored(getContext().getResources().getString(R.string.grave_of, poiItem.poi.getDisplayTitle()), R.color.theme_color, R.color.white);
        setHeader2Colored(getContext().getResources().getString(R.string.dafn_date_info, poiItem.poi.getDescription()), R.color.deep_gray,
                R.color.white);
        // Emphasized POIs pass 0.5 as the last icon argument; all others pass 1.0.
        setIconDrawableColored(LayerStyles.loadIcon(getActivity(), poiItem.poi.getIconName()), null, poiItem.poi.isEmphasized() ? 0.5f : 1.0f);
        addDivider(true);
        // Only 8 is added to the peek area, then reloadPeekSize applies it.
        addPeekHeight(8);
        reloadPeekSize();

        return true;
    }

    @Override
    public void onActivityResult(int code, int result, Intent data) {}

    @Override
    public void setupListeners() {
        super.setupListeners();
    }
}
