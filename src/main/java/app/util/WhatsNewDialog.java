/*
 * Builds a what's-new dialog from a bundled raw JSON resource. getNewerItems keeps the entries
 * newer than a given version code. show flattens those entries into one header row per version
 * followed by that version's sub-items, and hands them to the list adapter. The onDismiss callback
 * is posted to a Handler, either right away when nothing is newer or when the dialog is dismissed.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.WhatsNewAdapter;
import app.util2.StringUtils;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.gson.WhatsNewItem;
import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.model.gson.WhatsNewType;

public class WhatsNewDialog {

    /**
     * get newer version
     *
     * @param lastVersionCode compare this versionCode with file
     * @return list of newer item
     */
    public static List<WhatsNewItem> getNewerItems(Context context, int lastVersionCode) {
        // The raw resource is read and parsed again on every call.
        String newsJson = StringUtils.readRawResource(context, R.raw.whats_new);
        List<WhatsNewItem> items = WhatsNewItem.parsJsonArray(newsJson);
        List<WhatsNewItem> newerItems = new ArrayList<>();
        for (WhatsNewItem item : items) {
            // The comparison is strict: with lastVersionCode 12, entries 12 and below are dropped
            // and 13 is kept, in file order.
            if (item.versionNumber > lastVersionCode) {
                newerItems.add(item);
            }
        }
        return newerItems;
    }

    /**
     * show dialog that lists the messages of all versions newer than lastVersionCode
     *
     * @param activity for get required context
     */
    public static void show(Activity activity,final int lastVersionCode,final Runnable onDismiss) {

        // The font is loaded from the asset path held in a string resource and applied to the
        // title and the button.
        Typeface iransansFont = Typeface.createFromAsset(activity.getAssets(),
                activity.getResources().getString(R.string.font_path));

        final Dialog whatsNewDialog = new Dialog(activity);
        Window window = whatsNewDialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        whatsNewDialog.setCanceledOnTouchOutside(true);
        whatsNewDialog.setCancelable(true);
        whatsNewDialog.setContentView(R.layout.dialog_whats_new);

        TextView title = (TextView) whatsNewDialog.findViewById(R.id.tvTitle);
        title.setTypeface(iransansFont);

        List<WhatsNewItem> items = getNewerItems(activity, lastVersionCode);
        // With nothing newer, the dialog is built but never shown, and onDismiss is still posted
        // so the caller's next step runs.
        if (items == null || items.size() <= 0) {
            if (onDismiss != null)
                new Handler().post(onDismiss);
            return;
        }

        ArrayList<WhatsNewSubItem> subItems = new ArrayList<>();
        for (WhatsNewItem item : items) {
            // Each version contributes a Main-type row showing its versionName, followed by its
            // own sub-items.
            subItems.add(new WhatsNewSubItem(WhatsNewType.Main, item.versionName));
            subItems.addAll(item.items);
        }

        ListView lvItems = (ListView) whatsNewDialog.findViewById(R.id.lvWhatsNew);
        lvItems.setAdapter(new WhatsNewAdapter(activity, subItems));

        TextView btnDismiss = (TextView) whatsNewDialog.findViewById(R.id.cancelTextView);
        btnDismiss.setTypeface(iransansFont);
        btnDismiss.setOnClickListener(v -> dismissDialog(whatsNewDialog, v));
        whatsNewDialog.show();

        // The listener fires on a button dismiss, a touch outside, or a cancel.
        whatsNewDialog.setOnDismissListener(dialog -> postRunnable(onDismiss, dialog));
    }

    public static void dismissDialog(Dialog whatsNewDialog, View v) {
        whatsNewDialog.dismiss();
    }

    public static void postRunnable(Runnable onDismiss, DialogInterface dialog) {
        // A null callback is ignored; otherwise the run is deferred to a later message on the
        // looper of the calling thread.
        if (onDismiss != null)
            new Handler().post(onDismiss);
    }
}
