// Stand-in for the API server's accounts (the server can't be had): players and their sessions,
// login, profile, avatars, leader boards, the history of actions, server commands, push tokens
// and where-is (following another player's location). Players, badges and past actions come from
// stubs/server/data/users.json; sessions and what the app sends are kept in memory.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import server.ApiServer.Reply;
import server.ApiServer.Request;

import static server.Api.error;
import static server.Api.obj;
import static server.Api.ok;

final class Accounts {

    static final class Player {
        int id, level;
        /** The score of the player's contributions before the history kept here. */
        int earlier;
        String name, email, password, gender, birthDate;
        final List<Integer> badges = new ArrayList<>();
        byte[] avatar;
        String pushToken;
    }

    /** One scored action of a player, newest last. */
    static final class Action {
        final int player, score;
        final long time;
        final String action, title, description;

        Action(int player, String action, String title, int score, long time, String description) {
            this.player = player;
            this.action = action;
            this.title = title;
            this.score = score;
            this.time = time;
            this.description = description;
        }
    }

    private final ApiServer s;
    private final JsonObject users;
    final Map<Integer, Player> players = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<Action> actions = new ArrayList<>();
    private final Map<String, Integer> confirmedCommand = new HashMap<>();
    private final Map<Integer, Integer> codes = new HashMap<>();
    private final Map<Integer, Long> codeExpiry = new HashMap<>();
    /** follower -> (followed player -> always); a request not yet answered is absent. */
    private final Map<Integer, Map<Integer, Boolean>> follows = new HashMap<>();
    private final Map<Integer, List<Integer>> pendingFollows = new HashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    private final Random random = new Random();

    Accounts(ApiServer s) {
        this.s = s;
        users = s.store.data("users");
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : users.getAsJsonArray("players")) {
            JsonObject o = e.getAsJsonObject();
            Player p = new Player();
            p.id = o.get("id").getAsInt();
            p.name = o.get("name").getAsString();
            p.email = Store.str(o, "email");
            p.password = Store.str(o, "password");
            p.gender = o.get("gender").getAsString();
            p.birthDate = o.get("birthDate").getAsString();
            if (o.has("score")) p.earlier = o.get("score").getAsInt();
            for (JsonElement b : o.getAsJsonArray("badges")) p.badges.add(b.getAsInt());
            players.put(p.id, p);
        }
        for (JsonElement e : users.getAsJsonArray("history")) {
            JsonObject o = e.getAsJsonObject();
            String action = o.get("action").getAsString();
            actions.add(new Action(o.get("player").getAsInt(), action, o.get("title").getAsString(), score(action),
                    now - o.get("daysAgo").getAsLong() * 86400, description(action)));
        }
    }

    // ---- sessions ----

    /** The player whose login token (or registered device id) is uuid; null for none. */
    Player player(Request r) {
        Integer id = sessions.get(r.get("uuid", r.get("deviceId", "")));
        return id == null ? null : players.get(id);
    }

    /** Records a scored action of the player of the request; false when the request has no player. */
    synchronized boolean act(Request r, String action, String title) {
        Player p = player(r);
        if (p == null) return false;
        actions.add(new Action(p.id, action, title, score(action), System.currentTimeMillis() / 1000, description(action)));
        return true;
    }

    private int score(String action) {
        JsonElement score = users.getAsJsonObject("scores").get(action);
        return score == null ? 0 : score.getAsInt();
    }

    private String description(String action) {
        return Store.str(users.getAsJsonObject("descriptions"), action);
    }

    synchronized Reply registerDevice(Request r) {
        String uuid = r.get("uuid");
        if (uuid == null || uuid.isEmpty()) return error(r, -1, "شناسه دستگاه ارسال نشده است");
        Player p = players.get(sessions.get(uuid));
        if (p == null) {
            p = new Player();
            p.id = players.keySet().stream().max(Integer::compare).orElse(0) + 1;
            p.name = r.get("name", "").isEmpty() ? "کاربر " + p.id : r.get("name");
            p.gender = "";
            p.birthDate = "";
            players.put(p.id, p);
            sessions.put(uuid, p.id);
            act(r, "UserRegistered", p.name);
        }
        return ok(r, obj("playerId", p.id));
    }

    synchronized Reply login(Request r) {
        for (Player p : players.values()) {
            if (p.email != null && p.email.equalsIgnoreCase(r.get("email", "").trim()) && p.password.equals(r.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, p.id);
                return ok(r, obj("token", token, "playerId", p.id));
            }
        }
        return error(r, -2, "ایمیل یا رمز عبور اشتباه است");
    }

    synchronized Reply confirmToken(Request r) {
        Integer id = sessions.get(r.get("newToken", ""));
        if (id == null) return error(r, -1, "نشست نامعتبر است");
        return ok(r, obj("playerId", id));
    }

    synchronized Reply logout(Request r) {
        return sessions.remove(r.get("uuid", "")) == null ? error(r, -1, "نشست نامعتبر است") : ok(r, obj());
    }

    // ---- profile ----

    synchronized Reply profile(Request r) {
        Player me = player(r), p = r.get("playerId") != null ? players.get(r.getInt("playerId", 0)) : me;
        if (p == null) return error(r, -1, "کاربر پیدا نشد");
        Map<String, Object> profile = profileOf(p);
        // another player's e-mail stays private
        if (p != me) profile.put("email", "");
        return ok(r, profile);
    }

    private Map<String, Object> profileOf(Player p) {
        List<Object> badges = new ArrayList<>();
        for (int id : p.badges) badges.add(badge(id));
        int score = scoreOf(p.id, 0);
        return obj("id", p.id, "name", p.name, "score", score, "user_level", levelOf(score),
                "impact", s.places.impactOf(p.id), "email", p.email == null ? "" : p.email,
                "hasWarning", false, "canLogout", p.email != null, "birthDate", p.birthDate,
                "points", obj("Validated", s.places.validatedOf(p.id)), "additional", badges, "gender", p.gender);
    }

    Map<String, Object> badge(int id) {
        for (JsonElement e : users.getAsJsonArray("badges")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("id").getAsInt() == id)
                return obj("id", id, "title", b.get("title").getAsString(), "description", b.get("description").getAsString(),
                        "url", s.base + "image/badge/" + id + ".png");
        }
        return null;
    }

    /** The sum of the player's action scores since the given time (seconds); all time counts the earlier score. */
    private int scoreOf(int player, long since) {
        int sum = since == 0 && players.containsKey(player) ? players.get(player).earlier : 0;
        for (Action a : actions) if (a.player == player && a.time >= since) sum += a.score;
        return sum;
    }

    private int levelOf(int score) {
        int level = 0;
        JsonArray levels = users.getAsJsonArray("levels");
        for (int i = 0; i < levels.size(); i++) if (score >= levels.get(i).getAsInt()) level = i;
        return level;
    }

    synchronized Reply report(Request r) {
        if (!players.containsKey(r.getInt("id", 0))) return error(r, -1, "کاربر پیدا نشد");
        reports.add(obj("type", r.get("type"), "id", r.getInt("id", 0), "message", r.get("message"), "uuid", r.get("uuid")));
        return ok(r, obj());
    }

    synchronized Reply avatar(Request r) {
        if (r.get("playerId") != null) {
            Player p = players.get(r.getInt("playerId", 0));
            return p == null ? error(r, -1, "کاربر پیدا نشد") : ok(r, obj("pic", s.base + "image/avatar/" + p.id + ".png"));
        }
        Player p = player(r);
        if (p == null) return error(r, -1, "ابتدا وارد شوید");
        String photo = r.get("photo", "");
        if (photo.isEmpty() || !md5(photo).equalsIgnoreCase(r.get("photoMD5", ""))) return error(r, -3, "تصویر کامل نرسید");
        p.avatar = Base64.getMimeDecoder().decode(photo);
        return ok(r, obj("pic", s.base + "image/avatar/" + p.id + ".png"));
    }

    /** An uploaded avatar, or null. */
    synchronized byte[] avatarOf(int player) {
        Player p = players.get(player);
        return p == null ? null : p.avatar;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Board type 1 counts the last week's scores, 2 the last month's, any other all of them. */
    synchronized Reply leaderBoard(Request r) {
        int type = r.getInt("type", 3), page = Math.max(1, r.getInt("page", 1));
        long now = System.currentTimeMillis() / 1000;
        long since = type == 1 ? now - 7 * 86400L : type == 2 ? now - 30 * 86400L : 0;
        List<Player> ranked = new ArrayList<>(players.values());
        ranked.sort(Comparator.comparingInt((Player p) -> -scoreOf(p.id, since)).thenComparingInt(p -> p.id));
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * 10; i < Math.min(ranked.size(), page * 10); i++) {
            Player p = ranked.get(i);
            rows.add(obj("id", p.id, "value", String.valueOf(scoreOf(p.id, since)), "name", p.name, "rowid", String.valueOf(i + 1),
                    "Details", levelName(levelOf(scoreOf(p.id, 0))), "pic", s.base + "image/avatar/" + p.id + ".png"));
        }
        Player me = player(r);
        int position = me == null ? -1 : ranked.indexOf(me) + 1;
        return ok(r, obj("Data", rows, "current_position", position, "current_score", me == null ? 0 : scoreOf(me.id, since)));
    }

    private String levelName(int level) {
        return users.getAsJsonArray("levelNames").get(level).getAsString();
    }

    synchronized Reply historyLog(Request r) {
        Player p = player(r);
        if (p == null) return error(r, -1, "ابتدا وارد شوید");
        int page = Math.max(1, r.getInt("page", 1));
        List<Action> mine = new ArrayList<>();
        for (int i = actions.size() - 1; i >= 0; i--) if (actions.get(i).player == p.id) mine.add(actions.get(i));
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * 10; i < Math.min(mine.size(), page * 10); i++) {
            Action a = mine.get(i);
            rows.add(obj("action", a.action, "creationdatetime", a.time, "data", obj("title", a.title), "score", String.valueOf(a.score),
                    // only a badge entry has a picture; the app shows the score of the others
                    "historyDesc", a.description, "url", a.action.equals("AddBadge") ? s.base + "image/action/" + a.action + ".png" : ""));
        }
        return ok(r, rows);
    }

    // ---- server commands and push tokens ----

    /** The commands of users.json for this player (player 0: for all) not yet confirmed from this device. */
    synchronized Reply commands(Request r) {
        Player p = player(r);
        int confirmed = confirmedCommand.getOrDefault(r.get("uuid", ""), 0);
        List<Object> list = new ArrayList<>();
        for (JsonElement e : users.getAsJsonArray("commands")) {
            JsonObject c = e.getAsJsonObject();
            int to = c.get("player").getAsInt();
            if (c.get("id").getAsInt() <= confirmed || to != 0 && (p == null || p.id != to)) continue;
            if (c.get("command").getAsString().equals("badge")) {
                // a badge is given with its picture on this server, and kept in the profile
                int badge = c.getAsJsonObject("data").get("badge").getAsInt();
                if (p != null && !p.badges.contains(badge)) p.badges.add(badge);
                list.add(obj("id", c.get("id").getAsInt(), "command", "badge", "data", obj("action", "add", "additional", badge(badge))));
            } else list.add(c);
        }
        return ok(r, list);
    }

    synchronized Reply confirmCommand(Request r) {
        confirmedCommand.merge(r.get("uuid", ""), r.getInt("id", 0), Math::max);
        return ok(r, obj());
    }

    synchronized Reply sendToken(Request r) {
        Player p = player(r);
        if (p == null || p.id != r.getInt("playerId", -1)) return Reply.json(obj("code", 403, "message", "نشست نامعتبر است"));
        p.pushToken = r.get("token");
        return Reply.json(obj("code", 200, "message", "ok"));
    }

    synchronized Reply updateToken(Request r) {
        Player p = player(r);
        if (p == null || p.id != r.getInt("playerId", -1)) return Reply.json(obj("code", 403));
        p.pushToken = r.get("token");
        return Reply.json(obj("code", 200));
    }

    // ---- where-is ----

    /** A new six-digit code that others type to ask for this player's location, valid two minutes. */
    synchronized Reply requestCode(Request r) {
        Player p = player(r);
        if (p == null) return Reply.status(403);
        long ttl = 120000;
        int code;
        do code = 100000 + random.nextInt(900000); while (codes.containsKey(code));
        codes.put(code, p.id);
        codeExpiry.put(code, System.currentTimeMillis() + ttl);
        List<Object> followers = new ArrayList<>(), followings = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, Boolean>> f : follows.entrySet()) {
            Boolean always = f.getValue().get(p.id);
            if (always != null) followers.add(whereIsPlayer(f.getKey(), always));
        }
        for (Map.Entry<Integer, Boolean> f : follows.getOrDefault(p.id, Map.of()).entrySet()) followings.add(whereIsPlayer(f.getKey(), f.getValue()));
        return Reply.json(obj("code", code, "time", ttl, "followers", followers, "followings", followings));
    }

    private Map<String, Object> whereIsPlayer(int id, boolean always) {
        return obj("player_id", id, "name", players.get(id).name, "always", always);
    }

    /** Asks to follow the owner of a code (playerId holds the code typed); the owner answers with respond. */
    synchronized Reply addPlayer(Request r) {
        Player p = player(r);
        if (p == null) return Reply.status(403);
        int code = r.getInt("playerId", 0);
        Integer owner = codes.get(code);
        if (owner == null || codeExpiry.get(code) < System.currentTimeMillis() || owner == p.id) return Reply.status(404);
        pendingFollows.computeIfAbsent(owner, k -> new ArrayList<>()).add(p.id);
        return Reply.status(200);
    }

    /** The answer to a follow request of playerId: Accept (this time), Always, or Reject. */
    synchronized Reply respond(Request r) {
        Player p = player(r);
        int asker = r.getInt("playerId", 0);
        List<Integer> pending = p == null ? null : pendingFollows.get(p.id);
        if (pending == null || !pending.remove((Integer) asker)) return Reply.status(404);
        String action = r.get("action", "");
        if (!"Reject".equals(action)) follows.computeIfAbsent(asker, k -> new HashMap<>()).put(p.id, "Always".equals(action));
        return Reply.status(200);
    }

    synchronized Reply requestLocation(Request r) {
        Player p = player(r);
        return p != null && follows.getOrDefault(p.id, Map.of()).containsKey(r.getInt("playerId", 0)) ? Reply.status(200) : Reply.status(404);
    }

    /** Stops following playerId, or (follower) stops playerId following this player. */
    synchronized Reply unfollow(Request r, boolean follower) {
        Player p = player(r);
        if (p == null) return Reply.status(403);
        int other = r.getInt("playerId", 0);
        Map<Integer, Boolean> of = follows.get(follower ? other : p.id);
        return of != null && of.remove(follower ? p.id : other) != null ? Reply.status(200) : Reply.status(404);
    }

    /** A location sent to a player who follows this one. */
    synchronized Reply sendLocation(Request r) {
        Player p = player(r);
        if (p == null) return Reply.status(403);
        int to = r.getInt("targetPlayerId", r.getInt("playerId", 0));
        if (!follows.getOrDefault(to, Map.of()).containsKey(p.id)) return Reply.status(404);
        reports.add(obj("type", "location", "from", p.id, "to", to, "lng", r.getDouble("lng", 0), "lat", r.getDouble("lat", 0)));
        return Reply.status(200);
    }
}
