/*
 * Detail bottom sheet for one map feature. loadPoiFromBundle rebuilds a BottomSheetLayoutPoiItem
 * from a Bundle, either the fragment arguments or saved state, and then calls populateSheet.
 * populateSheet fills the quick actions, the overflow popup entries, the copyable rows and an
 * expandable list of detail lines. It also stores the position and other values in sheetArguments,
 * which onSheetStateChanged reads to recenter the map. Overflow entries carry numeric ids that
 * onMenuItemClick maps back to actions, and row taps copy their text to the clipboard.
 */
package app.mapui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.feature.MapFeature;
import app.util.FavoriteUtils;
import app.util.AppUtils;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.StringUtils;

import com.rallevia.core.MapPos;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPoiItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

public abstract class PoiBottomSheetFragment extends MapDetailSheet {
    /**
     * Collects every substring matching Android's WEB_URL pattern, in the order found. Input
     * without URLs gives an empty array.
     */
    public static String[] extractUrls(String input) {
        List<String> result = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(input);
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Set by loadPoiFromBundle before populateSheet runs. The private row and navigation handlers
     * assume that it and its poi are non-null.
     */
    public BottomSheetLayoutPoiItem poiItem;
    /**
     * Null until populateSheet finds detail lines. onSheetSizeChanged expands it.
     */
    public LinearLayout detailLayout;
    public boolean showIcon;

    /**
     * Copies the phone number to the clipboard. It is the tap handler of the number row added in
     * populateSheet.
     */
    private void callNumber() {
        AppUtils.copyToClipboard(getActivity(), poiItem.number, "تلفن");
    }

    private void copyAddress() {
        AppUtils.copyToClipboard(getActivity(), poiItem.address, "آدرس");
    }

    /**
     * Copies the same formatted coordinate text that is shown on the location row in
     * populateSheet.
     */
    private void copyLocation() {
        String loc = StringUtils.formatPosition(StringUtils.convertPosition(poiItem.poi.getPosition()));
        AppUtils.copyToClipboard(getActivity(), loc, "موقعیت");
    }

    private void navigateToPoi() {
        ((MainActivity2) getActivity()).openRouting(null, null, poiItem.poi.getPosition(), poiItem.poi.getDisplayTitle(), false, true, true);
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);

        // State 0 pans back to the stored point at the current zoom. State 1 uses centerOnPos so
        // the point sits above the peeking sheet. Both read the pos that populateSheet put into
        // sheetArguments and do nothing if it is absent.
        if (newState == 0) {
            if (sheetArguments.get("pos") != null) {
                ((MainActivity2) getActivity()).getMapView().setFocusAndZoom((MapPos) sheetArguments.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
            }
        } else if (newState == 1) {
            if (sheetArguments.get("pos") != null) {
                // The offset is peekHeight minus 56 dp, converted to pixels. A peekHeight of 200
                // gives 144 dp, or 288 px at density 2, so the point ends 144 px above center and
                // the zoom becomes at least 16.
                centerOnPos((MapPos) sheetArguments.get("pos"), DimenUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        }
    }

    @Override
    public void onSheetSizeChanged(int state, int value) {
        super.onSheetSizeChanged(state, value);

        // buildDetailView adds the detail list with zero height, so state 2 switches it to
        // WRAP_CONTENT and lays it out again to reveal the rows. Other states leave the height
        // unchanged.
        if (state == 2) {
            if (detailLayout != null && detailLayout.getChildCount() > 0) {
                detailLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                detailLayout.requestLayout();
            }
        }
    }

    @Override
    public void onMenuItemClick(int item) {
        super.onMenuItemClick(item);

        // Ids match the ActionPopupItem entries created in populateSheet. Unknown ids are ignored.
        switch (item) {
            case 0:
                addToFavoritesAction();
                break;
            case 1:
                addPoiBookmark();
                break;
            case 2:
                openMapNearby();
                break;
            case 3:
                dialContactPhone();
                break;
            case 4:
                addContact();
                break;
            case 5:
                confirmDeletePoi();
                break;
            case 6:
                addPersonalPlaceAction();
                break;
        }
    }

    public View buildDetailView(List<String> details) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Zero height keeps the list hidden until onSheetSizeChanged expands it in state 2.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        for (int i = 0; i < details.size(); i++) {
            View childLayout = LayoutInflater.from(getContext()).inflate(R.layout.row_bottom_sheet_detail_info, null, false);
            TextView txtDescription = childLayout.findViewById(R.id.description_text_view);
            ImageView imgIcon = childLayout.findViewById(R.id.icon_image_view);
            String detail = details.get(i);
            String urls[] = extractUrls(detail);
            // Each found URL is wrapped in an anchor tag, so that with LinkMovementMethod and
            // Html.fromHtml below it becomes a tappable link. The rest of the line is parsed as
            // HTML as well.
            for (String url : urls) {
                detail = detail.replace(url, "<a href='" + url + "'>" + url + "</a>");
            }
            txtDescription.setClickable(true);
            txtDescription.setMovementMethod(LinkMovementMethod.getInstance());
            txtDescription.setText(Html.fromHtml(detail));
            txtDescription.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

            imgIcon.setImageResource(R.drawable.ic_info_outline_white_24dp);
            layout.addView(childLayout);
        }
        addViewToBaseWithParams(layout, layoutParams);
        return layout;
    }


    /**
     * Clears the layout, reads showIcon, then rebuilds the item from the saved bundle. The bundle
     * must hold the keys that loadPoiFromBundle reads.
     */
    public void restoreState(Bundle savedState) {
        resetLayout();
        showIcon = savedState.getBoolean("showIcon");
        loadPoiFromBundle(savedState);
    }

    public MapFeature getPoi() {
        return poiItem.poi;
    }

    /**
     * Returns false and closes the sheet when the fragment is detached, or when the item, its
     * feature or its title is missing. Otherwise it returns true.
     */
    public boolean populateSheet() {
        if (isNotAttached()) {
            closeBottomSheet();
            return false;
        }

        if (poiItem == null || poiItem.poi == null || poiItem.poi.getDisplayTitle() == null) {
            closeBottomSheet();
            return false;
        }

        // These entries feed onSheetStateChanged and any other reader of sheetArguments.
        sheetArguments.put("pos", poiItem.poi.getPosition());
        sheetArguments.put("title", poiItem.poi.getDisplayTitle());
        sheetArguments.put("number", poiItem.number);
        sheetArguments.put("poi", poiItem.poi);

        // Quick actions keep this order: the messaging share when that app is installed, share,
        // call when a number exists, favorite unless the layer id is 20000, then any extra action
        // item.
        List<BottomSheetLayoutFrequentItem> actions = new ArrayList<>();

        if (AppUtils.isPackageInstalled(getActivity(), "org.telegram.messenger")) {
            actions.add(frequentItems.get("telegram"));
        }

        actions.add(frequentItems.get("share"));

        if (StringUtils.isNotEmpty(poiItem.number)) {
            actions.add(frequentItems.get("call"));
        }

        if (poiItem.poi.getLayerId() != 20000) {
            actions.add(frequentItems.get("fave"));
        }

        if (frequentItems.get("action") != null) {
            actions.add(frequentItems.get("action"));
        }

        if (AppUtils.isPackageInstalled(getContext(), "org.telegram.messenger") && !poiItem.poi.isEmphasized()) {
            enableTelegramShare();
        }

        setFrequentItems(actions);

        // For a feature already in favorites, the button stored under faveHandler gets the remove
        // icon on top. mutate keeps the color filter from altering the shared drawable.
        if (FavoriteUtils.isFavorite(getActivity(), poiItem.poi.getPointId())) {
            ((Button) sheetArguments.get("faveHandler")).setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                    .getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
            ((Button)sheetArguments.get("faveHandler")).getCompoundDrawables()[1].mutate()
                    .setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }

        // extended popup items
        if (poiItem.poi.getLayerId() != 20000) {
            popupItems.add(new ActionPopupItem(0, "مورد علاقه"));
        }

        popupItems.add(new ActionPopupItem(1, "اشتراک\u200cگذاری"));

        if (AppUtils.isPackageInstalled(getContext(), "org.telegram.messenger") && !poiItem.poi.isEmphasized()) {
            popupItems.add(new ActionPopupItem(6, "اشتراک در تلگرام"));
        }

        popupItems.add(new ActionPopupItem(2, "این دوروبر\u200cها"));

        if (StringUtils.isNotEmpty(poiItem.number)) {
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(poiItem.number,
                    R.drawable.ic_call_white_18dp, this::callNumber), true);
            // Both items are added only when a phone number exists, matching cases 3 and 4 in
            // onMenuItemClick.
            popupItems.add(new ActionPopupItem(4, "اضافه کردن به لیست تماس"));
            popupItems.add(new ActionPopupItem(3, "تماس"));
        }

        // Only layer-20000 features get the delete entry, the same layer that is denied the
        // favorite entries above.
        if (poiItem.poi.getLayerId() == 20000) {
            popupItems.add(new ActionPopupItem(5, "حذف مکان شخصی"));
        }

        if (StringUtils.isNotEmpty(poiItem.address)) {
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(poiItem.address,
                    R.drawable.ic_location_on_white_18dp, this::copyAddress), true);
        }

        // The location row is always added, unlike the number and address rows, which need
        // non-empty text.
        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatPosition(StringUtils.convertPosition(poiItem.poi.getPosition())),
                R.drawable.ic_gps_fixed_white_18dp, this::copyLocation), true);

        if (poiItem.detail.size() > 0) {
            detailLayout = (LinearLayout) buildDetailView(poiItem.detail);
            DimenUtils.dpToPx(getContext(), 32.0f);
            poiItem.detail.size();
        }

        showMenuButton();
        showMoreAction("مسیریابی", R.drawable.ic_directions_white_18dp, this::navigateToPoi);
        return true;
    }

    public final void loadPoiFromBundle(Bundle savedState) {
        // x and y are stored as strings. A missing key makes parseDouble throw
        // NullPointerException, and bad text makes it throw NumberFormatException. The MapPos
        // takes y first, then x.
        double x = Double.parseDouble(savedState.getString("x"));
        double y = Double.parseDouble(savedState.getString("y"));
        MapPos mapPos = new MapPos(y, x);
        int id = savedState.getInt("point_id");
        String title = savedState.getString("title");
        String des = savedState.getString("desc");
        String type = savedState.getString("type");

        MapFeature poi = new MapFeature(id, mapPos, title, des, type, "");
        // Marking the feature not emphasized lets populateSheet offer the messaging share when
        // that app is installed.
        poi.setEmphasized(false);

        poiItem = new BottomSheetLayoutPoiItem();
        poiItem.poi = poi;
        // Only the feature and its details are restored here; number and address are not read from
        // the bundle.
        poiItem.detail = savedState.getStringArrayList("details");


        hideLoading();
        populateSheet();

        // transitioning is cleared after the sheet is filled, and only when an activity is
        // present.
        if (getActivity() != null) {
            ((MainActivity2) getActivity()).transitioning = false;
        }
    }

    @Override
    public void restoreArguments() {
        super.restoreArguments();

        // Arguments use the same keys as a saved-state bundle, so both paths share
        // loadPoiFromBundle.
        showIcon = getArguments().getBoolean("showIcon");
        loadPoiFromBundle(getArguments());
    }
}
