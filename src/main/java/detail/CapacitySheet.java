/*
 * A bottom sheet for a capacity point of interest. Once the base populateSheet succeeds, it sets
 * the title and then picks one of two modes, depending on whether the detail map has a
 * health_effect entry. In the first mode, the status text is shown with the icon tinted in the
 * item's parsed icon color. In the second mode, an empty count and a capacity color are derived
 * from the detail entries and used to tint both the icon and the subtitle.
 */
package detail;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.zenvevex.map.traffic.mashhad.R;

import app.data.LayerStyles;
import app.mapui.PoiBottomSheet;
import app.util2.BitmapHelper;
import app.util2.StringUtils;

public class CapacitySheet extends PoiBottomSheet {
    @Override
    public boolean populateSheet() {
        // When the base class reports nothing to show, this method stops and propagates false.
        if (!super.populateSheet()) {
            return false;
        }
        setHeader1Colored(poiItem.poi.getDisplayTitle(), R.color.theme_color, R.color.white);
        if (StringUtils.isNotEmpty(poiItem.detailMap.get("health_effect"))) {
            String text = poiItem.detailMap.get("status");
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            int color = Color.parseColor(poiItem.iconColor);
            //آیکنش
            Drawable icon = LayerStyles.loadIcon(getActivity(), poiItem.poi.getIconName());
            // A "-" status is replaced with a "no information" message.
            text = "-".equals(text) ? "اطلاعاتی در دسترس نیست." : text;
            // Here color is a parsed ARGB int, whereas the other branch passes a resource id to
            // replaceColorsFromResources.
            getIconView().setImageBitmap(BitmapHelper.replaceColorFromResource(getContext(), icon, R.color.black, color));
            setHeader2Text(text);
        } else {
            // A missing empty_num becomes -1, meaning unknown; a non-numeric value throws
            // NumberFormatException.
            int empty_num = StringUtils.isNotEmpty(poiItem.detailMap.get("empty_num")) ?
                    Integer.parseInt(poiItem.detailMap.get("empty_num")) : -1;
            int color = R.color.capacity_color_04;
            if (StringUtils.isNotEmpty(poiItem.detailMap.get("color"))) {
                // The hex string is uppercased, so case does not matter; "#CC0000" keeps
                // capacity_color_04, and any unlisted color falls to capacity_color_01.
                String text = poiItem.detailMap.get("color").toUpperCase();
                switch (text) {
                    case "#00B050":
                        color = R.color.capacity_color_02;
                        break;
                    case "#CC0000":
                        break;
                    case "#FFA624":
                        color = R.color.capacity_color_03;
                        break;
                    default:
                        color = R.color.capacity_color_01;
                        break;
                }
            } else {
                // Worked cases: 60 gives 02, 50 or 30 gives 03, 20 or 10 keeps 04, and -1 gives
                // 01.
                if (empty_num <= 50) {
                    if (empty_num > 20) {
                        color = R.color.capacity_color_03;
                    } else if (empty_num < 0) {
                        color = R.color.capacity_color_01;
                    }
                } else {
                    color = R.color.capacity_color_02;
                }
            }
            String text;
            // For example, 5 shows the empty count, 0 shows the full-capacity label, and -1 shows
            // "no information".
            if (empty_num > 0) {
                text = "ظرفیت خالی: " + empty_num;
            } else if (empty_num >= 0) {
                text = "ظرفیت تکمیل";
            } else {
                text = "اطلاعاتی در دسترس نیست.";
            }
            //آیکنش
            Drawable icon = LayerStyles.loadIcon(getActivity(), poiItem.poi.getIconName());
            getIconView().setImageBitmap(BitmapHelper.replaceColorsFromResources(getContext(), icon, R.color.black, color));
            setHeader2Colored(text, color, R.color.white);
        }
        // The peek height grows by 8 before the peek size is reloaded.
        addPeekHeight(8);
        reloadPeekSize();
        return true;
    }
}
