/*
 * Shows a cultural event in a map bottom sheet. setEvent or restoreArguments copies id, position,
 * name, description, unit, date and link into fields, then render builds the sheet from them. An
 * eventId of -1, the default when the arguments carry no "event_id", closes the sheet instead.
 * onSheetStateChanged uses the stored position to move the map when the sheet changes between its
 * two handled states.
 */
package detail;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevia.core.MapPos;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.mapui.MapDetailSheet;
import app.util2.DimenUtils;
import app.util2.FontManager;

public class CultureEventSheet extends MapDetailSheet {
    public int eventId;
    public MapPos position;
    public String description, date, link, eventName, unit;
    /**
     * Ensures the ADD_PEEK_INDEX intent is sent only on the first render of this instance.
     */
    public boolean firstShow = true;

    private void openLink(View view) {
        if (this.link == null || this.link.isEmpty()) return;
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.link)));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAttached()) {
            getFloatMapFragment().hideGpsButton();
        }
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);
        // With no event or position there is nothing to center on, so state changes leave the map
        // alone.
        if (eventId == -1 || position == null) return;

        // State 0 focuses the map at its current zoom; state 1 centers it with an offset of
        // peekHeight minus 56 dp so the marker stays above the sheet.
        if (newState == 0) {
            ((MainActivity2) getActivity()).getMapView().setFocusAndZoom(position, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
        } else if (newState == 1) {
            centerOnPos(position, DimenUtils.dpToPx(getContext(), peekHeight - 56), true);
        }
    }

    public void setEvent(int eventId, MapPos position, String eventName, String description, String unit, String date, String link) {
        // Clearing the layout first stops render from stacking a second detail view under the old
        // one.
        resetLayout();

        this.eventId = eventId;
        this.position = position;
        this.eventName = eventName;
        this.description = description;
        this.unit = unit;
        this.date = date;
        this.link = link;

        render();
    }

    public int getEventId() {
        return eventId;
    }

    public void render() {
        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }
        if (eventId == -1) {
            closeBottomSheet();
            return;
        }
        showLoading();


        // Set the event name as the main title (Header 1).
        setHeader1Colored(eventName, R.color.theme_color, R.color.white);
        setHeader2Colored(this.unit, R.color.text, R.color.white);
        setIconDrawableColored(getResources().getDrawable(R.drawable.ic_culture_event_marker), null, 1.0F);
        if (this.firstShow) {
            this.firstShow = false;
            // Sends the current peekHeight in the "peek" extra through the activity's
            // dispatchIntent.
            Intent peekJ = new Intent("ADD_PEEK_INDEX");
            peekJ.putExtra("peek", peekHeight);
            ((MainActivity2) getActivity()).dispatchIntent(peekJ);
        }
        hideLoading();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_culture_event_detail, null);
        FontManager.applyFontsToViews(getActivity(), (ViewGroup) view);
        final TextView date = view.findViewById(R.id.tvDate);
        final TextView description = view.findViewById(R.id.tvDec);
        final TextView link = view.findViewById(R.id.tvLink);
        // Each field gets a fixed label before its value; an empty value still shows the label.
        date.setText("تاریخ رویداد: " + this.date);
        description.setText("توضیحات: " + this.description);
        // openLink parses this.link when clicked, so the link field is read at click time and an
        // empty link opens nothing.
        link.setOnClickListener(v -> openLink(v));
        ((ImageView) view.findViewById(R.id.date_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));
        ((ImageView) view.findViewById(R.id.dec_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));
        ((ImageView) view.findViewById(R.id.link_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));
        addViewToBase(view);

        // Adds 200 to the peek area, then reloadPeekSize applies it.
        addPeekHeight(200);
        reloadPeekSize();
    }

    @Override
    public void restoreArguments() {


        super.restoreArguments();

        eventId = getArguments().getInt("event_id", -1);
        // Bundle.getDouble returns 0.0 for a missing key, so missing x or y gives a position of
        // (0, 0) rather than null.
        position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        eventName = getArguments().getString("name", "");
        this.description = getArguments().getString("description", "");
        this.unit = getArguments().getString("unit", "");
        this.date = getArguments().getString("date", "");
        this.link = getArguments().getString("link", "");

        render();
    }

}
