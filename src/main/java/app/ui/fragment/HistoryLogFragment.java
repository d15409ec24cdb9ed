/*
 * Shows the user's action history as a list. When online, pages are fetched from the API as the
 * list scrolls to its end; when offline, the last cached response is shown. The scroll listener
 * starts loadHistory on a worker thread, and ApiClient's callbacks go to onHistoryLoaded or
 * onHistoryError. Responses are parsed into adapter entries with a relative-time label and
 * appended. page, loading, cachePending and requestGeneration are shared state: a swipe refresh
 * resets them through resetList, and the scroll listener then starts the reload. The first
 * response after creation or a reset is also written to SharedPreferences, which the offline mode
 * reads.
 */
package app.ui.fragment;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.HistoryLogAdapter;
import api.ApiClient;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

public class HistoryLogFragment extends Fragment {

    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    public ProgressBar centerProgressBar;
    public ListView listView;
    /**
     * The page number sent with the next request. It starts at 1, moves forward only after a
     * non-empty page is appended, and goes back to 1 on refresh.
     */
    public int page = 1;
    /**
     * Incremented by resetList. Each request remembers the value it saw, and its answer is handled
     * only if the value has not changed since.
     */
    private volatile int requestGeneration = 0;
    public HistoryLogAdapter adapter;
    /**
     * Blocks the scroll listener from starting another request while one is in flight. It is
     * cleared only by appendItems and resetList.
     */
    public boolean loading = false;

    /**
     * When true, the next successful response is written to the cache, then it is cleared.
     */
    public boolean cachePending = true;

    /** True once the online scroll listener is installed; the offline branch leaves it false. */
    private boolean pagingEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_action_history, container, false);
        listView = rootView.findViewById(R.id.listView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        progressBar = rootView.findViewById(R.id.progressBar);
        centerProgressBar = rootView.findViewById(R.id.progressBarCenter);

        swipeRefresh.setOnRefreshListener(this::onRefresh);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright);

        adapter = new HistoryLogAdapter(getActivity());
        listView.setAdapter(adapter);

        // The network check runs once, when the view is created. Offline shows the cached page
        // with no paging; online installs the listener that fetches pages.
        if (false == AppUtils.isPingOnline(getActivity())) {
            // no network, load history from cache
            progressBar.setVisibility(View.INVISIBLE);
            centerProgressBar.setVisibility(View.INVISIBLE);

            try {
                // An empty cache gives new JSONObject(""), which throws, so the list simply stays
                // empty.
                JSONObject response = new JSONObject(this.readCachedHistory());
                ArrayList<HistoryLogAdapter.HistoryLogEntry> list = this.parseItems(response);
                adapter.addAll(list);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // online, paginated list view

            pagingEnabled = true;
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True when the last row is on screen. With an empty adapter both sides are
                    // -1, which is how the first page is requested and how a reload begins after
                    // resetList clears the list.
                    if (listView.getLastVisiblePosition() == adapter.getCount() - 1 &&
                            !loading) {

                        // Set before the thread starts, so further onScroll calls during the fetch
                        // do not start duplicate requests.
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);

                        // load the next page on a background thread
                        new Thread(new Runnable() {
                            public void run() {
                                triggerLoad();
                            }
                        }).start();
                    }
                }

                private void triggerLoad() {
                    loadHistory();
                }
            });
        }

        return rootView;
    }

    private void onRefresh() {

        // remove center progress bar
        centerProgressBar.setVisibility(View.INVISIBLE);

        // Without the scroll listener nothing would reload, so keep the cached page shown.
        if (!pagingEnabled) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // resetList sends no request itself. The scroll listener sees the empty list with loading
        // false and loads page 1.
        resetList();
    }

    private void onHistoryLoaded(JSONObject response) {

        // Only the first response after creation or a reset is cached. That is page 1, because
        // resetList sets page back to 1.
        if (this.cachePending) {
            saveCachedHistory(response.toString());
            this.cachePending = false;
        }

        ArrayList<HistoryLogAdapter.HistoryLogEntry> list = this.parseItems(response);
        int itemCount = list.size();

        // An empty page leaves loading true, so the listener stops asking for more pages until a
        // refresh; this is how paging ends at the last page.
        if (itemCount > 0) {
            appendItems(list);
        }

        progressBar.setVisibility(View.INVISIBLE);
        centerProgressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);

    }

    /**
     * Like an empty page, an error leaves loading true, so paging stays stopped until the user
     * refreshes.
     */
    private void onHistoryError(Exception error) {

        progressBar.setVisibility(View.INVISIBLE);
        centerProgressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);

        String message = error.getMessage() + "";
    }

    /**
     * Does nothing when the fragment is detached, because getActivity would then be null. apply
     * writes in the background.
     */
    public final void saveCachedHistory(String content) {

        if (!this.isAdded() || getActivity() == null) {
            return;
        }

        // cache response
        SharedPreferences pref = getActivity().getSharedPreferences("CACHE", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("HISTORY_LOG", content);
        editor.apply();
    }

    /**
     * Returns an empty string when the fragment is detached or nothing has been cached; the
     * caller's JSON parse then fails and nothing is shown.
     */
    public final String readCachedHistory() {

        if (!this.isAdded() || getActivity() == null) {
            return "";
        }

        // read cache response
        SharedPreferences pref = getActivity().getSharedPreferences("CACHE", 0);
        String cachedResponse = pref.getString("HISTORY_LOG", "");

        return cachedResponse;
    }

    /**
     * buildParams reads page at call time. Because loading blocks further calls until appendItems
     * increments page, each request asks for the page after the last one appended.
     */
    public final void loadHistory() {

        Map<String, String> data = this.buildParams();
        // An answer to a request sent before the list was reset is dropped.
        final int generation = requestGeneration;
        ApiClient.send(getActivity(), data, response -> {
            if (generation == requestGeneration) onHistoryLoaded(response);
        }, error -> {
            if (generation == requestGeneration) onHistoryError(error);
        });
    }

    /**
     * Expects {"res":{"data":[...]}}, where res matches the resName sent in buildParams. A missing
     * res or data gives an empty list. An item missing any field is skipped on its own, so the
     * result can be shorter than the array.
     */
    public final ArrayList<HistoryLogAdapter.HistoryLogEntry> parseItems(JSONObject response) {

        ArrayList<HistoryLogAdapter.HistoryLogEntry> list = new ArrayList<>();

        try {
            JSONObject resObj = response.getJSONObject("res");

            // checking "is end"
            JSONArray itemsArray = resObj.getJSONArray("data");
            if (itemsArray == null || itemsArray.length() == 0) {

                list = new ArrayList<>();

            } else {
                for (int i = 0; i < itemsArray.length(); i++) {
                    try {
                        JSONObject item = itemsArray.getJSONObject(i);
                        String actionType = item.getString("action");
                        // This is in seconds since the epoch, because formatTimeAgo compares it
                        // with the current time divided by 1000.
                        long creationDate = item.getLong("creationdatetime");
                        String dataTitle = item.getJSONObject("data").getString("title");
                        String score = item.getString("score");
                        String historyDesc = item.getString("historyDesc");
                        String url = item.getString("url");
                        HistoryLogAdapter.HistoryLogEntry logItem = createItem(actionType, creationDate, dataTitle, score, historyDesc, url);
                        list.add(logItem);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;

    }

    public final HistoryLogAdapter.HistoryLogEntry createItem(String actionType, long creationDate, String dataTitle, String score, String historyDesc, String url) {

        HistoryLogAdapter.HistoryLogEntry logItem;

        String desc;
        if ("AddBadge".equals(actionType)) {
            // badge entry
            desc = historyDesc;
            // Badge entries show the description as given and replace the server's score with the
            // fixed string "-13".
            score = "-13";
            logItem = new HistoryLogAdapter.HistoryLogEntry(url, desc, formatTimeAgo(creationDate), score);

        } else if ("UserRegistered".equals(actionType)) {
            // registration entry
            desc = historyDesc;
            logItem = new HistoryLogAdapter.HistoryLogEntry(url, desc, formatTimeAgo(creationDate), score);

        } else {
            // other actions: the data title is formatted into the description
            try {
                // For example, historyDesc "Added %s" with title "Park" gives "Added Park". A
                // description with no specifier comes back unchanged, because extra arguments are
                // ignored. A malformed one falls back to the raw text.
                desc = String.format(historyDesc, dataTitle);
            } catch (IllegalFormatException e) {
                desc = historyDesc;
            }
            logItem = new HistoryLogAdapter.HistoryLogEntry(url, desc, formatTimeAgo(creationDate), score);

        }

        return logItem;
    }

    /**
     * The generation is bumped first, so a request still in flight is ignored when it answers and
     * an old page cannot land in the cleared list.
     */
    public final void resetList() {
        requestGeneration++;
        this.page = 1;
        this.cachePending = true;
        this.loading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * page is advanced only here, after a non-empty page. Clearing loading re-arms the scroll
     * listener.
     */
    public final void appendItems(ArrayList<HistoryLogAdapter.HistoryLogEntry> list) {
        page++;
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
        loading = false;
    }

    public final Map<String, String> buildParams() {

        Map<String, String> params = new HashMap<>();
        // resName names the response key that parseItems reads as "res".
        params.put("module", "ZurichMobileV10");
        params.put("method", "historyLog");
        params.put("page", page + "");
        params.put("resName", "res");
        String uuid = AppUtils.getLoginToken(getActivity());
        params.put("uuid", uuid);

        return params;
    }

    /**
     * timestamp is in seconds. Example: a delta of 7,500 gives days 0 and hours 2, so the result
     * is "2 " plus hour_before. A delta of 45 days gives 45/30 = 1 month. A delta of 400 days
     * gives year 1 and the single-year string. A timestamp more than a day in the future gives
     * negative days, matches no branch and returns an empty string, as a detached fragment does.
     */
    public final String formatTimeAgo(Long timestamp) {

        if (!this.isAdded() ||
                getActivity() == null) {
            return "";
        }

        String ago = "";

        try {

            Resources appRes = getActivity().getResources();

            String strMinutesAgo = appRes.getString(R.string.minute_before);
            String strHourAgo = appRes.getString(R.string.hour_before);
            String strDaysAgo = appRes.getString(R.string.day_before);
            String strMonthAgo = appRes.getString(R.string.month_before);
            String strYearAgo = appRes.getString(R.string.year_before);
            String strDayAgo = appRes.getString(R.string.day_ago);
            String strYearAgoOne = appRes.getString(R.string.year_ago);


            long now = System.currentTimeMillis() / 1000L;
            long delta = now - timestamp;

            int days = (int) (delta / 86400);
            if (days == 0) {
                int hours = (int) (delta / 60 / 60);
                if (hours > 0) {
                    ago = String.valueOf(hours) + " " + strHourAgo;
                } else {
                    // Under one hour the minutes are rounded down, so 59 seconds shows as 0
                    // minutes.
                    int minutes = (int) (delta / 60);
                    ago = String.valueOf(minutes) + " " + strMinutesAgo;
                }
            } else if (days > 0) {
                // Months count as 30 days and years as 365, so 31 to 59 days shows 1 month and 365
                // days still shows 12 months.
                if (days > 30) {

                    if (days > 365) {
                        int year = (int) days / 365;
                        if (year == 1) {
                            ago = strYearAgoOne;
                        } else {
                            ago = String.valueOf(year) + " " + strYearAgo;
                        }
                    } else {
                        int month = (int) days / 30;
                        ago = String.valueOf(month) + " " + strMonthAgo;
                    }
                } else if (days == 1) {
                    // Exactly one day uses its own string instead of a count.
                    ago = strDayAgo;
                } else {
                    ago = String.valueOf(days) + " " + strDaysAgo;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ago;

    }

}
