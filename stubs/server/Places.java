// Stand-in for the API server's places and contributions (the server can't be had): place details
// (rates, comments, photos), the road at a point, adding, editing, deleting and validating places
// with the change packs the app syncs from, error reports and their reviews, grave search, and the
// layers served online (dynamic menu and realtime points, online layer colours, culture events,
// traffic cameras, image overlays). Places and roads are the rows of zurich.sql (Store); seeds of comments, photos
// and reports are in stubs/server/data/places.json, layers in layers.json, graves in graves.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import server.ApiServer.Reply;
import server.ApiServer.Request;

import static server.Api.error;
import static server.Api.obj;
import static server.Api.ok;

/**
 * Keeps rates, photos, error reports, reviews, validations, view counts and the change log in
 * memory only, so they start again from the places.json seeds at each start. Only added, edited
 * and deleted places change the Store's POINTS and METADATA tables. The lists changes and
 * changedBy grow in step, one entry per change, so the packs cursor indexes both. The ids of
 * comments, photos and reports all come from the one counter nextId.
 */
final class Places {

    private static final Set<String> POINT_ERRORS = Set.of("PermanentClose", "NotExist", "Transferred", "IncorrectInformation", "Duplicate");
    private static final Set<String> DIRECTION_ERRORS = Set.of("None", "Oneway", "Twoway", "WrongOneway");
    private static final Set<String> ACCESS_ERRORS = Set.of("None", "Asphalt", "UnderConstruction", "Excavation", "Etc");

    private final ApiServer s;
    private final Store db;
    final List<Map<String, Object>> received = new ArrayList<>();
    private final List<Map<String, Object>> rates = new ArrayList<>();
    private final Map<Integer, Integer> imagePoints = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final List<Map<String, Object>> pointErrors = new ArrayList<>();
    private final List<Map<String, Object>> roadErrors = new ArrayList<>();
    /** Reviewer (login token) -> ids of the reports reviewed. */
    private final Map<String, Set<Integer>> reviewed = new HashMap<>();
    /** The change log the app syncs from (getPacks): jobs of actions AT (a place to validate) and D. */
    private final List<Map<String, Object>> changes = new ArrayList<>();
    /** The player who made each change (null for none). */
    private final List<Integer> changedBy = new ArrayList<>();
    /** Validations in order: point server id, validator, 1 valid / 0 invalid / -1 not known. */
    private final List<int[]> validations = new ArrayList<>();
    private final Map<Integer, Integer> impacts = new HashMap<>();
    private int nextId = 1;

    Places(ApiServer s) {
        this.s = s;
        db = s.store;
        JsonObject seed = db.data("places");
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            int player = c.get("player").getAsInt();
            rates.add(obj("id", nextId++, "point", c.get("point").getAsInt(), "playerId", player,
                    "playerName", s.accounts.players.get(player).name, "text", c.get("text").getAsString(), "rate", c.get("rate").getAsInt()));
        }
        for (JsonElement e : seed.getAsJsonArray("images")) imagePoints.put(nextId++, e.getAsJsonObject().get("point").getAsInt());
        for (JsonElement e : seed.getAsJsonArray("pointErrors")) {
            JsonObject o = e.getAsJsonObject();
            pointErrors.add(obj("pointErrorId", nextId++, "pointId", o.get("point").getAsInt(), "description", o.get("description").getAsString(),
                    "imageURL", "", "errorType", o.get("type").getAsString(), "reporter", o.get("reporter").getAsInt()));
        }
        for (JsonElement e : seed.getAsJsonArray("roadErrors")) {
            JsonObject o = e.getAsJsonObject();
            Map<String, Object> review = roadReview(o.get("road").getAsInt(), o.get("reporter").getAsInt());
            for (String key : o.keySet()) if (!key.equals("road") && !key.equals("reporter")) review.put(key, ApiServer.GSON.fromJson(o.get(key), Object.class));
            roadErrors.add(review);
        }
    }

    /** Requests whose only answer is that they arrived (device info, trips, navigator reports, feedback). */
    synchronized Reply record(String method, Request r) {
        Map<String, Object> entry = new HashMap<>(r.params);
        entry.put("method", method);
        entry.put("files", r.files.keySet());
        received.add(entry);
        return ok(r, obj());
    }

    synchronized Reply recordTrue(String method, Request r) {
        record(method, r);
        return Reply.json(true);
    }

    // ---- points ----

    private Map<String, Object> point(int serverId) {
        return db.first("SELECT P.*, ST_AsText(P.GEOMETRY) AS WKT, L.\"TYPE\" AS LTYPE FROM POINTS P JOIN LAYERS L ON L.ID = P.LAYER_ID WHERE P.SERVER_ID = ?", serverId);
    }

    private String title(Map<String, Object> point) {
        Map<String, Object> t = db.first("SELECT M.\"VALUE\" FROM METADATA M JOIN METADATA_DIC D ON D.ID = M.DIC_ID AND D.FIELDNAME = 'title' WHERE M.POINT_ID = ?", point.get("ID"));
        return t == null ? "" : String.valueOf(t.get("VALUE"));
    }

    private static double[] lngLatOf(Map<String, Object> point) {
        double[] xy = Store.coords((String) point.get("WKT")).get(0);
        return Store.toLngLat(xy[0], xy[1]);
    }

    /** A point as the app's sync handlers read it (PointSaveHandler). */
    private Map<String, Object> pointJob(Map<String, Object> p) {
        Map<String, Object> metadata = new HashMap<>();
        for (Map<String, Object> m : db.query("SELECT DIC_ID, \"VALUE\" FROM METADATA WHERE POINT_ID = ?", p.get("ID")))
            metadata.put(String.valueOf(m.get("DIC_ID")), m.get("VALUE"));
        double[] lngLat = lngLatOf(p);
        Integer player = (Integer) p.get("PLAYER_ID"), editor = (Integer) p.get("EDITOR_ID");
        return obj("point_id", p.get("SERVER_ID"), "player_id", player, "player_name", player == null ? null : nameOf(player),
                "editor_id", editor, "editor_name", editor == null ? null : nameOf(editor), "layer_id", p.get("LAYER_ID"),
                "version", p.get("VERSION"), "metadata", metadata, "isTrap", p.get("IS_TRAP"), "group_id", p.get("GROUP"),
                "type", p.get("LTYPE"), "shape", obj("lng", lngLat[0], "lat", lngLat[1], "shp", p.get("WKT")));
    }

    private String nameOf(int player) {
        Accounts.Player p = s.accounts.players.get(player);
        return p == null ? "" : p.name;
    }

    /**
     * addPoint, and editPoint (the edited point's server id in pointId): the point's server id and
     * group. A personal place (the __personal layer) is kept for its owner alone, out of the packs.
     */
    synchronized Reply addPoint(Request r, boolean edit) {
        int layer = r.getInt("layer_id", 0);
        Map<String, Object> layerRow = db.first("SELECT \"TABLE\" FROM LAYERS WHERE ID = ? AND (\"TYPE\" = 'point' OR \"TABLE\" = '__personal')", layer);
        if (layerRow == null) return error(r, -7, "لایه نامعتبر است");
        boolean personal = "__personal".equals(layerRow.get("TABLE"));
        double lng = r.getDouble("geo[long]", Double.NaN), lat = r.getDouble("geo[lat]", Double.NaN);
        if (Double.isNaN(lng) || Double.isNaN(lat)) return error(r, -5, "موقعیت مکان ارسال نشده است");
        double[] xy = Store.toMercator(lng, lat);
        String wkt = String.format(Locale.US, "POINT(%f %f)", xy[0], xy[1]);
        Accounts.Player player = s.accounts.player(r);
        Integer playerId = player == null ? null : player.id;
        Map<String, Object> p;
        if (edit) {
            p = point(r.getInt("pointId", 0));
            if (p == null) return error(r, -8, "مکان پیدا نشد");
            if (Integer.valueOf(1).equals(p.get("IS_TRANSPARENT"))) return error(r, -6, "این مکان قابل ویرایش نیست");
            db.update("UPDATE POINTS SET GEOMETRY = ?, LAYER_ID = ?, VERSION = VERSION + 1, EDITOR_ID = ? WHERE ID = ?", wkt, layer, playerId, p.get("ID"));
            db.update("DELETE FROM METADATA WHERE POINT_ID = ?", p.get("ID"));
        } else {
            int serverId = ((Number) db.first("SELECT COALESCE(MAX(SERVER_ID), 0) + 1 AS N FROM POINTS").get("N")).intValue();
            // a new place is a submission group of its own
            int group = ((Number) db.first("SELECT COALESCE(MAX(\"GROUP\"), 0) + 1 AS N FROM POINTS").get("N")).intValue();
            db.update("INSERT INTO POINTS (GEOMETRY, SERVER_ID, PLAYER_ID, LAYER_ID, VERSION, \"GROUP\", IS_TRAP) VALUES (?, ?, ?, ?, 1, ?, ?)",
                    wkt, serverId, playerId, layer, group, r.getInt("isTrap", 0));
            p = point(serverId);
        }
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().startsWith("metadata[")) continue;
            int dic = Integer.parseInt(e.getKey().substring(9, e.getKey().length() - 1));
            if (db.first("SELECT ID FROM METADATA_DIC WHERE ID = ? AND LAYER_ID = ?", dic, layer) != null)
                db.update("INSERT INTO METADATA (POINT_ID, DIC_ID, \"VALUE\") VALUES (?, ?, ?)", p.get("ID"), dic, e.getValue());
        }
        p = point((Integer) p.get("SERVER_ID"));
        if (!personal) {
            // a new or edited place reaches the others as AT: they keep it faded until it is validated
            changes.add(obj("action", "AT", "data", pointJob(p)));
            changedBy.add(playerId);
            s.accounts.act(r, edit ? "EditPoint" : "AddPoint", title(p));
        }
        return ok(r, obj("serverId", p.get("SERVER_ID"), "groupid", p.get("GROUP")));
    }

    synchronized Reply deletePoint(Request r) {
        Map<String, Object> p = point(r.getInt("pointId", 0));
        if (p != null) {
            db.update("DELETE FROM METADATA WHERE POINT_ID = ?", p.get("ID"));
            db.update("DELETE FROM POINTS WHERE ID = ?", p.get("ID"));
            changes.add(obj("action", "D", "data", obj("point_id", p.get("SERVER_ID"))));
            Accounts.Player player = s.accounts.player(r);
            changedBy.add(player == null ? null : player.id);
            s.accounts.act(r, "DeletePoint", title(p));
        }
        return ok(r, obj());
    }

    /** validatePoint (isValid 1 or 0), and notknow: the validator does not know the place. */
    synchronized Reply validate(Request r, boolean validation) {
        Map<String, Object> p = point(r.getInt("pointId", 0));
        if (p == null) return validation ? error(r, -2, "مکان پیدا نشد") : ok(r, obj());
        Accounts.Player player = s.accounts.player(r);
        validations.add(new int[]{(Integer) p.get("SERVER_ID"), player == null ? 0 : player.id, validation ? (r.flag("isValid") ? 1 : 0) : -1});
        if (validation) s.accounts.act(r, "ValidatePoint", title(p));
        return ok(r, obj());
    }

    /** A view of a place, counted for its author. */
    synchronized Reply impact(Request r) {
        Map<String, Object> p = point(r.getInt("pointId", 0));
        if (p == null) return error(r, -2, "مکان پیدا نشد");
        if (p.get("PLAYER_ID") != null) impacts.merge((Integer) p.get("PLAYER_ID"), 1, Integer::sum);
        return ok(r, obj());
    }

    synchronized int impactOf(int player) {
        return impacts.getOrDefault(player, 0);
    }

    synchronized int validatedOf(int player) {
        Set<Integer> mine = new HashSet<>();
        for (Map<String, Object> p : db.query("SELECT SERVER_ID FROM POINTS WHERE PLAYER_ID = ?", player)) mine.add((Integer) p.get("SERVER_ID"));
        Set<Integer> valid = new HashSet<>();
        for (int[] v : validations) if (v[2] == 1 && mine.contains(v[0])) valid.add(v[0]);
        return valid.size();
    }

    /**
     * The changes after the cursor "user", fifty at a time, but for the player's own: the app keeps
     * what it sent itself and matches a pack's place to its own rows by server id only, which a place
     * it sent has only once the answer to the sending has come.
     */
    synchronized Reply packs(Request r) {
        int from = Math.max(0, r.getInt("user", 0)), to = Math.min(changes.size(), from + 50);
        Accounts.Player player = s.accounts.player(r);
        List<Map<String, Object>> jobs = new ArrayList<>();
        for (int i = from; i < to; i++)
            if (player == null || !Integer.valueOf(player.id).equals(changedBy.get(i))) jobs.add(changes.get(i));
        return Reply.json(obj("packs", from < to ? List.of(obj("jobs", jobs)) : List.of(),
                "user", to, "player", player == null ? 0 : player.id, "finished", to == changes.size()));
    }

    /** The validations of the player's own places after the two cursors: valid ones and not-known ones. */
    synchronized Reply validations(Request r) {
        Accounts.Player player = s.accounts.player(r);
        Set<Integer> mine = new HashSet<>();
        if (player != null)
            for (Map<String, Object> p : db.query("SELECT SERVER_ID FROM POINTS WHERE PLAYER_ID = ?", player.id)) mine.add((Integer) p.get("SERVER_ID"));
        return ok(r, obj("playersvalidated", validationList(mine, r.getInt("id", 0), 1),
                "playersNotKnow", validationList(mine, r.getInt("notknow_id", 0), -1)));
    }

    private Map<String, Object> validationList(Set<Integer> points, int after, int kind) {
        List<Integer> ids = new ArrayList<>();
        for (int i = Math.max(0, after); i < validations.size(); i++)
            if (validations.get(i)[2] == kind && points.contains(validations.get(i)[0])) ids.add(validations.get(i)[0]);
        return obj("ids", ids, "last", validations.size());
    }

    // ---- details, rates and photos ----

    synchronized Reply detail(Request r) {
        int pointId = r.getInt("pointId", 0);
        if (point(pointId) == null) return Reply.status(404);
        Accounts.Player me = s.accounts.player(r);
        List<Object> comments = new ArrayList<>();
        Map<String, Object> mine = null;
        double sum = 0;
        int count = 0;
        for (int i = rates.size() - 1; i >= 0; i--) {
            Map<String, Object> rate = rates.get(i);
            if (!rate.get("point").equals(pointId)) continue;
            Map<String, Object> comment = obj("id", rate.get("id"), "playerId", rate.get("playerId"), "playerName", rate.get("playerName"),
                    "text", rate.get("text"), "rate", rate.get("rate"));
            sum += (Integer) rate.get("rate");
            count++;
            if (me != null && rate.get("playerId").equals(me.id)) mine = comment;
            if (!String.valueOf(rate.get("text")).isEmpty()) comments.add(comment);
        }
        List<Integer> photos = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : imagePoints.entrySet()) if (e.getValue() == pointId) photos.add(e.getKey());
        photos.sort(Comparator.naturalOrder());
        return Reply.json(obj("rateResult", obj("rate", count == 0 ? 0 : (float) (sum / count), "rateCount", count),
                "playerCommentAndRate", mine, "commentResults", comments, "images", photos));
    }

    /** A rate of 1 to 5 with a comment; the player's earlier rate of the place is replaced. Answers its id, or -1. */
    synchronized Reply rate(Request r) {
        int pointId = r.getInt("pointId", 0), value = r.getInt("rate", 0);
        Accounts.Player me = s.accounts.player(r);
        Map<String, Object> p = point(pointId);
        if (p == null || me == null || value < 1 || value > 5) return Reply.json(-1);
        rates.removeIf(rate -> rate.get("point").equals(pointId) && rate.get("playerId").equals(me.id));
        int id = nextId++;
        rates.add(obj("id", id, "point", pointId, "playerId", me.id, "playerName", me.name, "text", r.get("comment", ""), "rate", value));
        s.accounts.act(r, "Rate", title(p));
        return Reply.json(id);
    }

    /** A photo of a place (base64): answers the photo's id, or -1. */
    synchronized Reply uploadImage(Request r) {
        Map<String, Object> p = point(r.getInt("pointId", 0));
        byte[] photo = decode(r.get("image"));
        if (p == null || photo == null) return Reply.json(-1);
        int id = nextId++;
        images.put(id, photo);
        imagePoints.put(id, (Integer) p.get("SERVER_ID"));
        s.accounts.act(r, "AddImage", title(p));
        return Reply.json(id);
    }

    private static byte[] decode(String base64) {
        try {
            return base64 == null || base64.isEmpty() ? null : Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A photo: the one sent, or for a seeded one a picture of one colour. */
    synchronized Reply image(int id) {
        if (images.containsKey(id)) return Reply.bytes("image/jpeg", images.get(id));
        return imagePoints.containsKey(id) ? s.media.picture("photo", String.valueOf(id)) : Reply.status(404);
    }

    // ---- roads ----

    /** The road nearest to the point x, y (map coordinates), within 150 m; null when none. */
    synchronized Reply findRoad(Request r) {
        double x = r.getDouble("x", 0), y = r.getDouble("y", 0);
        Map<String, Object> best = null;
        double[] bestPoint = null;
        double bestDistance = 150;
        for (Map<String, Object> road : db.query("SELECT ID, TITLE, \"TYPE\", ST_AsText(GEOMETRY) AS WKT FROM ROADS")) {
            double[] near = Transit.nearest(Store.coords((String) road.get("WKT")), x, y);
            if (near[2] < bestDistance) {
                bestDistance = near[2];
                best = road;
                bestPoint = near;
            }
        }
        if (best == null) return Reply.json(null);
        int id = (Integer) best.get("ID");
        String highway = highway((Integer) best.get("TYPE"));
        boolean oneway = contains(db.data("places").getAsJsonArray("onewayRoads"), id);
        return Reply.json(obj("id", id, "type", "road", "highway", highway, "name", best.get("TITLE"), "icon", highway,
                "x", bestPoint[0], "y", bestPoint[1], "oneway", oneway ? 1 : 0, "bridge", 0, "tunnel", 0));
    }

    private String highway(int type) {
        JsonArray classes = db.data("places").getAsJsonArray("roadClasses");
        return type >= 0 && type < classes.size() ? classes.get(type).getAsString() : "residential";
    }

    private static boolean contains(JsonArray array, int value) {
        for (JsonElement e : array) if (e.getAsInt() == value) return true;
        return false;
    }

    // ---- error reports and reviews ----

    synchronized Reply reportPointError(Request r) {
        Map<String, Object> p = point(r.getInt("pointId", 0));
        String type = r.get("type", "");
        if (p == null || !POINT_ERRORS.contains(type)) return Reply.json(false);
        String imageUrl = "";
        byte[] photo = decode(r.get("image"));
        if (photo != null) {
            int image = nextId++;
            images.put(image, photo);
            imageUrl = s.base + "map/Image/" + image + "/getImage";
        }
        Accounts.Player me = s.accounts.player(r);
        pointErrors.add(obj("pointErrorId", nextId++, "pointId", p.get("SERVER_ID"), "description", r.get("description", ""),
                "imageURL", imageUrl, "errorType", type, "reporter", me == null ? 0 : me.id));
        s.accounts.act(r, "ReportPointError", title(p));
        return Reply.json(true);
    }

    private Map<String, Object> roadReview(int roadId, int reporter) {
        Map<String, Object> road = db.first("SELECT ID, TITLE, \"TYPE\", ST_AsText(GEOMETRY) AS WKT FROM ROADS WHERE ID = ?", roadId);
        if (road == null) return null;
        return obj("id", nextId++, "roadId", roadId, "x", 0.0, "y", 0.0, "oldName", road.get("TITLE"), "newName", "",
                "highway", highway((Integer) road.get("TYPE")), "shape", road.get("WKT"), "description", "",
                "invalidName", false, "shapeError", false, "roadPublic", false, "closed", false, "uturn", false,
                "directionError", "None", "limitAccessError", "None", "reporter", reporter);
    }

    synchronized Reply reportRoadError(Request r) {
        String direction = r.get("directionError", "None"), access = r.get("limitAccessError", "None");
        Accounts.Player me = s.accounts.player(r);
        Map<String, Object> review = roadReview(r.getInt("roadId", 0), me == null ? 0 : me.id);
        if (review == null || !DIRECTION_ERRORS.contains(direction) || !ACCESS_ERRORS.contains(access)) return Reply.json(false);
        review.putAll(obj("x", r.getDouble("x", 0), "y", r.getDouble("y", 0), "newName", r.get("newName", ""), "description", r.get("description", ""),
                "invalidName", r.flag("invalidName"), "shapeError", r.flag("shapeError"), "roadPublic", r.flag("roadPublic"),
                "closed", r.flag("closed"), "uturn", r.flag("uturn"), "directionError", direction, "limitAccessError", access));
        roadErrors.add(review);
        s.accounts.act(r, "ReportRoadError", (String) review.get("oldName"));
        return Reply.json(true);
    }

    /**
     * Place error reports that others sent and this player has not reviewed, nearest to x, y
     * first: ten a page for review (page from 0), or for a stop (getPointErrors) those within 300 m.
     */
    synchronized Reply pointErrors(Request r, boolean review) {
        double x = r.getDouble("x", 0), y = r.getDouble("y", 0);
        List<Object[]> near = new ArrayList<>();
        for (Map<String, Object> e : open(pointErrors, r)) {
            Map<String, Object> p = point((Integer) e.get("pointId"));
            if (p == null) continue;
            double[] xy = Store.coords((String) p.get("WKT")).get(0);
            double distance = Math.hypot(xy[0] - x, xy[1] - y);
            if (review || distance < 300) near.add(new Object[]{distance, e});
        }
        near.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        List<Object> list = new ArrayList<>();
        int page = Math.max(0, r.getInt("page", 0));
        for (int i = review ? page * 10 : 0; i < Math.min(near.size(), review ? page * 10 + 10 : near.size()); i++) {
            Map<String, Object> e = new HashMap<>((Map<String, Object>) near.get(i)[1]);
            e.remove("reporter");
            list.add(e);
        }
        return Reply.json(list);
    }

    synchronized Reply roadReviews(Request r) {
        double x = r.getDouble("x", 0), y = r.getDouble("y", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> e : open(roadErrors, r)) {
            Map<String, Object> copy = new HashMap<>(e);
            copy.remove("reporter");
            list.add(copy);
        }
        list.sort(Comparator.comparingDouble(e -> Transit.nearest(Store.coords((String) e.get("shape")), x, y)[2]));
        int page = Math.max(0, r.getInt("page", 0));
        return Reply.json(list.subList(Math.min(list.size(), page * 10), Math.min(list.size(), page * 10 + 10)));
    }

    /** The reports this player neither sent nor reviewed. */
    private List<Map<String, Object>> open(List<Map<String, Object>> reports, Request r) {
        Accounts.Player me = s.accounts.player(r);
        Set<Integer> done = reviewed.getOrDefault(r.get("uuid", ""), Set.of());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> e : reports) {
            Object id = e.containsKey("pointErrorId") ? e.get("pointErrorId") : e.get("id");
            if (!done.contains(id) && (me == null || !e.get("reporter").equals(me.id))) list.add(e);
        }
        return list;
    }

    /** A review of a place error (pointErrorId, action) or a road error (reviewId, status). */
    synchronized Reply review(Request r, String key) {
        int id = r.getInt(key, 0);
        List<Map<String, Object>> reports = key.equals("pointErrorId") ? pointErrors : roadErrors;
        String idKey = key.equals("pointErrorId") ? "pointErrorId" : "id";
        boolean known = reports.stream().anyMatch(e -> e.get(idKey).equals(id));
        if (!known || r.get("uuid", "").isEmpty()) return Reply.json(false);
        reviewed.computeIfAbsent(r.get("uuid"), k -> new HashSet<>()).add(id);
        s.accounts.act(r, "Review", String.valueOf(id));
        return Reply.json(true);
    }

    // ---- graves ----

    /** The graves whose names contain the ones asked, buried in the asked date range (yyyymmdd), in the asked block, row and plot. */
    Reply graves(Request r) {
        List<Object> persons = new ArrayList<>();
        for (JsonElement e : db.list("graves", "graves")) {
            JsonObject g = e.getAsJsonObject();
            String date = g.get("DafnDate").getAsString().replace("/", "");
            if (matches(g, "FirstName", r.get("FirstName")) && matches(g, "LastName", r.get("LastName")) && matches(g, "FatherName", r.get("FatherName"))
                    && (empty(r.get("DafnDateFrom")) || date.compareTo(r.get("DafnDateFrom")) >= 0)
                    && (empty(r.get("DafnDateTo")) || date.compareTo(r.get("DafnDateTo")) <= 0)
                    && matches(g, "Block", r.get("Part")) && matches(g, "Row", r.get("Row")) && matches(g, "Plot", r.get("Number")))
                persons.add(g);
        }
        return ok(r, obj("Persons", persons));
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean matches(JsonObject grave, String key, String asked) {
        return empty(asked) || grave.has(key) && grave.get(key).getAsString().contains(asked.trim());
    }

    // ---- layers served online ----

    /** The culture events (the events layer's id), or the colour of each place of an online layer. */
    Reply onlineLayer(Request r) {
        JsonObject layers = db.data("layers");
        int id = r.getInt("id", 0);
        List<Object> items = new ArrayList<>();
        if (id == layers.get("eventsLayer").getAsInt()) {
            for (JsonElement e : layers.getAsJsonArray("events")) {
                JsonObject o = e.getAsJsonObject();
                double[] xy = Store.toMercator(o.get("lng").getAsDouble(), o.get("lat").getAsDouble());
                items.add(obj("id", o.get("id").getAsInt(), "x", xy[0], "y", xy[1], "name", Store.str(o, "name"), "dec", Store.str(o, "dec"),
                        "vahed", Store.str(o, "vahed"), "date", Store.str(o, "date"), "url", Store.str(o, "url")));
            }
            return ok(r, items);
        }
        JsonArray colors = layers.getAsJsonArray("onlineColors");
        int hour = Transit.now().getHour();
        for (Map<String, Object> p : db.query("SELECT SERVER_ID FROM POINTS WHERE LAYER_ID = ? AND SERVER_ID IS NOT NULL", id)) {
            int serverId = (Integer) p.get("SERVER_ID");
            items.add(obj("point_id", serverId, "color", colors.get((serverId + hour) % colors.size()).getAsString(), "metadata", obj()));
        }
        return ok(r, items);
    }

    Reply cameras(Request r) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : db.list("layers", "cameras")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("active").getAsBoolean()) continue;
            double[] xy = Store.toMercator(o.get("lng").getAsDouble(), o.get("lat").getAsDouble());
            list.add(obj("id", o.get("id").getAsInt(), "x", xy[0], "y", xy[1], "title", o.get("title").getAsString()));
        }
        return ok(r, list);
    }

    Reply cameraImage(Request r) {
        for (JsonElement e : db.list("layers", "cameras"))
            if (e.getAsJsonObject().get("id").getAsInt() == r.getInt("id", 0) && e.getAsJsonObject().get("active").getAsBoolean())
                return s.media.picture("camera", r.get("id"));
        return Reply.status(404);
    }

    /**
     * An image overlay of the layers menu: a picture (one colour) and the map positions (mercator,
     * whole metres, under the names lng and lat) of two of its pixels, from layers.json.
     */
    Reply overlay(String name) {
        JsonElement found = db.data("layers").getAsJsonObject("overlays").get(name);
        if (found == null) return Reply.status(404);
        JsonObject o = found.getAsJsonObject();
        int width = o.get("width").getAsInt(), height = o.get("height").getAsInt();
        List<Object> references = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("corners")) {
            JsonObject c = e.getAsJsonObject();
            double[] xy = Store.toMercator(c.get("lng").getAsDouble(), c.get("lat").getAsDouble());
            references.add(obj("lng", Math.round(xy[0]), "lat", Math.round(xy[1]), "x", c.get("x").getAsInt(), "y", c.get("y").getAsInt()));
        }
        byte[] png = Media.png(width, height, Integer.parseInt(o.get("color").getAsString().substring(1), 16));
        return Reply.json(obj("image", Base64.getEncoder().encodeToString(png), "minZoom", o.get("minZoom").getAsInt(),
                "maxZoom", o.get("maxZoom").getAsInt(), "imageGeoReferences", references));
    }

    /** The layers menu's online part: {data: {layers, dynamic_layers}}, layer icons on this server. */
    Reply dynamicMenu() {
        List<Object> categories = new ArrayList<>();
        for (JsonElement e : db.list("layers", "dynamic")) {
            JsonObject category = e.getAsJsonObject().deepCopy();
            for (JsonElement layer : category.getAsJsonArray("layers")) withIcon(layer.getAsJsonObject());
            categories.add(category);
        }
        return Reply.json(obj("data", obj("layers", List.of(), "dynamic_layers", categories)));
    }

    private JsonObject withIcon(JsonObject layer) {
        layer.addProperty("icon", s.base + "image/layer/" + layer.get("icon").getAsString() + ".png");
        return layer;
    }

    /** A dynamic layer with its points: the live buses for the bus layer, the data's points for the others. */
    Reply layerPoints(Request r) {
        int id = r.getInt("layerId", 0);
        for (JsonElement c : db.list("layers", "dynamic"))
            for (JsonElement l : c.getAsJsonObject().getAsJsonArray("layers")) {
                JsonObject layer = l.getAsJsonObject();
                if (layer.get("id").getAsInt() != id) continue;
                Object points = id == db.data("layers").get("liveBusLayer").getAsInt() ? s.transit.liveBuses()
                        : db.data("layers").getAsJsonObject("points").get(String.valueOf(id));
                return Reply.json(obj("data", obj("layer", withIcon(layer.deepCopy()), "points", points == null ? List.of() : points)));
            }
        return Reply.json(obj("data", null));
    }
}
