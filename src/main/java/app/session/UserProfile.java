/*
 * Holds the player's profile as one process-wide instance mirrored into a private
 * SharedPreferences file. getInstance creates it lazily and fills it from those preferences on
 * first use. updateFromJson copies a server object into the fields, caching each badge's JSON in a
 * separate badge cache file, then save writes everything back and records the save time. Badges
 * are persisted only as a comma-separated id list and rebuilt from the badge cache when getBadges
 * is called.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

public class UserProfile {

    /**
     * Static and shared across callers; clearInstance nulls it so the next getInstance builds a
     * fresh object from saved preferences.
     */
    public static UserProfile instance;
    /**
     * -1 is the "no player" value that isLoggedIn tests, and also the default loadFromPrefs uses
     * when nothing was saved.
     */
    public int playerId = -1;
    public String name;
    public String email;
    public Gender gender;
    public String birthday;
    public int level;
    public int score;
    public int impact;
    public int validPoints;
    public boolean canLogout;
    public boolean hasWarning;
    public List<Badge> badges;
    public final Context context;

    public UserProfile(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept; later callers' contexts are ignored until
     * clearInstance runs.
     */
    public static UserProfile getInstance(Context context) {
        if (instance == null) {
            instance = create(context);
            instance.loadFromPrefs();
        }
        return instance;
    }

    public static UserProfile create(Context context) {
        return new UserProfile(context);
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public final void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setImpact(int impact) {
        this.impact = impact;
    }

    public void setValidPoints(int validPoints) {
        this.validPoints = validPoints;
    }

    /**
     * The timestamp written after the fields is what updateFromJson compares against to skip
     * repeated updates for an id of zero or less.
     */
    public void save() {
        saveToPrefs(
                playerId,
                name,
                email,
                gender,
                birthday,
                level,
                score,
                impact,
                validPoints,
                badges);
        SharedPreferences sharedPreferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("last_update_profile", System.currentTimeMillis()).apply();
    }

    public static class Badge {
        public String title;
        public String description;
        public String url;
        public int id;

        /**
         * The key is a badge id as text. Cached JSON is parsed with save false, so it is not
         * written back; malformed cached text is caught and leaves the result null. With no cache
         * entry a badge carrying only the id is returned, and a non-numeric key makes parseInt
         * throw to the caller.
         */
        public static Badge loadBadge(Context context, String key) {
            Badge result = null;
            SharedPreferences cache = context.getSharedPreferences("BADGECACHE", Context.MODE_PRIVATE);
            String value = cache.getString(key, "");
            if (value.length() > 0)
                try {
                    result = Badge.fromJson(context, new JSONObject(value), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            else {
                result = new Badge();
                result.setId(Integer.parseInt(key));
            }
            return result;
        }

        /**
         * Fields are set in order and the first missing key throws, leaving later fields unset and
         * skipping the cache write; the partly filled badge is still returned.
         */
        public static Badge fromJson(Context context, JSONObject data, boolean save) {
            Badge badge = new Badge();
            try {
                badge.setId(data.getInt("id"));
                badge.setTitle(data.getString("title"));
                badge.setDescription(data.getString("description"));
                badge.setUrl(data.getString("url"));
                if (save) {
                    SharedPreferences cache = context.getSharedPreferences("BADGECACHE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = cache.edit();
                    // Stored under the id as text, the same form serializeBadges writes and
                    // loadBadge looks up.
                    editor.putString(String.valueOf(badge.getId()), data.toString());
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return badge;
        }

        public String getDescription() {
            return this.description;
        }

        public int getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUrl() {
            return this.url;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public enum Gender {
        MALE,
        FEMALE
    }

    public final void saveToPrefs(int playerId,
                                  String name,
                                  String email,
                                  Gender gender,
                                  String birthday,
                                  int level,
                                  int score,
                                  int impact,
                                  int validPoints,
                                  List<Badge> badges) {
        // hasWarning and canLogout are written from the current fields, not from parameters, so
        // they must be set before this runs.
        SharedPreferences sharedPref = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("full_name", name);
        editor.putString("email", email);
        editor.putString("gender", gender.toString());
        editor.putString("birthday", birthday);
        editor.putInt("player_id", playerId);
        editor.putInt("user_lvl", level);
        editor.putInt("score", score);
        editor.putInt("impact", impact);
        editor.putInt("validPoint", validPoints);
        editor.putString("badges", serializeBadges(badges));
        editor.putBoolean("hasWarning", hasWarning);
        editor.putBoolean("canLogout", canLogout);
        editor.apply();
        // apply updates the in-memory preferences at once, so this reload reads back the values
        // just written; badges are not reloaded here.
        loadFromPrefs();
    }

    public void clearInstance() {
        instance = null;
    }

    /**
     * An empty list is treated like null, so a profile with no badges re-reads preferences on
     * every call.
     */
    public List<Badge> getBadges() {
        if (badges == null || badges.size() == 0) {
            SharedPreferences prefs = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            badges = parseBadges(prefs.getString("badges", ""));
        }
        return badges;
    }


    /**
     * Ids 3, 7 and 12 give "3,7,12"; a null or empty list gives "".
     */
    public final String serializeBadges(List<Badge> badges) {
        String result = "";

        if (badges != null && badges.size() > 0) {
            result = String.valueOf(badges.get(0).getId());

            for (int i = 1; i < badges.size(); i++) {
                result = result + "," + String.valueOf(badges.get(i).getId());
            }
        }
        return result;
    }

    /**
     * "3,7" yields two badges via loadBadge; any exception, such as a non-numeric item, discards
     * the whole result and returns an empty list.
     */
    public final ArrayList<Badge> parseBadges(String blob) {
        try {
            ArrayList<Badge> result = new ArrayList<>();
            if (blob != null && blob.length() != 0) {
                String[] items = blob.split(",");
                for (String item : items)
                    result.add(Badge.loadBadge(context, item));
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<>();
        }
    }

    public String getEmail() {
        return email;
    }

    public int getPlayerId() {
        return playerId;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public int getLevel() {
        return level;
    }

    public String getLevelName() {
        // The level indexes the user_level string array directly, so a level outside its length
        // throws.
        return context.getResources().getStringArray(R.array.user_level)[level];
    }

    public int getValidPoints() {
        return this.validPoints;
    }

    public boolean isLoggedIn() {
        return playerId != -1;
    }


    public final void loadFromPrefs() {
        SharedPreferences sharedPref = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        name = sharedPref.getString("full_name", "");
        email = sharedPref.getString("email", "");
        // The enum's toString gives "MALE" or "FEMALE", which round-trips through valueOf; other
        // stored text throws IllegalArgumentException.
        gender = Gender.valueOf(sharedPref.getString("gender", UserProfile.Gender.MALE.toString()).toUpperCase());
        birthday = sharedPref.getString("birthday", "");
        playerId = sharedPref.getInt("player_id", -1);
        level = sharedPref.getInt("user_lvl", 0);
        score = sharedPref.getInt("score", 0);
        impact = sharedPref.getInt("impact", 0);
        validPoints = sharedPref.getInt("validPoint", 0);
        hasWarning = sharedPref.getBoolean("hasWarning", false);
        canLogout = sharedPref.getBoolean("canLogout", false);
    }

    public boolean getCanLogout() {
        return canLogout;
    }

    public boolean getHasWarning() {
        return hasWarning;
    }

    public void setCanLogout(boolean canLogout) {
        this.canLogout = canLogout;
    }

    public void setBadges(List<Badge> badges) {
        this.badges = badges;
    }

    public void setHasWarning(boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

    /**
     * An object without "id" is ignored. For an id of zero or less the update is skipped when the
     * last save was under 120000 ms ago: a save 90 s earlier gives 90000 < 120000 and returns. A
     * positive id first triggers AppUtils.fetchFcmToken. A missing or mistyped key throws partway,
     * leaving the earlier setters applied in memory while save is never reached, so preferences
     * stay unchanged.
     */
    public void updateFromJson(JSONObject data) {
        try {
            if (!data.has("id"))
                return;
            else {
                if (data.getInt("id") <= 0) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
                    long lastUpdateTime = sharedPreferences.getLong("last_update_profile", 0L);
                    // skip the update if the profile was saved within the last two minutes
                    if (((System.currentTimeMillis() - lastUpdateTime) < 120000L)) {
                        return;
                    }
                } else {
                    AppUtils.fetchFcmToken(context);
                }
            }
            setPlayerId(data.getInt("id"));
            setName(data.getString("name"));
            setScore(data.getInt("score"));
            setLevel(data.getInt("user_level"));
            setImpact(data.getInt("impact"));
            setEmail(data.getString("email"));
            setHasWarning(data.getBoolean("hasWarning"));
            setCanLogout(data.getBoolean("canLogout"));
            setBirthday(data.getString("birthDate"));
            setValidPoints(data.getJSONObject("points").getInt("Validated"));
            // A fresh list replaces the old badges rather than merging, and each badge is also
            // cached with save true.
            ArrayList<UserProfile.Badge> badges = new ArrayList<>();
            JSONArray jsonBadges = data.getJSONArray("additional");
            if (jsonBadges != null) {
                for (int i = 0; i < jsonBadges.length(); i++)
                    badges.add(UserProfile.Badge.fromJson(context, jsonBadges.getJSONObject(i), true));
            }
            setBadges(badges);
            String gender = data.getString("gender");

            // Only the exact string "m" gives MALE; any other value, including "M", becomes
            // FEMALE.
            if ("m".equals(gender))
                setGender(UserProfile.Gender.MALE);
            else
                setGender(UserProfile.Gender.FEMALE);
            save();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
