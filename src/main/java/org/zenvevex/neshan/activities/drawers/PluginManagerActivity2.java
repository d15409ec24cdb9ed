/*
 * Shows a list of plugins, one inflated row per PluginItem, and lets the user download, cancel,
 * update or delete each one. initViews loads the plugin list and builds a broadcast receiver.
 * initData turns the list into rows through addPluginRow. A click on a row's action or update
 * button runs onActionClicked or onMoreClicked, which change the item's status, start or stop
 * PluginDownloadService and redraw that row with updatePluginView. The service's
 * "pluginDownloadService" broadcasts reach the receiver, which finds the matching row by the
 * plugin tag stored on each row view, while button tags hold list indices.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.InputDialog;
import app.util.PluginManager;

import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.services.PluginDownloadService;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;

import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.StringUtils;
import app.ui.base.BaseActivity;

public class PluginManagerActivity2 extends BaseActivity {

    /**
     * Parent of the plugin rows; resetProgressExcept walks its children and the receiver finds a
     * row in it with findViewWithTag.
     */
    public LinearLayout listContainer;
    /**
     * Assigned only in initViews; refresh and every redraw read this same list, and each item's
     * status and progress fields are changed in place as clicks and broadcasts arrive.
     */
    public List<PluginItem> plugins;
    /**
     * Registered for the "pluginDownloadService" action in onResume and unregistered in onDestroy.
     */
    public BroadcastReceiver downloadReceiver;

    /**
     * Handles a row's main button: pbDownload and childView are the clicked row's bar and view,
     * and view is the button, whose Integer tag is the list index set in addPluginRow. The item's
     * status picks a delete confirmation, a download start or a cancel confirmation.
     */
    private void onActionClicked(ProgressBar pbDownload, View childView,
                                 View view) {
        // An indeterminate bar means addPluginRow found the service running and no broadcast has
        // yet settled this row, so the row's real state is unknown and the click is refused.
        if (pbDownload.isIndeterminate()) {
            Toast.makeText(this, "درحال بررسی وضعیت افزونه ها", Toast.LENGTH_SHORT).show();
            return;
        }
        int index = (Integer) view.getTag();
        PluginItem item = plugins.get(index);
        switch (item.status) {
            case Active:
                // Confirming disables the plugin through PluginManager, marks the item NotActive
                // and redraws only this row.
                final InputDialog dialogD = new InputDialog(this, null, getResources().getString(R.string.are_you_sure_to_delete), null, null,
                        new InputDialog.DialogButton("خیر", new InputDialog.DialogActionTask() {
                            @Override
                            public void run() {
                                getDialog().dismiss();
                            }
                        }), new InputDialog.DialogButton("حذف", R.color.theme_color, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                        PluginManager.disablePlugin(PluginManagerActivity2.this.getBaseContext(), item.tag);
                        item.status = PluginItem.PluginStatus.NotActive;
                        updatePluginView(childView, item);
                    }
                }), null);
                break;
            case NotActive:
                // With minVersionCode 53010 the store dialog is offered; with 53009 or less the
                // download path below runs.
                if (53009 < item.minVersionCode) {
                    // not supported by current build
                    InputDialog dialog = new InputDialog(this, null, getResources().getString(R.string.plugin_app_update_request), null, null,
                            new InputDialog.DialogButton("انصراف", new InputDialog.DialogActionTask() {
                                @Override
                                public void run() {
                                    getDialog().dismiss();
                                }
                            }), new InputDialog.DialogButton("به‌روزرسانی", R.color.theme_color, new InputDialog.DialogActionTask() {
                        @Override
                        public void run() {
                            getDialog().dismiss();
                            // Opens the store page for this app's own package name.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="+getPackageName())));
                        }
                    }), null);
                } else {
                    // Only one download runs at a time; if the service is already running the user
                    // gets a toast and nothing changes.
                    if (!AppUtils.isServiceRunning(this, PluginDownloadService.class)) {
                        // Resets the cancel flag that the Downloading branch sets, so a flag left
                        // by an earlier cancel is not still set when the service starts.
                        PluginManager.clearCancel(this);
                        Intent downloadService = new Intent(this,
                                PluginDownloadService.class);
                        // The service gets the file name under the key url, plus the plugin tag
                        // and catalog version; the receiver matches later broadcasts to rows by
                        // their tag extra.
                        downloadService.putExtra("url", item.fileName);
                        downloadService.putExtra("tag", item.tag);
                        downloadService.putExtra("version", item.version);
                        startService(downloadService);
                        // The row switches to Downloading at 0 at once, before any progress
                        // broadcast arrives.
                        item.status = PluginItem.PluginStatus.Downloading;
                        item.progress = 0;
                        updatePluginView(childView, item);
                    } else {
                        Toast.makeText(this, "لطفا تا اتمام دانلود افزونه صبر کنید",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case Downloading:
                // Asks before cancelling; confirming stops the service and restores the row's
                // earlier state.
                final InputDialog dialogDN = new InputDialog(this, null, getResources().getString(R.string.are_you_sure_to_cancel_downloading), null, null,
                        new InputDialog.DialogButton("خیر", new InputDialog.DialogActionTask() {
                            @Override
                            public void run() {
                                getDialog().dismiss();
                            }
                        }), new InputDialog.DialogButton("بله", R.color.theme_color, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                        // The cancel flag is raised before the service is stopped; clearCancel
                        // lowers it again on the next start.
                        PluginManager.setCancelled(PluginManagerActivity2.this);
                        Intent downloadService = new Intent(PluginManagerActivity2.this, PluginDownloadService.class);
                        stopService(downloadService);
                        // Status is restored from what PluginManager reports for this tag, falling
                        // back to NotActive when it returns null, and progress goes back to 0.
                        PluginItem tempItem = PluginManager.findPlugin(PluginManagerActivity2.this, item.tag);
                        if (tempItem != null) {
                            item.status = tempItem.status;
                        } else {
                            item.status = PluginItem.PluginStatus.NotActive;
                        }
                        item.progress = 0;
                        updatePluginView(childView, item);
                    }
                }), null);
                break;
        }
    }

    /**
     * Handles the update button shown for an outdated enabled plugin. It starts the same download
     * as the NotActive branch of onActionClicked, but without that method's indeterminate check.
     */
    private void onMoreClicked(View childView, View view) {
        int index = (Integer) view.getTag();
        PluginItem item = plugins.get(index);
        if (53009 < item.minVersionCode) {
            // not supported by current build
        } else {
            if (!AppUtils.isServiceRunning(this, PluginDownloadService.class)) {
                PluginManager.clearCancel(this);
                Intent downloadService = new Intent(this,
                        PluginDownloadService.class);
                downloadService.putExtra("url", item.fileName);
                downloadService.putExtra("tag", item.tag);
                downloadService.putExtra("version", item.version);
                startService(downloadService);
                item.status = PluginItem.PluginStatus.Downloading;
                item.progress = 0;
                updatePluginView(childView, item);
            } else {
                Toast.makeText(this, "لطفا تا اتمام دانلود افزونه صبر کنید",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Rebuilds every row from the in-memory plugins list; initData does not reload the list from
     * PluginManager.
     */
    private void onRefreshClicked(View view) {
        initData();
    }

    /**
     * Must run before initData, which reads the listContainer and plugins set here.
     */
    @Override
    public void initViews() {
        setContentView(R.layout.plugin_activity);
        listContainer = findViewById(R.id.llBase);
        plugins = PluginManager.getPlugins(this);

        // Each broadcast first clears the bars of all other rows, then updates the row whose view
        // tag equals the broadcast tag, using the list index from indexOfTag. A tag with no list
        // entry gives -1, so only the reset happens.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pluginDownloadService")) {
                    int action = intent.getExtras().getInt("status");
                    String tag = intent.getExtras().getString("tag");
                    // Also turns off the indeterminate bars that addPluginRow drew while the
                    // service was running, on every row except the one reported.
                    resetProgressExcept(tag);
                    View view = listContainer.findViewWithTag(tag);
                    int index = indexOfTag(tag);
                    if (index != -1) {
                        PluginItem item = plugins.get(index);
                        switch (action) {
                            case 1: // progress
                                int progress = intent.getExtras().getInt("progress");
                                item.status = PluginItem.PluginStatus.Downloading;
                                // Progress is stored on the item so a later refresh shows the same
                                // value; a progress of 40 is passed straight to setProgress.
                                item.progress = progress;
                                updatePluginView(view, item);
                                break;
                            case 2: // complete
                                item.status = PluginItem.PluginStatus.Active;
                                // The item keeps 100, but the Active redraw hides the bar and sets
                                // it back to 0.
                                item.progress = 100;
                                updatePluginView(view, item);
                                break;
                            case 3: // cancelled
                                // Cancel and error both restore status from PluginManager, or
                                // NotActive when it finds nothing, and zero the progress.
                                PluginItem tempItem = PluginManager.findPlugin(PluginManagerActivity2.this,
                                        item.tag);
                                if (tempItem != null) {
                                    item.status = tempItem.status;
                                } else {
                                    item.status = PluginItem.PluginStatus.NotActive;
                                }
                                item.progress = 0;
                                updatePluginView(view, item);
                                break;
                            case 4: // error
                                Toast.makeText(context, "خطا در دانلود افزونه",
                                        Toast.LENGTH_SHORT).show();
                                PluginItem tempItem2 = PluginManager.findPlugin(PluginManagerActivity2.this,
                                        item.tag);
                                if (tempItem2 != null) {
                                    item.status = tempItem2.status;
                                } else {
                                    item.status = PluginItem.PluginStatus.NotActive;
                                }
                                item.progress = 0;
                                updatePluginView(view, item);
                                break;
                        }
                    }
                }
            }
        };
    }

    @Override
    public void initObservers() {
        findViewById(R.id.tvBack).setOnClickListener(this::onBackClicked);
        findViewById(R.id.ibRefresh).setOnClickListener(this::onRefreshClicked);
    }

    @Override
    public void initData() {
        // Clears old rows first so a refresh does not add duplicates.
        listContainer.removeAllViews();
        // Checked once and passed to every row, so all rows get the same bar state.
        boolean serviceRunning = AppUtils.isServiceRunning(this, PluginDownloadService.class);
        // A null list leaves the container empty.
        if (plugins != null) {
            for (int i = 0; i < plugins.size(); i++) {
                addPluginRow(i, serviceRunning);
            }
        }
    }


    @Override
    public void initListeners() {

    }

    /**
     * Inflates one row for plugins[index], fills its texts, sets the action button's colour and
     * label from the item's status, then appends it with a 4 dp top margin. index must be a valid
     * position in plugins.
     */
    public final void addPluginRow(int index, boolean serviceRunning) {
        LayoutInflater vi = LayoutInflater.from(this);
        // Inflated with no parent; layout params are supplied when the row is added at the end.
        View view = vi.inflate(R.layout.plugin_activity_row, null);
        FontManager.applyFontsToViews(this, (ViewGroup) view);
        PluginItem item = plugins.get(index);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvDescription = view.findViewById(R.id.tvDescription);
        TextView tvAction = view.findViewById(R.id.tvAction);
        TextView tvMore = view.findViewById(R.id.tvMore);
        TextView tvVersion = view.findViewById(R.id.tvVersion);
        ProgressBar pbDownload = view.findViewById(R.id.pbDownload);

        tvTitle.setText(item.name);
        tvDescription.setText(item.description);
        // The version line shows item.minVersionName.
        tvVersion.setText("نسخه " + item.minVersionName);

        // The update button appears only for an enabled plugin whose installed version is known
        // (not -1), lower than item.version and not downloading. For example, installed 2 and
        // catalog 3 shows it, while installed 3 does not. Otherwise it keeps the layout's own
        // visibility, unlike updatePluginView, which hides it first.
        if (PluginManager.isPluginEnabled(this, item.tag)) {
            int version = PluginManager.getPluginVersion(this, item.tag);
            if (version != -1 && version < item.version && item.status != PluginItem.PluginStatus.Downloading) {
                tvMore.setVisibility(View.VISIBLE);
                tvMore.setText("به‌روزرسانی");
                // mutate() gives this button its own drawable state, so the tint does not spread
                // to other rows sharing the same background.
                tvMore.getBackground()
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.theme_color),
                                PorterDuff.Mode.SRC_ATOP);
                ((TextView) tvMore).setTextColor(getResources().getColor(
                        R.color.theme_color));
            }
        }

        // While the service runs at build time, every row's bar spins indeterminately and
        // onActionClicked refuses clicks until a broadcast clears it.
        if (!serviceRunning) {
            pbDownload.setVisibility(View.INVISIBLE);
            pbDownload.setProgress(0);
        } else {
            pbDownload.setVisibility(View.VISIBLE);
            pbDownload.setIndeterminate(true);
        }

        switch (item.status) {
            case Active:
                tvAction.getBackground()
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.red),
                                PorterDuff.Mode.SRC_ATOP);
                ((TextView) tvAction).setTextColor(getResources().getColor(
                        R.color.red));
                tvAction.setText("حذف");
                break;
            case NotActive:
                tvAction.getBackground()
                        .mutate()
                        .setColorFilter(
                                getResources().getColor(R.color.theme_color),
                                PorterDuff.Mode.SRC_ATOP);
                ((TextView) tvAction).setTextColor(getResources().getColor(
                        R.color.theme_color));
                tvAction.setText("دانلود");
                break;
            // A Downloading item kept in memory across a refresh shows its stored progress; if the
            // service is running, the bar is also still indeterminate.
            case Downloading:
                tvAction.getBackground()
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.red),
                                PorterDuff.Mode.SRC_ATOP);
                ((TextView) tvAction).setTextColor(getResources().getColor(
                        R.color.red));
                tvAction.setText("انصراف");
                pbDownload.setVisibility(View.VISIBLE);
                pbDownload.setProgress(item.progress);
                break;
            default:
                break;
        }

        // Buttons carry the list index and the row carries the plugin tag: the click handlers use
        // the first, while the receiver and resetProgressExcept use the second.
        tvAction.setTag(index);
        // The lambda captures this row's view and bar, so the handler redraws the right row
        // without a lookup.
        tvAction.setOnClickListener(v -> onActionClicked(pbDownload, view, v));
        tvMore.setTag(index);
        tvMore.setOnClickListener(v -> onMoreClicked(view, v));
        view.setTag(item.tag);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DimenUtils.dpToPx(this, 4.0F), 0, 0);
        listContainer.addView(view, params);
    }

    /**
     * Returns the first position whose non-empty tag equals tag exactly, or -1 when the list is
     * null or nothing matches; empty tags never match.
     */
    public final int indexOfTag(String tag) {
        int index = -1;
        if (plugins != null) {
            for (int i = 0; i < plugins.size(); i++) {
                if (StringUtils.isNotEmpty(plugins.get(i).tag)) {
                    if (plugins.get(i).tag.equals(tag)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Stops and hides the bar of each row whose String tag differs from tag, ignoring case, while
     * rows without a String tag are skipped. tag must not be null, since equalsIgnoreCase is
     * called on it.
     */
    public final void resetProgressExcept(String tag) {
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View v = listContainer.getChildAt(i);
            if (v.getTag() != null && v.getTag() instanceof String) {
                String currentTag = (String) v.getTag();
                if (!tag.equalsIgnoreCase(currentTag)) {
                    ProgressBar pbDownload = v.findViewById(R.id.pbDownload);
                    pbDownload.setIndeterminate(false);
                    pbDownload.setVisibility(View.INVISIBLE);
                    pbDownload.setProgress(0);
                }
            }
        }
    }

    /**
     * Redraws an existing row from item.status and item.progress. Unlike addPluginRow, it always
     * turns indeterminate off and hides the update button before deciding, so a row that showed
     * the button can lose it.
     */
    public final void updatePluginView(View view, PluginItem item) {
        TextView tvAction = view.findViewById(R.id.tvAction);
        TextView tvMore = view.findViewById(R.id.tvMore);
        ProgressBar pbDownload = view.findViewById(R.id.pbDownload);
        int version;

        switch (item.status) {
            case Active:
                tvAction.getBackground()
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.red),
                                PorterDuff.Mode.SRC_ATOP);
                ((TextView) tvAction).setTextColor(getResources().getColor(
                        R.color.red));
                tvAction.setText("حذف");
                pbDownload.setIndeterminate(false);
                pbDownload.setVisibility(View.INVISIBLE);
                pbDownload.setProgress(0);
                break;
            case NotActive:
                tvAction.getBackground()
                        .mutate()
                        .setColorFilter(
                                getResources().getColor(R.color.theme_color),
                                PorterDuff.Mode.SRC_ATOP);
                ((TextView) tvAction).setTextColor(getResources().getColor(
                        R.color.theme_color));
                tvAction.setText("دانلود");
                pbDownload.setIndeterminate(false);
                pbDownload.setVisibility(View.INVISIBLE);
                pbDownload.setProgress(0);
                break;
            case Downloading:
                tvAction.getBackground()
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.red),
                                PorterDuff.Mode.SRC_ATOP);
                ((TextView) tvAction).setTextColor(getResources().getColor(
                        R.color.red));
                tvAction.setText("انصراف");
                pbDownload.setIndeterminate(false);
                pbDownload.setVisibility(View.VISIBLE);
                pbDownload.setProgress(item.progress);
                break;
            default:
                break;
        }

        tvMore.setVisibility(View.GONE);

        // Same update-button rule as addPluginRow, e.g. installed 2 with catalog 3 shows it again
        // unless the item is downloading.
        if (PluginManager.isPluginEnabled(this, item.tag)) {
            version = PluginManager.getPluginVersion(this, item.tag);
            if (version != -1 && version < item.version && item.status != PluginItem.PluginStatus.Downloading) {
                tvMore.setVisibility(View.VISIBLE);
                tvMore.setText("به‌روزرسانی");
                tvMore.getBackground()
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.theme_color),
                                PorterDuff.Mode.SRC_ATOP);
                ((TextView) tvMore).setTextColor(getResources().getColor(
                        R.color.theme_color));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onResume registered.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are handled only while the receiver is registered, from each onResume onward.
        registerReceiver(downloadReceiver,
                new IntentFilter("pluginDownloadService"));
    }
}
