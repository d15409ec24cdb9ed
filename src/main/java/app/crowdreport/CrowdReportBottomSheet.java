/*
 * Shows crowd report options as tappable rows in a bottom sheet and queues the chosen report
 * through JobManager. setupListeners parses the raw options and passes them to showItems. Tapping
 * a LINK that has children replaces the rows with those children; any other option sends a report
 * and closes the sheet. The rows and the title live in fields that createContentView sets, so it
 * must run before showItems.
 */
package app.crowdreport;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallevia.core.MapPos;

import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.gson.CrowdReportObject;

import app.bottomsheet.NavigatorFragment;
import app.data.saved.JobManager;
import app.reportdata.CrowdReportArgs;
import app.ui.base.BottomSheetBaseFragment;
import app.util2.StringUtils;

/**
 * Lets the driver report what is on the road from the navigator. The options come from the raw
 * resource crowd_report: a LINK option opens its children under its itemTitle, a REPORT option
 * queues a crowd report job with its key and the positions of the "SEND_DATA_BUNDLE_TAG" bundle.
 */
public class CrowdReportBottomSheet extends BottomSheetBaseFragment {

    public TextView titleText;
    public LinearLayout itemsLayout;

    @Override
    public View createContentView() {
        View contentView = View.inflate(getContext(), R.layout.crowd_report_sheet, null);
        titleText = contentView.findViewById(R.id.tvCrowdReportTitle);
        itemsLayout = contentView.findViewById(R.id.llCrowdReportItems);
        return contentView;
    }

    @Override
    public void onContentReady() {
    }

    @Override
    public void setupListeners() {
        showItems(CrowdReportObject.parsJsonArray(StringUtils.readRawResource(getContext(), R.raw.crowd_report)));
    }

    @Override
    public void configureDialog(Dialog dialog) {
    }

    public final void showItems(List<CrowdReportObject> items) {
        // Clearing first lets a link's children replace the current rows rather than be added
        // below them.
        itemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (CrowdReportObject item : items) {
            if (!item.active)
                continue;
            TextView row = (TextView) inflater.inflate(R.layout.row_crowd_report, itemsLayout, false);
            row.setText(item.title);
            row.setOnClickListener(v -> onItemClick(item));
            itemsLayout.addView(row);
        }
    }

    private void onItemClick(CrowdReportObject item) {
        // A LINK whose child is null falls through to sendReport with its own key, just like a
        // REPORT option.
        if (item.type == CrowdReportObject.CrowdReportUiType.LINK && item.child != null) {
            titleText.setText(item.itemTitle);
            showItems(item.child);
        } else {
            sendReport(item.key);
        }
    }

    public final void sendReport(String key) {
        // The fragment's arguments must hold this bundle. With no arguments, or no bundle, the
        // calls below throw a NullPointerException.
        Bundle data = getArguments().getBundle("SEND_DATA_BUNDLE_TAG");
        // The current and last positions are passed as MapPos pairs, and the report time is taken
        // at this moment.
        new JobManager(getContext()).crowdReport(key,
                new MapPos(data.getDouble(CrowdReportArgs.X), data.getDouble(CrowdReportArgs.Y)),
                new MapPos(data.getDouble(CrowdReportArgs.LAST_X), data.getDouble(CrowdReportArgs.LAST_Y)),
                data.getInt(CrowdReportArgs.SPEED), data.getFloat(CrowdReportArgs.DEGREE), System.currentTimeMillis());
        // Only a NavigatorFragment parent shows the confirmation message; the report is queued
        // either way.
        if (getParentFragment() instanceof NavigatorFragment)
            ((NavigatorFragment) getParentFragment()).showCrowdReportMessage();
        dismiss();
    }
}
