/*
 * Shows one leaderboard, chosen by the type argument, in a paged ListView with a banner for the
 * current user's own rank. When online, a scroll listener requests the next page whenever the last
 * row is visible and no load is pending. Replies pass through parseLeaders and appendLeaders,
 * which advance page and clear loading. The first reply after creation or a refresh is stored raw
 * in SharedPreferences per type, and when offline that cached JSON is shown instead with paging
 * off. A swipe refresh empties the list and bumps requestGeneration so that late replies to older
 * requests are dropped.
 */
package app.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiClient;
import app.session.UserProfile;
import app.ui.adapter.LeaderBoardAdapter;
import app.util.ActivityLauncher;
import app.util.AppUtils;
import app.util.ProfileUtils;
import app.util2.AvatarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

public class LeaderBoardFragment extends Fragment
{
    /**
     * Backs listView; getCount() - 1 is the index the scroll listener compares with the last
     * visible row.
     */
    public LeaderBoardAdapter adapter;

    public FrameLayout colorFrameLayout;

    public FrameLayout myPositionFrameLayout;

    public ImageView profileImageView;

    public ListView listView;

    public ProgressBar progressBar;

    public ProgressBar progressBarCenter;

    public SwipeRefreshLayout swipeRefreshLayout;

    public TextView myIndexTextView;

    public TextView myNameTextView;

    public TextView myNumberTextView;

    /**
     * True until the first reply after creation or resetState has been cached; only that reply is
     * written to the offline cache.
     */
    public boolean firstLoad = true;

    /**
     * Loaded in onCreate, which runs before onCreateView, so it is already set when the banner
     * text views receive it.
     */
    public Typeface typeface;

    /**
     * Prevents overlapping page requests: set true when a request starts and cleared only by
     * appendLeaders, so an empty page or an error leaves it true and stops further paging until
     * resetState.
     */
    public boolean loading = false;

    /**
     * Next page to request, starting at 1; it advances by one only when a reply yields at least
     * one entry. Example: page 1 returns 20 rows, so page becomes 2 and the next scroll request
     * asks for page 2.
     */
    public int page = 1;
    /**
     * Board type read from the arguments; it is sent with every request and picks the cache key,
     * e.g. type 2 uses LEADER_BOARD_2.
     */
    public int type;

    /**
     * Bumped by resetState; each request captures the value at send time and its callbacks run
     * only if it is unchanged, so a reply to a request started before a refresh cannot append
     * stale rows.
     */
    private volatile int requestGeneration = 0;

    /** True once the online scroll listener is installed; the offline branch leaves it false. */
    private boolean pagingEnabled = false;

    /**
     * Caches the raw JSON before parsing, so even a page with no entries is stored, then appends
     * any parsed rows and hides every progress indicator.
     */
    private void onDataLoaded(JSONObject response)
    {
        if (firstLoad)
        {
            cacheBoard(response.toString());
            firstLoad = false;
        }
        ArrayList<LeaderBoardAdapter.LeaderBoardItem> leaders = parseLeaders(response);

        if (leaders.size() > 0) appendLeaders(leaders);

        progressBar.setVisibility(View.INVISIBLE);
        progressBarCenter.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Hides every indicator but leaves loading true, so scrolling will not retry the failed page
     * until a refresh.
     */
    private void onDataError(Exception e)
    {
        progressBar.setVisibility(View.INVISIBLE);

        progressBarCenter.setVisibility(View.INVISIBLE);

        swipeRefreshLayout.setRefreshing(false);

        e.printStackTrace();
    }

    /**
     * When pages can load, clears the list and restarts at page 1 with loading false. No request is
     * sent from here.
     */
    private void onRefresh()
    {
        progressBarCenter.setVisibility(View.INVISIBLE);
        // Without the scroll listener nothing would reload, so keep the cached page shown.
        if (!pagingEnabled)
        {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        resetState();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        LeaderBoardAdapter.LeaderBoardItem item = (LeaderBoardAdapter.LeaderBoardItem) adapter.getItem(position);

        // Opens the profile of the tapped row's player by its playerId.
        ProfileUtils.loadProfile(getActivity(), item.playerId);
    }

    private void onMyPositionClick(View view)
    {
        ActivityLauncher.startProfile(getActivity());
    }

    /**
     * Builds the POST form for one page: page and type as decimal strings and the stored login
     * token as uuid, so each call reads page at the moment it is built.
     */
    public final Map<String, String> buildRequestParams()
    {
        Map<String, String> params = new HashMap<>();

        params.put("module", "LeaderBoard");
        params.put("method", "leaderBoard");
        params.put("page", page + "");
        params.put("type", type + "");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getLoginToken(getActivity()));

        return params;
    }

    public final void requestLeaderBoard()
    {
        // Captured before posting so the callbacks can tell whether resetState ran while this
        // request was in flight.
        final int generation = requestGeneration;
        ApiClient.post(getActivity(), buildRequestParams(),
                response -> { if (generation == requestGeneration) this.onDataLoaded(response); },
                error -> { if (generation == requestGeneration) this.onDataError(error); });
    }

    public final View createLeaderBoardView(LayoutInflater inflater)
    {
        // Inflated without a parent; this root is what onCreateView returns.
        View view = inflater.inflate(R.layout.fragment_leaderboard, null);

        listView = view.findViewById(R.id.leaderBoardListView);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        progressBar = view.findViewById(R.id.progressBar);

        progressBarCenter = view.findViewById(R.id.progressBarCenter);

        myPositionFrameLayout = view.findViewById(R.id.myPositionFrameLayout);

        colorFrameLayout = view.findViewById(R.id.colorFrameLayout);

        profileImageView = view.findViewById(R.id.profileImageView);

        ImageView backgroundImageView = view.findViewById(R.id.backgroundImageView);

        myIndexTextView = view.findViewById(R.id.myIndexTextView);

        myNameTextView = view.findViewById(R.id.myNameTextView);

        myNumberTextView = view.findViewById(R.id.myNumberTextView);

        backgroundImageView.setColorFilter(getResources().getColor(R.color.highlight_background), PorterDuff.Mode.SRC_ATOP);

        myIndexTextView.setTypeface(typeface);

        myNameTextView.setTypeface(typeface);

        myNumberTextView.setTypeface(typeface);

        // Pull-to-refresh only resets state; the next page-1 request comes from the scroll
        // listener once the emptied list is laid out again.
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light, android.R.color.holo_blue_bright);

        adapter = new LeaderBoardAdapter(getActivity());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view1, position, id) ->
                onItemClick(parent, view1, position, id));

        // Offline: show whatever was cached for this type and install no scroll listener, so
        // pagingEnabled stays false.
        if (!AppUtils.isNetworkConnected(getActivity()))
        {
            progressBar.setVisibility(View.INVISIBLE);
            progressBarCenter.setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setRefreshing(false);

            try
            {
                // With no cache entry or a detached fragment the JSON parse fails and the catch
                // leaves the list empty.
                JSONObject jsonObject = new JSONObject(readCachedBoard());
                // parseLeaders runs with page still 1, so the own-rank banner is filled from the
                // cached data too.
                adapter.addAll(parseLeaders(jsonObject));
                adapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Online: paging is driven entirely by this listener.
            pagingEnabled = true;
            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Fires when the last row is on screen. With an empty adapter both sides are
                    // -1, so the callback AbsListView makes when the listener is set or the list
                    // lays out starts the page-1 request.
                    if (listView.getLastVisiblePosition() == adapter.getCount() - 1 && !loading)
                    {
                        // Set before the thread starts so repeated onScroll calls during the same
                        // scroll do not send duplicate requests.
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);

                        new Thread(() -> this.loadMore()).start();
                    }
                }

                private void loadMore()
                {
                    requestLeaderBoard();
                }
            });
        }
        return view;
    }

    /**
     * Returns an empty list when isAdded() is false or getActivity() is null. Entries come from res.data.Data, and
     * a JSONException partway through returns the entries parsed so far.
     */
    public final ArrayList<LeaderBoardAdapter.LeaderBoardItem> parseLeaders(JSONObject response)
    {
        ArrayList<LeaderBoardAdapter.LeaderBoardItem> leaders = new ArrayList<>();

        if (!isAdded() || getActivity() == null) return leaders;

        try
        {
            JSONObject dataObject = response.getJSONObject("res").getJSONObject("data");
            JSONArray leaderBoardList = dataObject.getJSONArray("Data");

            // Only a stored token lets the own-rank banner show; without one it is hidden.
            if (ProfileUtils.hasStoredToken(getActivity()))
            {
                // The banner is filled only from page 1, whose data carries current_position;
                // later pages leave it as it is.
                if (page == 1) myPositionFrameLayout.setVisibility(View.VISIBLE);

                myPositionFrameLayout.setOnClickListener(v -> onMyPositionClick(v));

                UserProfile userProfile = UserProfile.getInstance(getActivity());

                if (page == 1)
                {
                    int currentScore;
                    int currentPosition = dataObject.getInt("current_position");

                    // A position of -1 hides the banner; any other value fills it with the avatar,
                    // name, rank and current_score.
                    if (currentPosition != -1)
                    {
                        currentScore = dataObject.getInt("current_score");

                        AvatarHelper.refreshAvatar(getActivity(), profileImageView, userProfile.getPlayerId(), R.drawable.ic_avatar);

                        myIndexTextView.setText("" + currentPosition);

                        myNameTextView.setText(userProfile.getName());

                        myNumberTextView.setText("" + currentScore);

                        // Ranks 1, 2 and 3 get gold, silver and bronze strips; any other rank,
                        // e.g. 7, uses the theme colour.
                        switch (currentPosition)
                        {
                            case 1:
                                colorFrameLayout.setBackgroundResource(R.color.gold_color);
                                break;
                            case 2:
                                colorFrameLayout.setBackgroundResource(R.color.silver_color);
                                break;
                            case 3:
                                colorFrameLayout.setBackgroundResource(R.color.bronze_color);
                                break;
                            default:
                                colorFrameLayout.setBackgroundResource(R.color.theme_color);
                                break;
                        }
                    }
                    else myPositionFrameLayout.setVisibility(View.GONE);
                }
            }
            else myPositionFrameLayout.setVisibility(View.GONE);

            // An empty Data array returns no rows, after the banner has already been updated.
            if (leaderBoardList == null || leaderBoardList.length() == 0) return new ArrayList<>();

            for (int i = 0; i < leaderBoardList.length(); i++)
            {
                JSONObject leaderJsonObject = leaderBoardList.getJSONObject(i);

                // Each entry needs id as an int plus value, name, rowid, Details and pic; a
                // missing key ends the loop through the catch.
                LeaderBoardAdapter.LeaderBoardItem leaderBoardItem = new LeaderBoardAdapter.LeaderBoardItem(leaderJsonObject.getInt("id"), leaderJsonObject.getString("value"), leaderJsonObject.getString("name"), leaderJsonObject.getString("rowid"), leaderJsonObject.getString("Details"), leaderJsonObject.getString("pic"));

                leaders.add(leaderBoardItem);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return leaders;
    }

    /**
     * Reads the raw JSON that cacheBoard stored for this type in the private CACHE preferences, or
     * an empty string when nothing is stored or the fragment is detached.
     */
    public final String readCachedBoard()
    {
        if (!isAdded() || getActivity() == null) return "";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);

        return sharedPreferences.getString("LEADER_BOARD_" + type, "");
    }

    /**
     * Bumps requestGeneration first so replies to earlier requests are ignored, then restarts at
     * page 1 with an empty list and shows the bottom progress bar until the next reply.
     */
    public final void resetState()
    {
        requestGeneration++;
        page = 1;
        firstLoad = true;
        loading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the whole reply string under LEADER_BOARD_<type>; apply() updates the in-memory
     * preferences at once and writes to disk asynchronously.
     */
    public final void cacheBoard(String leaders)
    {
        if (!isAdded() || getActivity() == null) return;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("LEADER_BOARD_" + type, leaders);
        editor.apply();
    }

    /**
     * page advances only here, so it counts pages that actually returned rows; clearing loading
     * re-enables the scroll trigger.
     */
    public final void appendLeaders(ArrayList<LeaderBoardAdapter.LeaderBoardItem> nextLeaders)
    {
        page++;
        adapter.addAll(nextLeaders);
        adapter.notifyDataSetChanged();
        loading = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires an arguments bundle; a missing type key reads as 0.
        type = getArguments().getInt("type");

        // The font path string names an asset; PageTypeFragment uses the same resource for its web
        // page.
        this.typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return createLeaderBoardView(inflater);
    }
}
