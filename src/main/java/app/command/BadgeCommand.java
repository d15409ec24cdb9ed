/*
 * A badge command has two sources: server JSON, where the badge sits under "additional" and the
 * action name under "action", or stored text when its notification is tapped. For the add action,
 * execute posts a notification whose intent reopens the main activity with the command type and
 * the badge id as extras. CacheStore.handleNotificationTap reads those extras and rebuilds the
 * command through the String constructor. It then calls showDialog to open the badge detail
 * fragment.
 */
package app.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ui.base.BaseActivity;

import app.notification.Notification2;
import app.notification.NotificationBuilder;
import app.session.UserProfile;
import app.util.NotificationHelper;

import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity2;

import ui.BadgeDetailFragment;

public class BadgeCommand extends CommandAction {

    public UserProfile.Badge payload;
    public BadgeAction action;

    public BadgeCommand(Context context, JSONObject jsonObject) {
        super(context);
        try {
            payload = UserProfile.Badge.fromJson(context, jsonObject.getJSONObject("additional"), true);
            // valueOf is case-sensitive and throws IllegalArgumentException on an unknown name;
            // that is caught below and action stays null.
            action = BadgeAction.valueOf(jsonObject.getString("action"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * dbData is the id string that sendIntent puts in EXTRA_DATA; only payload is set here, which
     * is all that showDialog reads.
     */
    public BadgeCommand(Context context, String dbData) {
        super(context);
        try {
            payload = UserProfile.Badge.loadBadge(context, dbData);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void execute() {
        switch (action){
            case add:
                // The notification is built and posted on a new thread, so execute returns at
                // once.
                new Thread(()-> {
                    sendIntent();
                }).start();
                break;
        }
    }

    @Override
    public void showDialog(BaseActivity activity) {
        BadgeDetailFragment fragment = new BadgeDetailFragment();
        // Title, description and url go to the fragment as string arguments; "badgeProfile" is its
        // tag in the activity's fragment manager.
        Bundle b = new Bundle();
        b.putString("title", payload.getTitle());
        b.putString("description", payload.getDescription());
        b.putString("url", payload.getUrl());
        fragment.setArguments(b);
        fragment.show(activity.getSupportFragmentManager(), "badgeProfile");
    }

    private void sendIntent(){
        Intent intent = new Intent(context, MainActivity2.class);
        intent.setAction("ACTION_COMMAND");
        // The enum name "badge" is stored, so CommandType.valueOf in handleNotificationTap maps it
        // back to createCommand's badge case.
        intent.putExtra("EXTRA_TYPE", CacheStore.CommandType.badge.toString());
        intent.putExtra("EXTRA_DATA", String.valueOf(payload.getId()));
        Notification2 notification2 = new NotificationBuilder(payload.getTitle(), payload.getDescription())
                .setIntent(intent)
                .setLargeIcon(null, payload.getUrl())
                .build();
        NotificationHelper.notifyIfEnabled(context, notification2);
    }

    public enum BadgeAction {
        add
    }
}
