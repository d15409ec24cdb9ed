/*
 * Polls the server for pending commands and runs them. fetchCommands sends the request, and a
 * successful reply's data array goes to processCommands, which builds each entry's CommandAction
 * by type and executes it. The highest id seen is then sent back through confirmCommand.
 * handleNotificationTap takes the other path: it rebuilds a command from a tapped notification's
 * intent extras and shows its dialog. All of these share the one Context held by the instance.
 */
package app.command;

import android.content.Context;
import android.os.Bundle;

import app.notification.NotificationStore;
import app.util.AppUtils;

import app.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

public class CacheStore {

    public static CacheStore instance;
    public final Context context;

    public CacheStore(Context context) {
        this.context = context;
    }

    /**
     * Lazy shared instance: after the first call the context argument is ignored and the first
     * context is kept.
     */
    public static CacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new CacheStore(context);
        }
        return instance;
    }

    public void fetchCommands() {
        Map<String, String> params = buildCommandParams();
        ApiClient.request(params, this::handleResponse, Throwable::printStackTrace);
    }


    public final Map<String, String> buildCommandParams() {
        Map<String, String> map = new HashMap<>();
        map.put("module", "ZurichMobileV10");
        map.put("method", "command");
        map.put("resName", "res");
        map.put("uuid", AppUtils.getLoginToken(context));
        return map;
    }

    private void handleResponse(JSONObject response) {
        try {
            // Expected reply shape is {"res": {"error": 0, "data": [...]}}; a missing key throws
            // JSONException, caught below.
            if (response.getJSONObject("res").getInt("error") == 0) {
                int maxId = processCommands(response.getJSONObject("res").getJSONArray("data"));
                // maxId stays -1 when the array is empty or no entry has all three keys, so
                // nothing is confirmed; an id of 0 is not confirmed either. Example: entries with
                // ids 3, 7, 5 confirm 7.
                if (maxId > 0) confirmCommand(maxId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final int processCommands(JSONArray dataList) {
        int maxId = -1;
        // Each entry is isolated: an entry missing "id", "command" or "data" is skipped without
        // touching maxId. The id is counted before the command name is parsed, so an entry with an
        // unknown name still raises maxId.
        for (int i = 0; i < dataList.length(); i++) {
            try {
                JSONObject command = dataList.getJSONObject(i);
                if (command.has("id") && command.has("command") && command.has("data")) {
                    int id = command.getInt("id");
                    if (id > maxId) maxId = id;
                    try {
                        CommandType commandType = CommandType.valueOf(command.getString("command"));
                        CommandAction action = createCommandFromJson(commandType, command.getJSONObject("data"));
                        if (action != null) action.execute();
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return maxId;
    }

    public void handleNotificationTap(BaseActivity baseActivity) {
        try {
            Bundle bundle = baseActivity.getIntent().getExtras();
            // With no extras, or no EXTRA_TYPE, this throws (valueOf(null) throws
            // NullPointerException) and the catch below skips the rest, including marking as read.
            CommandType commandType = CommandType.valueOf(bundle.getString("EXTRA_TYPE", null));

            // createCommand handles only badge; other types give null, so no dialog, but the
            // notification is still marked read.
            CommandAction action = createCommand(commandType, bundle.getString("EXTRA_DATA"));
            if(action != null) {
                action.showDialog(baseActivity);
                bundle.remove("EXTRA_TYPE");
                bundle.remove("EXTRA_DATA");
            }
            // Mark as read
            NotificationStore store = new NotificationStore(baseActivity);
            // getInt returns 0 when "notification_id" is absent.
            store.markReadByNotificationId(bundle.getInt("notification_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final CommandAction createCommand(CommandType commandType, String dbData) {
        switch (commandType) {
            case badge:
                return new BadgeCommand(context, dbData);
        }
        return null;
    }

    public final CommandAction createCommandFromJson(CommandType commandType, JSONObject jsonObject) {
        // Each enum constant maps to its subclass, and the entry's "data" object is passed on
        // unchanged.
        switch (commandType) {
            case point:
                return new PointCommand(context, jsonObject);
            case badge:
                return new BadgeCommand(context, jsonObject);
            case message:
                return new MessageCommand(context, jsonObject);
        }
        return null;
    }

    public final void confirmCommand(int id) {
        Map<String, String> params = buildConfirmParams(id);
        // The success callback is null, so the confirm reply is not read.
        ApiClient.request(params, null, Throwable::printStackTrace);
    }

    public final Map<String, String> buildConfirmParams(int id) {
        Map<String, String> map = new HashMap<>();
        map.put("module", "ZurichMobileV10");
        map.put("method", "confirmCommand");
        map.put("resName", "res");
        map.put("id", String.valueOf(id));
        map.put("uuid", AppUtils.getLoginToken(context));
        return map;
    }

    /**
     * Constant names must match the server's "command" strings exactly, since processCommands uses
     * valueOf.
     */
    public enum CommandType {
        point,
        badge,
        message
    }

}
