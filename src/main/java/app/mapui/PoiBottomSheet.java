/*
 * Shows a map point's details in a bottom sheet. loadPoi or restoreArguments starts a LoadPoiTask,
 * which reads the point and its layer and metadata rows on a pool thread into a fresh
 * BottomSheetLayoutPoiItem. onPostExecute then calls populateSheet, which turns that item into
 * shortcut buttons, copyable rows, popup menu entries and a detail list. Sheet state callbacks
 * later use the position stored in sheetArguments to move the map. Menu clicks are sent to actions
 * by the numeric ids set in populateSheet.
 */
package app.mapui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallevia.core.MapPos;

import app.util.AppUtils;
import app.util.FavoriteUtils;

import app.data.LayerStyles;

import app.feature.MapFeature;

import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.StringUtils;

import database.DatabaseHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPoiItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

/**
 * Subclasses supply the actions named in onMenuItemClick; this class only loads the point and lays
 * out the sheet.
 */
public abstract class PoiBottomSheet extends MapDetailSheet {
    /**
     * Replaced as soon as a LoadPoiTask is constructed, so it can be an item still being filled on
     * a background thread.
     */
    public BottomSheetLayoutPoiItem poiItem;
    /**
     * Holds the id of the latest load request; onPostExecute compares against it to drop results
     * from earlier requests.
     */
    public int pointId = 0;
    public boolean showIcon2;
    /**
     * Set only when the point has detail rows; it starts at zero height and is opened in
     * onSheetSizeChanged.
     */
    public LinearLayout detailLayout2;

    /**
     * Copies the phone number to the clipboard rather than dialing; the phone row's tap runs this.
     */
    private void callNumber() {
        AppUtils.copyToClipboard(getActivity(), this.poiItem.number, "تلفن");
    }

    private void copyAddress() {
        AppUtils.copyToClipboard(getActivity(), this.poiItem.address, "آدرس");
    }

    /**
     * Copies the point's position, converted and formatted by StringUtils, so it matches the text
     * shown on the position row.
     */
    private void copyLocation() {
        AppUtils.copyToClipboard(getActivity(), StringUtils.formatPosition(StringUtils.convertPosition(this.poiItem.poi.getPosition())), "موقعیت");
    }

    /**
     * Requires the host activity to be a MainActivity2; the point's position and display title
     * become the routing destination.
     */
    private void navigateToPoi() {
        MainActivity2 main = ((MainActivity2) this.getActivity());
        main.openRouting(null, null, this.poiItem.poi.getPosition(), this.poiItem.poi.getDisplayTitle(), false, true, true);
    }

    /**
     * Static accessor used from the inner task to read the sheet's current pointId.
     */
    public static int getPointId(PoiBottomSheet poiBottomSheet) {
        return poiBottomSheet.pointId;
    }

    @Override
    public void onSheetStateChanged(int state) {
        super.onSheetStateChanged(state);
        // In state 0 the map refocuses on the stored position at its current zoom; nothing happens
        // if populateSheet has not stored "pos" yet.
        if (state == 0) {
            if (sheetArguments.get("pos") != null) ((MainActivity2) getActivity()).getMapView().setFocusAndZoom((MapPos) sheetArguments.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
        } else {
                // In state 1 the point is centred with an offset of the peek height less 56 dp,
                // converted to pixels; a peek height of 200 dp gives 144 dp.
                if (state == 1) {
                if (sheetArguments.get("pos") != null) {
                    centerOnPos((MapPos) sheetArguments.get("pos"), DimenUtils.dpToPx(getContext(),MapDetailSheet.peekHeight - 56), true);
                }
            }
        }
    }

    @Override
    public void onSheetSizeChanged(int state, int size) {
        super.onSheetSizeChanged(state, size);
        // Only in state 2 is the detail list given WRAP_CONTENT height, undoing the zero height
        // set in buildDetailView2.
        if (state == 2) {
            if (detailLayout2 != null && detailLayout2.getChildCount() > 0) {
                detailLayout2.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                detailLayout2.requestLayout();
            }
        }
    }

    @Override
    public void onMenuItemClick(int actionId) {
        super.onMenuItemClick(actionId);
        // The superclass sees every id first; ids not listed here do nothing more in this method.
        switch (actionId) {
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

    /**
     * Builds one inflated row per string, each with the same info icon, stacks them vertically and
     * attaches the result to the sheet's base layout.
     */
    public View buildDetailView2(List<String> items) {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);

        int i = 0;
        while (i < items.size()) {
            View child = LayoutInflater.from(getContext()).inflate(R.layout.row_bottom_sheet_detail_info, null, false);

            TextView descriptionTextView = child.findViewById(R.id.description_text_view);
            ImageView iconImageView = child.findViewById(R.id.icon_image_view);

            String item = items.get(i);
            descriptionTextView.setClickable(true);
            descriptionTextView.setText(item);
            // A string with an email address gets only email links, even if it also holds a web
            // URL.
            if (Patterns.EMAIL_ADDRESS.matcher(item).find()) {
                Linkify.addLinks(descriptionTextView, Linkify.EMAIL_ADDRESSES);
            } else if (Patterns.WEB_URL.matcher(item).find()) {
                Linkify.addLinks(descriptionTextView, Linkify.WEB_URLS);
            }
            descriptionTextView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

            iconImageView.setImageResource(R.drawable.ic_info_outline_white_24dp);

            view.addView(child);
            i++;
        }
        // Zero height keeps the list collapsed until the sheet reaches state 2.
        addViewToBaseWithParams(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        return view;
    }

    /**
     * Clears the previous layout before the new id is stored and a task starts, so old rows are
     * not mixed with the new point's rows.
     */
    public void loadPoi(int pointId) {
        resetLayout();
        this.pointId = pointId;
        // The pool executor lets several loads overlap, which is why onPostExecute checks the
        // point id before populating.
        new LoadPoiTask(this.pointId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public class LoadPoiTask extends AsyncTask<Void, Void, Void> {
        public int pointId;
        /**
         * Filled only by doInBackground; onPostExecute does not read it directly, it relies on the
         * sheet's poiItem being this same object.
         */
        private final BottomSheetLayoutPoiItem poiItem;

        public LoadPoiTask(int pointId) {
            this.pointId = pointId;
            this.poiItem = new BottomSheetLayoutPoiItem();
            PoiBottomSheet.this.poiItem = this.poiItem;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // When no point is found the task ends early; populateSheet then sees a null poi and
            // closes the sheet.
            poiItem.poi = LayerStyles.getPointById(getContext(), pointId);
            try {
                if (poiItem.poi == null) {
                    return null;
                }
                try {
                    // The layer's title is stored as the point's note, and its type later decides
                    // whether the online colour lookup runs.
                    PreparedStatement stmt = DatabaseHelper.getConnection(getActivity()).prepareStatement("SELECT title, type FROM LAYERS WHERE id = ?");
                    stmt.setInt(1, poiItem.poi.getLayerId());
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        poiItem.poi.setNote(rs.getString("title"));
                        poiItem.layerType = rs.getString("type");
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // When ids are switched on, the point's rank is the first detail row, because it
                // is added before any metadata rows.
                if (LayerStyles.showIds) {
                    poiItem.detail.add("شناسه: " + poiItem.poi.getRank());
                }
                try {
                    PreparedStatement statement = DatabaseHelper.getConnection(getActivity()).prepareStatement(
                            "SELECT METADATA_DIC.FIELDNAME, METADATA_DIC.FIELDVIEWNAME, METADATA.VALUE, METADATA_DIC.IS_SHOWED\n" +
                                    "FROM METADATA\n" +
                                    "JOIN METADATA_DIC ON METADATA_DIC.ID = METADATA.DIC_ID\n" +
                                    "JOIN LAYERS ON LAYERS.ID = METADATA_DIC.LAYER_ID\n" +
                                    "WHERE METADATA.POINT_ID = ? and METADATA_DIC.FIELDNAME not like 'title'");
                    statement.setInt(1, poiItem.poi.getPointId());
                    ResultSet rs = statement.executeQuery();
                    while (rs.next()) {
                        // Every field goes into detailMap under its lowercased name, including the
                        // fields handled specially below.
                        poiItem.detailMap.put(rs.getString("FIELDNAME").toLowerCase(), rs.getString("value"));
                        String fieldName = rs.getString("FIELDNAME").toLowerCase();
                        // Known fields fill the item; any other field becomes a detail row when it is shown
                        switch (fieldName.hashCode()) {
                            // Each case checks the name with equals after the hash match; a
                            // different name with the same hash is treated as an ordinary detail
                            // field.
                            case -1810651843: {
                                if (fieldName.equals("cinematicket")) {
                                    final String url = rs.getString("value");
                                    // The "action" entry is added only when isFrequentItemMissing
                                    // permits it. The URL is captured now and is opened only when
                                    // the button is tapped.
                                    if (isFrequentItemMissing("action")) {
                                        frequentItems.put("action", new BottomSheetLayoutFrequentItem(rs.getString("FIELDVIEWNAME"), R.drawable.ic_cinema_ticket_24dp, false, () -> openUrl(url), 50, "action"));
                                    }
                                    // A cinema ticket field sets the call shortcut's weight to
                                    // zero when that shortcut exists.
                                    if (frequentItems.get("call") != null) {
                                        frequentItems.get("call").weight = 0;
                                        break;
                                    } else {
                                        break;
                                    }
                                }
                                if (rs.getBoolean("IS_SHOWED")) {
                                    // Null values and the literal text "null" are skipped; Latin
                                    // and Arabic commas are removed, so "1,200" becomes "1200".
                                    if (!(rs.getString("value") == null || rs.getString("value").equalsIgnoreCase("null"))) {
                                        poiItem.detail.add(rs.getString("fieldviewname") + ": " + rs.getString("value").replace(",", "").replace("،", ""));
                                        break;
                                    }
                                }
                                break;
                            }
                            case -1147692044: {
                                if (fieldName.equals("address")) {
                                    poiItem.address = rs.getString("value");
                                    break;
                                }
                                if (rs.getBoolean("IS_SHOWED")) {
                                    if (!(rs.getString("value") == null || rs.getString("value").equalsIgnoreCase("null"))) {
                                        poiItem.detail.add(rs.getString("fieldviewname") + ": " + rs.getString("value").replace(",", "").replace("،", ""));
                                        break;
                                    }
                                }
                                break;
                            }
                            case 114715: {
                                if (fieldName.equals("tel")) {
                                    poiItem.number = rs.getString("value");
                                    break;
                                }
                                if (rs.getBoolean("IS_SHOWED")) {
                                    if (!(rs.getString("value") == null || rs.getString("value").equalsIgnoreCase("null"))) {
                                        poiItem.detail.add(rs.getString("fieldviewname") + ": " + rs.getString("value").replace(",", "").replace("،", ""));
                                        break;
                                    }
                                }
                                break;
                            }
                            default:
                                if (rs.getBoolean("IS_SHOWED")) {
                                    if (!(rs.getString("value") == null || rs.getString("value").equalsIgnoreCase("null"))) {
                                        poiItem.detail.add(rs.getString("fieldviewname") + ": " + rs.getString("value").replace(",", "").replace("،", ""));
                                    }
                                }
                                break;
                        }
                    }
                } catch (SQLException e2) {
                    e2.printStackTrace();
                }
                // Layer 20000 holds the user's personal places
                if (poiItem.poi.getLayerId() != 20000) {
                    // Online layers start with grey and take a colour from the JSON cached in
                    // SharedPreferences under "online_layer_" plus the layer id.
                    if ("online".equals(poiItem.layerType)) {
                        poiItem.iconColor = "#999999";
                        String responseString = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("online_layer_" + poiItem.poi.getLayerId(), null);
                        if (StringUtils.isNotEmpty(responseString)) {
                            try {
                                JSONArray responseArray = new JSONObject(responseString).getJSONArray("data");
                                for (int i = 0; i < responseArray.length(); i++) {
                                    JSONObject item = responseArray.getJSONObject(i);
                                    // Matching uses the point's rank against point_id; if several
                                    // entries match, the last one wins, and a parse failure leaves
                                    // grey.
                                    if (poiItem.poi.getRank() == item.getInt("point_id")) {
                                        poiItem.iconColor = item.getString("color");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    try {
                        // Left joins keep the point row even when it has no icon or colour
                        // metadata, in which case both columns read as null.
                        PreparedStatement statement2 = DatabaseHelper.getConnection(getActivity()).prepareStatement(
                                "SELECT \n" +
                                        "icon.point_icon,\n" +
                                        "color.point_icon_color\n" +
                                        "from points\n" +
                                        "left join \n" +
                                        "(select point_id,\n" +
                                        "value as point_icon\n" +
                                        "from metadata join metadata_dic \n" +
                                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                                        "on(icon.point_id=points.id)\n" +
                                        "left join\n" +
                                        "(select point_id,\n" +
                                        "value as point_icon_color\n" +
                                        "from metadata join metadata_dic \n" +
                                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                                        "on(color.point_id=points.id)\n" +
                                        "WHERE points.id=?");
                        statement2.setInt(1, poiItem.poi.getPointId());
                        ResultSet rs2 = statement2.executeQuery();
                        // Each returned row overwrites icon and colour, so with several rows the
                        // last one is kept.
                        while (rs2.next()) {
                            try {
                                poiItem.icon = rs2.getString("point_icon");
                                poiItem.iconColor = rs2.getString("point_icon_color");
                            } catch (Exception e222) {
                                e222.printStackTrace();
                            }
                        }
                        statement2.close();
                    } catch (SQLException e2222) {
                        e2222.printStackTrace();
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            return null;
        }

        private void openUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(intent);
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Results for an id that is no longer the sheet's pointId are dropped, and loading
            // stays shown for the newer request.
            if (this.pointId == getPointId(PoiBottomSheet.this)) {
                hideLoading();
                populateSheet();
                // The transitioning flag is cleared only after a current result is shown and while
                // the sheet is still attached.
                if (getActivity() != null) {
                    ((MainActivity2) PoiBottomSheet.this.getActivity()).transitioning = false;
                }
            }
        }
    }

    /**
     * Throws if called before any load, because poiItem is only assigned when a LoadPoiTask is
     * created.
     */
    public MapFeature getPoi(){
        return poiItem.poi;
    }

    public boolean populateSheet() {
        // A detached sheet is closed instead of filled, since later steps need the activity and
        // resources.
        if (isNotAttached()) {
            closeBottomSheet();
            return false;
        }
        // A point that failed to load or has no display title closes the sheet, and false tells
        // the caller nothing was shown.
        if (this.poiItem == null || this.poiItem.poi == null || this.poiItem.poi.getDisplayTitle() == null) {
            closeBottomSheet();
            return false;
        }

        // The position stored here is what onSheetStateChanged reads to move the map.
        sheetArguments.put("pos", this.poiItem.poi.getPosition());
        sheetArguments.put("title", this.poiItem.poi.getDisplayTitle());
        sheetArguments.put("number", this.poiItem.number);
        sheetArguments.put("poi", this.poiItem.poi);

        // Shortcut order is Telegram, share, call, favourite, then action; each is included only
        // when its condition holds.
        List<BottomSheetLayoutFrequentItem> items = new ArrayList<>();
        if (AppUtils.isPackageInstalled(getActivity(), "org.telegram.messenger")) {
            items.add(frequentItems.get("telegram"));
        }
        items.add(frequentItems.get("share"));
        if (StringUtils.isNotEmpty(this.poiItem.number)) {
            items.add(frequentItems.get("call"));
        }
        if (this.poiItem.poi.getLayerId() != 20000) {
            items.add(frequentItems.get("fave"));
        }
        // The action shortcut exists only when a cinema ticket field was read for this point.
        if (frequentItems.get("action") != null) {
            items.add(frequentItems.get("action"));
        }

        if (AppUtils.isPackageInstalled(getContext(), "org.telegram.messenger") && !this.poiItem.poi.isEmphasized()) {
            enableTelegramShare();
        }
        setFrequentItems(items);

        // Assumes the superclass has placed a Button under "faveHandler"; favourites get the
        // remove icon tinted with the fave colour.
        if (FavoriteUtils.isFavorite(getActivity(), this.poiItem.poi.getPointId())) {
            ((Button) sheetArguments.get("faveHandler")).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
            ((Button) sheetArguments.get("faveHandler")).getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }
        if (this.poiItem.poi.getLayerId() != 20000) {
            popupItems.add(new ActionPopupItem(0, "مورد علاقه"));
        }
        // The numeric ids given to these popup items must match the cases handled in
        // onMenuItemClick.
        popupItems.add(new ActionPopupItem(1, "اشتراک‌گذاری"));
        if (AppUtils.isPackageInstalled(getContext(), "org.telegram.messenger") && !this.poiItem.poi.isEmphasized()) {
            popupItems.add(new ActionPopupItem(6, "اشتراک در تلگرام"));
        }
        popupItems.add(new ActionPopupItem(2, "این دوربر‌ها"));
        if (StringUtils.isNotEmpty(this.poiItem.number)) {
            // The number row and both phone menu entries appear only when a number was read.
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(this.poiItem.number, R.drawable.ic_call_white_18dp, () -> callNumber()), true);
            popupItems.add(new ActionPopupItem(4, "اضافه کردن به لیست تماس"));
            popupItems.add(new ActionPopupItem(3, "تماس"));
        }
        if (this.poiItem.poi.getLayerId() == 20000) {
            popupItems.add(new ActionPopupItem(5, "حذف مکان شخصی"));
        }
        if (StringUtils.isNotEmpty(this.poiItem.address)) {
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(this.poiItem.address, R.drawable.ic_location_on_white_18dp, () -> copyAddress()), true);
        }
        // The position row is always added, since every loaded point has a position.
        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatPosition(StringUtils.convertPosition(this.poiItem.poi.getPosition())), R.drawable.ic_gps_fixed_white_18dp, () -> copyLocation()), true);

        // The detail list is built only when at least one detail string was collected.
        if (poiItem.detail.size() > 0) {
            detailLayout2 = (LinearLayout) buildDetailView2(this.poiItem.detail);
            DimenUtils.dpToPx(getContext(),32.0f);
            this.poiItem.detail.size();
        }

        // The menu button and the routing action are added last, after all rows and popup items
        // exist.
        showMenuButton();
        showMoreAction("مسیریابی", R.drawable.ic_directions_white_18dp, () -> navigateToPoi());
        return true;
    }

    @Override
    public void restoreArguments() {
        super.restoreArguments();
        // Restores the icon flag and point id, with 0 when no id was saved, then reloads without
        // calling resetLayout as loadPoi does.
        this.showIcon2 = getArguments().getBoolean("showIcon");
        this.pointId = getArguments().getInt("point_id", 0);
        new LoadPoiTask(pointId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
