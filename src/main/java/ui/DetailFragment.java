/*
 * Shows metro station departure times as a row of clickable headers, one per TimingItem, above a
 * list of the selected item's times. The items arrive as a parcelable array in the arguments.
 * initViews turns them into headers and clicks one programmatically. Each click restyles the
 * headers, sorts the chosen item's times and builds a new list adapter. Times are stored in
 * seconds; only their hour and minute are kept, placed on today's date and compared with the
 * current minute, and the list then scrolls to the nearest upcoming time.
 */
package ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TimingItem;

import app.ui.base.BaseFragment;
import app.ui.base.ItemListAdapter;
import app.util2.DimenUtils;
import app.util2.FontManager;
import app.util2.StringUtils;

public class DetailFragment extends BaseFragment {

    public LinearLayout headerLayout;
    public ListView timingList;

    /**
     * The list is stored as an array under "list", and initViews reads it back under the same key.
     */
    public static DetailFragment newInstance(List<TimingItem> timings) {
        Bundle args;
        DetailFragment fragment = new DetailFragment();

        args = new Bundle();
        args.putParcelableArray(
                "list",
                timings.toArray(new TimingItem[timings.size()])
        );

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View root;

        root = inflater.inflate(R.layout.metro_station_timing_group, null);
        headerLayout = (LinearLayout) root.findViewById(R.id.llHeader);
        timingList = (ListView) root.findViewById(R.id.lvMain);

        return root;
    }

    @Override
    public void initViews() {

        try {
            Bundle args;
            args = getArguments();

            Parcelable[] parcelables = args.getParcelableArray("list");
            // Copies into a typed array so the elements can be used as TimingItem. A missing array
            // or an element of the wrong type throws, and the catch shows a short toast.
            TimingItem[] items = Arrays.copyOf(parcelables, parcelables.length, TimingItem[].class);
            addStationHeaders(Arrays.asList(items));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "اطلاعاتی در دسترس نیست", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {

    }

    /**
     * Returns the sign of a.compareTo(b), so sorting with it puts the times in ascending order.
     */
    public static int compareTimesDescending(Long a, Long b) {
        return b.compareTo(a) * -1;
    }

    private void onStationSelected(View v) {

        // Resets every header to the unselected look before highlighting the clicked one.
        for (int i = 0; i < headerLayout.getChildCount(); i++) {
            headerLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.transparent));
            ((TextView) headerLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.gray));
        }

        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
        ((TextView) v).setTextColor(getResources().getColor(R.color.theme_color_2));

        TimingItem timing = (TimingItem) v.getTag();
        List<Long> listOfTiming = timing.timing;

        // Sorts the item's own list in place, so the new order stays on the TimingItem.
        Collections.sort(listOfTiming, (a, b) -> compareTimesDescending(a, b));
        showTimings(listOfTiming);
    }

    private void scrollToPosition(int position) {
        timingList.smoothScrollToPositionFromTop(position, 0);
    }

    public final void addStationHeaders(List<TimingItem> timings) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        params.setMargins(
                DimenUtils.dpToPx(getContext(), 4),
                DimenUtils.dpToPx(getContext(), 8),
                DimenUtils.dpToPx(getContext(), 4),
                DimenUtils.dpToPx(getContext(), 8)
        );

        TextView tmpTextView;
        for (TimingItem timing : timings) {
            tmpTextView = new TextView(getContext());
            tmpTextView.setText(timing.title);
            tmpTextView.setTag(timing);
            tmpTextView.setTextColor(getResources().getColor(R.color.gray));
            tmpTextView.setGravity(Gravity.CENTER);
            tmpTextView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            tmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            tmpTextView.setOnClickListener((v) -> {
                onStationSelected(v);
            });

            // Inserting at index 0 reverses the order: for items A, B, C the children become C, B,
            // A.
            headerLayout.addView(tmpTextView, 0, params);
        }

        // The last child is the first item, so the first TimingItem is selected on open. The click
        // runs onStationSelected, which fills the list.
        if (headerLayout.getChildCount() > 0) {
            headerLayout.getChildAt(headerLayout.getChildCount() - 1).performClick();
        }
    }

    public final void showTimings(List<Long> timings) {
        Calendar c, tmp;

        tmp = Calendar.getInstance();

        c = Calendar.getInstance();
        // Truncating to the minute makes a departure in the current minute count as upcoming, with
        // a difference of zero.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long currentTime;
        currentTime = c.getTimeInMillis();

        // c and tmp are shared with the adapter and reset for each row, while currentTime stays
        // fixed at the moment the adapter was built.
        timingList.setAdapter(new ItemListAdapter(timings) {
            // Set by the first row bound with a non-negative difference, so only that row gets the
            // approximate prefix. Later rows, including later rebinds of that same row, get the
            // remaining-time prefix.
            public boolean approximateShown = false;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(DetailFragment.this.getContext()).inflate(R.layout.metro_station_timing_row, parent, false);
                    FontManager.applyFontsToViews(DetailFragment.this.getContext(), (ViewGroup) convertView);
                }

                long raw;
                TextView tvTime, tvRemainingTime;

                raw = (long) getItems().get(position);
                tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                tvRemainingTime = (TextView) convertView.findViewById(R.id.tvRemainingTime);

                // Example: if it is now 14:05, a raw value whose local time is 14:20 gives a diff
                // of 900000 ms, shown through formatDuration(900). A value at 13:50 gives -900000
                // and the passed label.
                tmp.setTimeInMillis(raw * 1000);
                c.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
                c.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));

                NumberFormat formatter = new DecimalFormat("00");
                tvTime.setText(formatter.format(c.get(Calendar.HOUR_OF_DAY)) + ":" + formatter.format(c.get(Calendar.MINUTE)));

                long diff = c.getTimeInMillis() - currentTime;

                if (diff >= 0) {
                    if (!approximateShown) {
                        approximateShown = true;
                        tvRemainingTime.setText("حدود " + StringUtils.formatDuration(Math.abs(diff) / 1000));
                    } else {
                        tvRemainingTime.setText("زمان باقی\u200cمانده: " + StringUtils.formatDuration(Math.abs(diff) / 1000));
                    }

                    tvTime.setTextColor(getResources().getColor(R.color.deep_gray));
                    tvRemainingTime.setTextColor(getResources().getColor(R.color.deep_gray));
                } else {
                    tvRemainingTime.setText(StringUtils.formatDuration(Math.abs(diff) / 1000) + " گذشته");

                    tvTime.setTextColor(getResources().getColor(R.color.dark_gray));
                    tvRemainingTime.setTextColor(getResources().getColor(R.color.dark_gray));
                }

                return convertView;
            }
        });

        // Picks the index with the smallest non-negative difference. If every time has already
        // passed, the list stays at position 0.
        int scrollPosition = 0;
        // -1 means no upcoming time has been seen yet.
        long minimumPositiveDiff = -1;

        for (int i = 0; i < timings.size(); i++) {
            tmp.setTimeInMillis(timings.get(i) * 1000);
            c.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));

            long diff = c.getTimeInMillis() - currentTime;
            if (diff >= 0 && (minimumPositiveDiff == -1 || diff < minimumPositiveDiff)) {
                minimumPositiveDiff = diff;
                scrollPosition = i;
            }
        }

        int targetPosition = scrollPosition;
        // Posted so that the scroll runs after the list has laid out the new adapter.
        timingList.post(() -> scrollToPosition(targetPosition));
    }
}
