/*
 * A bottom sheet for a feature on a realtime map layer. showPoi or restoreArguments record the
 * feature id and layer name in static fields along with the position, then start a worker thread
 * that loads the marker icon. When the load finishes, fillSheet runs on the UI thread: it reads
 * the feature's metadata from RealtimeLayer.layerCache, then builds the headers, share items, a
 * coordinate button and info rows, and highlights the feature. highlightElement restyles the
 * matching vector element and clears the static selection on deselect; dismissal uses it to
 * unhighlight.
 */
package detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallevia.core.MapPos;
import com.rallevia.layers.VectorLayer;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Polygon;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectorelements.VectorElementVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

import app.util.AppUtils;
import app.data.LayerStyles;
import app.layers.MapLayerManager;
import app.layers.RealtimeLayer;
import app.mapui.MapDetailSheet;
import app.model2.MetaDataEntry;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.StringUtils;

public class PoiDetailSheet extends MapDetailSheet {
   /**
    * These fields are static so that the static highlightElement can read them; they are shared by
    * every instance.
    */
   public static String poiId;
   public static String layerName;
   /**
    * Limits the ADD_PEEK_INDEX broadcast to the first fill of each instance.
    */
   public boolean firstOpen = true;
   public MapPos position;

   public static void highlightElement(Context context, boolean isSelect) {
      try {
         // The context must be a MainActivity2; any failure in this chain, such as a missing
         // layer, is swallowed by the catch below.
         VectorElementVector allElements = ((RealtimeLayer) ((VectorLayer) MapLayerManager.getInstance((MainActivity2) context).getLayers().getLayer(layerName)).getDataSource()).getAll();
         VectorElement element = null;
         for (int index = 0; index < allElements.size(); index++) {
            VectorElement vectorElement = allElements.get(index);
            // When poiId is null, no id matches and the method returns, so a deselect followed by
            // another call does nothing.
            if (vectorElement.getMetaDataElement("id").getString().equals(poiId)) {
               element = vectorElement;
               break;
            }
         }
         if (element == null) {
            return;
         }
         // The selection is cleared only after the lookup, so the search still uses the old id and
         // layer.
         if (!isSelect) {
            poiId = null;
            layerName = null;
         }
         // For an element that is neither a Line nor a Polygon, a nonzero join_id names a linked
         // element whose style is changed instead.
         long joinId = element.getMetaDataElement("join_id").getLong();
         if (element instanceof Line) {
            ((Line) element).setStyle(LayerStyles.createLineStyle(element.getMetaData().get("style").getString(), isSelect));
         } else if (element instanceof Polygon) {
            ((Polygon) element).setStyle(LayerStyles.createPolygonStyle(element.getMetaData().get("style").getString(), isSelect));
         } else if (joinId != 0) {
            // If no element has that numeric id, element stays null and both instanceof checks
            // fail, leaving the styles untouched.
            element = null;
            for (int index = 0; index < allElements.size(); index++) {
               VectorElement vectorElement = allElements.get(index);
               if (vectorElement.getMetaDataElement("id").getLong() == joinId) {
                  element = vectorElement;
                  break;
               }
            }
            if (element instanceof Line) {
               ((Line) element).setStyle(LayerStyles.createLineStyle(element.getMetaData().get("style").getString(), isSelect));
            } else if (element instanceof Polygon) {
               ((Polygon) element).setStyle(LayerStyles.createPolygonStyle(element.getMetaData().get("style").getString(), isSelect));
            }
         }
      } catch (Throwable ignored) {
      }
   }

   private void getPoi() {
      // Copies the digit-normalized position text to the clipboard under a label.
      AppUtils.copyToClipboard(Objects.requireNonNull(getActivity()), StringUtils.normalizeDigits(StringUtils.formatPos(position)), "موقعیت");
   }

   @Override
   public void onDismiss() {
      // Unhighlighting also nulls the static id and layer name before base dismissal.
      highlightElement(getContext(), false);
      super.onDismiss();
   }

   @Override
   public void onSheetStateChanged(int newState) {
      super.onSheetStateChanged(newState);
      if (poiId != null) {
         if (this.position != null) {
            if (newState == 0) {
               Objects.requireNonNull(getActivity());
               ((MainActivity2) getActivity()).getMapView().setFocusAndZoom(position, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
            } else if (newState == 1) {
               // State 1 centers the position, offset by the peek height minus 56 dp converted to
               // pixels.
               centerOnPos(position, DimenUtils.dpToPx(Objects.requireNonNull(getContext()), MapDetailSheet.peekHeight - 56), true);
            }
         }
      }
   }

   private void showMarkerIcon(Drawable icon) {
      fillSheet(icon);
   }

   private void loadMarkerIcon(String icon) {
      Thread loader = Thread.currentThread();
      Context context = getContext();
      // Without a context nothing is loaded and the sheet is never filled.
      if (context == null) {
         return;
      }
      Drawable markerDrawable;
      try {
         // Only IOException falls back to the bundled marker; any other exception ends the worker
         // thread.
         markerDrawable = DimenUtils.loadDrawableFromUrl(icon);
      } catch (IOException e) {
         e.printStackTrace();
         markerDrawable = context.getResources().getDrawable(R.drawable.ic_marker);
      }

      Objects.requireNonNull(context);
      // Runs on a worker thread from loadIconAsync, so filling the sheet is posted to the UI
      // thread. Only the most recently started load fills the sheet.
      Drawable finalMarkerDrawable = markerDrawable;
      ((MainActivity2) context).runOnUiThread(() -> {
         if (loader == iconThread) {
            showMarkerIcon(finalMarkerDrawable);
         }
      });
   }

   public final void showInfoRows(List<String> rows) {
      LinearLayout linearLayout = new LinearLayout(getContext());
      linearLayout.setOrientation(LinearLayout.VERTICAL);

      for (int i = 0; i < rows.size(); i++) {
         View infoRow = LayoutInflater.from(getContext()).inflate(R.layout.row_bottom_sheet_detail_info, null, false);
         TextView textView = (TextView) infoRow.findViewById(R.id.description_text_view);
         ImageView imageView = (ImageView) infoRow.findViewById(R.id.icon_image_view);

         String row = rows.get(i);
         for (String url : StringUtils.extractUrls(row)) {
            // Each extracted URL is wrapped in an anchor, which Html.fromHtml and
            // LinkMovementMethod make tappable.
            row = row.replace(url, "<a href='" + url + "'>" + url + "</a>");
         }

         textView.setClickable(true);
         textView.setMovementMethod(LinkMovementMethod.getInstance());
         textView.setText(Html.fromHtml(row));
         textView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
         imageView.setImageResource(R.drawable.ic_info_outline_white_24dp);
         linearLayout.addView(infoRow);
      }
      // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
      addViewToBaseWithParams(linearLayout, new LinearLayout.LayoutParams(-1, -2));
   }

   public final void fillSheet(Drawable icon) {
      // The sheet closes if it is detached, if nothing is selected, or if the cache has no
      // metadata for the id.
      if (isNotAttached()) {
         closeBottomSheet();
         return;
      }
      if (poiId == null) {
         closeBottomSheet();
         return;
      }

      List<MetaDataEntry> metaDataEntries = RealtimeLayer.layerCache.get(poiId);
      if (metaDataEntries == null) {
         closeBottomSheet();
         return;
      }

      List<String> infoRows = new ArrayList<>();
      String title = "رویداد معبر";
      String category = "";
      // Entries with an empty key or value are skipped; "title" replaces the default title and
      // "layer_name" becomes the subtitle. Other entries become "name : value" rows, using getName
      // rather than the key.
      for (MetaDataEntry metaDataEntry : metaDataEntries) {
         if (metaDataEntry.getKey() == null || metaDataEntry.getKey().length() == 0
               || metaDataEntry.getValue() == null || metaDataEntry.getValue().length() == 0) {
            continue;
         }
         if (metaDataEntry.getKey().equals("title")) {
            title = metaDataEntry.getValue();
            continue;
         }
         if (metaDataEntry.getKey().equals("layer_name")) {
            category = metaDataEntry.getValue();
            continue;
         }
         infoRows.add(metaDataEntry.getName() + " : " + metaDataEntry.getValue());
      }

      sheetArguments.put("pos", position);
      sheetArguments.put("title", title);
      sheetArguments.put("poi", null);

      highlightElement(getContext(), true);
      showLoading();

      setHeader1Colored(title, R.color.theme_color, R.color.white);
      setHeader2Colored(category, R.color.theme_color, R.color.white);
      setIconDrawableColored(icon, null, 1);

      // Only the first fill broadcasts the current peek height to the activity.
      if (this.firstOpen) {
         this.firstOpen = false;
         Intent intent = new Intent("ADD_PEEK_INDEX");
         intent.putExtra("peek", MapDetailSheet.peekHeight);
         Objects.requireNonNull(getActivity());
         ((MainActivity2) getActivity()).dispatchIntent(intent);
      }

      List<BottomSheetLayoutFrequentItem> mFreqItems = new ArrayList<>();
      // The Telegram item is added only when that package is installed; the share item is always
      // added.
      if (AppUtils.isPackageInstalled(getActivity(), "org.telegram.messenger")) {
         mFreqItems.add(frequentItems.get("telegram"));
      }
      mFreqItems.add(frequentItems.get("share"));
      setFrequentItems(mFreqItems);
      hideLoading();

      // The button's label is the position text, and tapping it copies that text.
      addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(StringUtils.normalizeDigits(StringUtils.formatPos(position)), R.drawable.ic_gps_fixed_white_18dp, () -> PoiDetailSheet.this.getPoi()), true);
      if (infoRows.size() > 0) {
         showInfoRows(infoRows);

      }

      // The peek height grows by 200 after the rows are added.
      addPeekHeight(200);
      reloadPeekSize();
   }

   /**
    * The field is volatile because it is written on the calling thread and read inside the
    * UI-thread callback.
    */
   private volatile Thread iconThread;

   /**
    * Every call starts a new thread; earlier threads keep running, but their results are dropped.
    */
   public final void loadIconAsync(String iconPath) {
      Thread thread = new Thread(() -> loadMarkerIcon(iconPath));
      iconThread = thread;
      thread.start();
   }

   public void showPoi(String poiId, String layerName, String iconPath, MapPos position) {
      // Unhighlighting has to happen before the statics are replaced, because highlightElement
      // uses the old id and layer.
      highlightElement(getContext(), false);

      resetLayout();

      PoiDetailSheet.poiId = poiId;
      PoiDetailSheet.layerName = layerName;
      this.position = position;

      loadIconAsync(iconPath);
   }

   public String getPoiId() {
      return poiId;
   }

   @Override
   public void restoreArguments() {
      super.restoreArguments();
      poiId = getArguments().getString("id", null);
      layerName = getArguments().getString("layer_name");
      this.position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
      loadIconAsync(getArguments().getString("icon", ""));
   }
}
