/*
 * Shows one of two lists of players from the fragment arguments and lets the user manage them.
 * When followings is true, rows show the time from each player's stored payload, can send a
 * location request, and can return a player with stored coordinates to the caller. An add button
 * opens a dialog that posts a numeric id. When followings is false, rows show stored send times.
 * Every row can be deleted after a confirmation dialog. Each server call goes through
 * DatabaseHelper's API service, shows and hides the host WhereIsActivity's loading state, and then
 * calls its loadCode.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import model.Player;
import app.ui.base.BaseFragment;
import app.util.InputDialog;
import app.util.WhereIsPrefs;
import app.util2.AvatarHelper;
import app.util2.FontManager;
import app.util2.StringUtils;

import date.CurrentDate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;

import database.DatabaseHelper;

public class WhereIsFragment extends BaseFragment {

    /**
     * Picks the list mode. True enables the add and find buttons, payload-based details and
     * unfollowPlayer on delete; false uses send times and removeFollower.
     */
    public boolean followings;
    /**
     * Filled from the "list" argument in onCreate. The adapter shares this same list object.
     */
    public ArrayList<Player> players;
    public ListView lvMain;
    public ImageButton ibAdd;

    public static void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public View createView(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.where_is_fragment, null);

        lvMain = (ListView) view.findViewById(R.id.lvMain);
        ibAdd = (ImageButton) view.findViewById(R.id.ibAdd);

        return view;
    }

    @Override
    public void initViews() {

        // Relies on onCreate having already set players and followings from the arguments. It also
        // assumes the host activity is a WhereIsActivity, or the cast throws.
        PlayerListAdapter adapter = new PlayerListAdapter((WhereIsActivity) getActivity(), players, followings);
        lvMain.setAdapter(adapter);

        // The add button is only offered in following mode below three entries. For example, 2
        // players leaves it visible, while 3 hides it.
        if (followings && players.size() < 3)
            ibAdd.setVisibility(View.VISIBLE);
        else
            ibAdd.setVisibility(View.GONE);
    }

    @Override
    public void initData() {

        lvMain.setOnItemClickListener(WhereIsFragment::onItemClick);

        ibAdd.setOnClickListener(view -> {

            showAddDialog(view);
        });
    }

    @Override
    public void initListeners() {

        // mutate() gives this button its own background state, so the theme tint does not leak
        // into other views sharing the same drawable.
        ibAdd.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    private void showAddDialog(View view) {

        // Opens a text-input dialog with a cancel button and a confirm button. Only the confirm
        // button validates input and talks to the server.
        new InputDialog(getActivity(), "\u062f\u0646\u0628\u0627\u0644\u200c\u0634\u0648\u0646\u062f\u0647 \u062c\u062f\u06cc\u062f", "\u0634\u0646\u0627\u0633\u0647 \u0645\u0648\u0642\u062a \u06a9\u0627\u0631\u0628\u0631 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.", "\u0634\u0646\u0627\u0633\u0647 \u0645\u0648\u0642\u062a", null,
                new InputDialog.DialogButton("\u0628\u06cc\u062e\u06cc\u0627\u0644", new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {

                        getDialog().dismiss();
                    }
                }),
                new InputDialog.DialogButton("\u062a\u0627\u06cc\u06cc\u062f", new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {

                        // Empty input does nothing, and the dialog stays open.
                        if (StringUtils.isNotEmpty(getText())) {


                            // The activity is captured here so the network callbacks below can
                            // reach it after the dialog is gone.
                            WhereIsActivity activity = (WhereIsActivity) WhereIsFragment.this.getActivity();

                            // Stays 0 when parsing fails, so any non-numeric text falls into the
                            // rejection branch below.
                            int playerId = 0;

                            try {

                                // The input's digits are normalized before parsing. Input such as
                                // "12a" throws and is only logged.
                                playerId = Integer.parseInt(StringUtils.normalizeDigits(getText()));

                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            // Zero and negative ids are rejected. For example, "-5" parses to -5
                            // and shows the error toast while the dialog stays open.
                            if (playerId > 0) {

                                // Loading is shown and the dialog closed only once the id is
                                // valid, so an invalid entry can be corrected in place.
                                activity.showLoading();

                                getDialog().dismiss();

                                // The request runs asynchronously. The city id, device id and city
                                // name from the activity identify the caller; playerId is the
                                // target.
                                DatabaseHelper.getApiService().addPlayer(activity.cityId, activity.deviceId, activity.cityName, playerId).enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {

                                        // Whatever the status, loading is hidden and loadCode(1)
                                        // is called before the result message is chosen.
                                        activity.hideLoading();

                                        activity.loadCode(1);

                                        // A successful response, a 404 and any other outcome each
                                        // get a distinct toast.
                                        if (DatabaseHelper.isSuccessful(response)) {

                                            Toast.makeText(activity, "\u0628\u0639\u062f \u0627\u0632 \u062a\u0627\u06cc\u06cc\u062f \u06a9\u0627\u0631\u0628\u0631\u060c \u0646\u062a\u06cc\u062c\u0647 \u0628\u0647 \u0634\u0645\u0627 \u0627\u0637\u0644\u0627\u0639 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f", Toast.LENGTH_SHORT).show();

                                        } else if (response != null && response.code() == 404)
                                            Toast.makeText(activity, "\u06a9\u0627\u0631\u0628\u0631 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f", Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(activity, "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {

                                        // A transport failure gets the same cleanup as a response,
                                        // plus its own message.
                                        activity.hideLoading();

                                        activity.loadCode(1);

                                        Toast.makeText(activity, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u0633\u0627\u0644 \u062f\u0631\u062e\u0648\u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            } else
                                Toast.makeText(activity, "\u0634\u0646\u0627\u0634\u0647 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a\u060c \u0634\u0646\u0627\u0633\u0647 \u0639\u062f\u062f\u06cc \u0634\u0634 \u0631\u0642\u0645\u06cc \u0627\u0633\u062a.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires an arguments bundle holding a parcelable ArrayList under "list". A missing
        // "followings" flag reads as false.
        super.onCreate(savedInstanceState);

        players = getArguments().getParcelableArrayList("list");
        followings = getArguments().getBoolean("followings");
    }

    /**
     * Binds each Player to a row and owns that row's button actions. It reads its own copies of
     * the list and mode passed in by initViews.
     */
    public class PlayerListAdapter extends BaseAdapter {

        public WhereIsActivity activity;
        /**
         * Read once when the adapter is built. It is shown for rows whose player has the always
         * flag in follower mode.
         */
        public long lastSeen;
        public ArrayList<Player> players;
        public boolean followings;

        public PlayerListAdapter(WhereIsActivity activity, ArrayList<Player> players, boolean followings) {
            this.activity = activity;
            this.players = players;
            this.followings = followings;
            this.lastSeen = WhereIsPrefs.getInstance(activity).getSendAllTime();
        }

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public Object getItem(int i) {
            return players.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are player ids, not positions.
            return players.get(i).player_id;
        }

        /**
         * Hands the player's name and id back to whoever started the activity, with RESULT_OK, and
         * closes the activity.
         */
        private void selectPlayer(int position, View view) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("title", players.get(position).name);
            returnIntent.putExtra("playerId", players.get(position).player_id);

            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }

        private void requestLocation(int position, View view) {

            // The button's tag acts as a one-shot flag that getView resets to true on every bind.
            // A tag that is not a Boolean would make this cast or unboxing fail.
            if ((Boolean) view.getTag()) {

                // Cleared before the request is sent, so repeated taps on the same bound row send
                // only one request.
                view.setTag(false);

                Toast.makeText(getActivity(), "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0645\u0634\u0627\u0647\u062f\u0647 \u0645\u0648\u0642\u0639\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f", Toast.LENGTH_SHORT).show();

                // The icon swaps to a gray timer to show the request is pending.
                ImageButton ibSt = ((ImageButton) view);
                ibSt.setImageDrawable(getResources().getDrawable(R.drawable.ic_timelapse_white_24dp));
                ibSt.setColorFilter(getResources().getColor(R.color.gray));

                // The result is not inspected. A failure is only logged.
                DatabaseHelper.getApiService().requestLocation(activity.cityId, activity.deviceId, activity.cityName, players.get(position).player_id).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {

                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {

                        t.printStackTrace();
                    }
                });
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // Fonts, tints and find-button visibility are set only when a row is first inflated. A
            // recycled row keeps them, which works because followings is fixed for the adapter's
            // life.
            if (view == null) {

                view = LayoutInflater.from(activity).inflate(R.layout.where_is_fragment_row, null);
                ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                ((TextView) view.findViewById(R.id.tvDetail)).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

                ((ImageButton) view.findViewById(R.id.ibDelete)).setColorFilter(getResources().getColor(R.color.deny_button), PorterDuff.Mode.SRC_ATOP);
                ((ImageButton) view.findViewById(R.id.ibFind)).setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
                ((ImageButton) view.findViewById(R.id.ibLocation)).setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

                if (!followings)
                    ((ImageButton) view.findViewById(R.id.ibFind)).setVisibility(View.GONE);
            }

            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
            ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);

            ImageButton ibDelete = (ImageButton) view.findViewById(R.id.ibDelete);
            ImageButton ibFind = (ImageButton) view.findViewById(R.id.ibFind);
            ImageButton ibLocation = (ImageButton) view.findViewById(R.id.ibLocation);


            ibFind.setTag(true); // allows one location request until tapped

            tvTitle.setText(players.get(position).name);

            // Following mode reads each player's stored JSON payload, which must carry "time",
            // "lng" and "lat".
            if (followings) {

                try {

                    JSONObject data = WhereIsPrefs.getInstance(activity).loadPayload(players.get(position).player_id);

                    if (data != null) {

                        long time = data.getLong("time");

                        // A time of 0 or less hides the detail line instead of showing an empty
                        // date.
                        if (time > 0) {

                            tvDetail.setVisibility(View.VISIBLE);
                            tvDetail.setText(getString(R.string.last_location) + " " + new CurrentDate(time).toDisplayString());
                        } else
                            tvDetail.setVisibility(View.GONE);

                        double lng = data.getDouble("lng");
                        double lat = data.getDouble("lat");

                        // The pick button needs both coordinates above zero. For example, lat 36.3
                        // with lng 0 hides it, and so would any negative coordinate.
                        if (lng > 0 && lat > 0)
                            ibLocation.setVisibility(View.VISIBLE);
                        else
                            ibLocation.setVisibility(View.GONE);

                    } else {

                        // With no stored payload, the row shows only the name and avatar.
                        tvDetail.setVisibility(View.GONE);
                        ibLocation.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {

                    // A payload missing any of the three keys is treated like a missing payload.
                    tvDetail.setVisibility(View.GONE);
                    ibLocation.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            } else {

                // Players with the always flag share the adapter-wide send time. Others use their
                // own stored send time, and 0 or less hides the line.
                if (players.get(position).always) {

                    tvDetail.setVisibility(View.VISIBLE);
                    tvDetail.setText(getString(R.string.last_location) + " " + new CurrentDate(lastSeen).toDisplayString());
                } else {

                    long lastSeen = WhereIsPrefs.getInstance(activity).getSendTime(players.get(position).player_id);

                    if (lastSeen > 0) {

                        tvDetail.setVisibility(View.VISIBLE);
                        tvDetail.setText(getString(R.string.last_location) + " " + new CurrentDate(lastSeen).toDisplayString());
                    } else
                        tvDetail.setVisibility(View.GONE);
                }
            }

            AvatarHelper.refreshAvatar(getActivity(), ivAvatar, players.get(position).player_id, R.drawable.ic_avatar);

            // Index 2 of the compound drawables is the right-hand one set just above. mutate()
            // keeps the tint off other uses of that icon. The else branch clears the icon from a
            // recycled row.
            if (players.get(position).always) {

                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_done_white_24dp), null);
                tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.info), PorterDuff.Mode.SRC_ATOP);
            } else
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            // Listeners are reassigned on every bind so the captured position matches the row's
            // current item after recycling.
            ibFind.setOnClickListener(v -> {
                requestLocation(position, v);
            });

            ibLocation.setOnClickListener(v ->
            {
                selectPlayer(position, v);
            });

            // A fresh delete listener per bind carries the current position into the confirmation
            // flow.
            ibDelete.setOnClickListener(new DeleteClickListener(this, position));

            // The row's own tag holds its Player, separate from the Boolean tag on the find
            // button.
            view.setTag(players.get(position));

            return view;
        }

        /**
         * Carries one row's adapter and position through the delete flow: click, confirmation
         * dialog, request, then callback cleanup.
         */
        private class DeleteClickListener implements View.OnClickListener {


            private PlayerListAdapter adapter;
            private int position;

            public DeleteClickListener(PlayerListAdapter adapter, int position) {

                this.adapter = adapter;
                this.position = position;
            }

            /**
             * Shows loading, then chooses the endpoint by list mode. Both endpoints take the same
             * caller identity and the row's player id.
             */
            public void sendDeleteRequest() {

                adapter.activity.showLoading();

                if (adapter.followings)
                    DatabaseHelper.getApiService().unfollowPlayer(adapter.activity.cityId, adapter.activity.deviceId, adapter.activity.cityName, adapter.players.get(position).player_id).enqueue(new UnfollowCallback(this));
                else
                    DatabaseHelper.getApiService().removeFollower(adapter.activity.cityId, adapter.activity.deviceId, adapter.activity.cityName, adapter.players.get(position).player_id).enqueue(new RemoveFollowerCallback(this));
            }

            /**
             * Shared by both callbacks, so loading is always cleared. The loadCode argument
             * follows the mode; for example, follower mode passes 0.
             */
            public void onRequestDone() {

                adapter.activity.hideLoading();

                adapter.activity.loadCode(adapter.followings ? 1 : 0);
            }

            @Override
            public void onClick(View view) {

                // The dialog title joins a fixed prefix with the player's name. The cancel button
                // only dismisses it.
                new InputDialog(getActivity(), "\u062d\u0630\u0641 " + adapter.players.get(position).name, getResources().getString(R.string.areYouSure),
                        null, null,
                        new InputDialog.DialogButton("\u0627\u0646\u0635\u0631\u0627\u0641", new InputDialog.DialogActionTask() {
                            @Override
                            public void run() {

                                getDialog().dismiss();
                            }
                        }),
                        new InputDialog.DialogButton("\u062a\u0627\u06cc\u06cc\u062f", new ConfirmDeleteAction(this)), null);
            }

            /**
             * Calls onRequestDone on any response, whatever its status, and on failure after
             * logging.
             */
            private class UnfollowCallback implements Callback<Void> {

                private DeleteClickListener listener;

                public UnfollowCallback(DeleteClickListener listener) {
                    this.listener = listener;
                }

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                    listener.onRequestDone();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                    t.printStackTrace();

                    listener.onRequestDone();
                }
            }

            /**
             * Mirrors UnfollowCallback for follower removal.
             */
            private class RemoveFollowerCallback implements Callback<Void> {

                private DeleteClickListener listener;

                public RemoveFollowerCallback(DeleteClickListener listener) {
                    this.listener = listener;
                }

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                    listener.onRequestDone();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                    t.printStackTrace();
                    listener.onRequestDone();
                }
            }

            /**
             * Sends the request before dismissing the dialog. The response arrives asynchronously,
             * so dismissal does not wait for it.
             */
            private class ConfirmDeleteAction extends InputDialog.DialogActionTask {
                private DeleteClickListener listener;

                public ConfirmDeleteAction(DeleteClickListener listener) {
                    super();

                    this.listener = listener;
                }

                @Override
                public void run() {
                    listener.sendDeleteRequest();
                    getDialog().dismiss();
                }
            }
        }
    }
}
