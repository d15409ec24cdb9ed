// Stand-in for the app's media and file servers (which can't be had): speech (a silent WAV as
// long as the text would take to say), map tiles and pictures (one colour each, chosen by what was
// asked), street panoramas (the capture of stubs/server/data/panoramas.json nearest to the asked
// point), the service addresses of the city, the plugin list and files (the routing plugin is the
// zip that src/main/sql/make-routing.sh builds), and the app update (a stand-in package, with its
// MD5, named in stubs/server/data/app.json).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.ApiServer.Reply;
import server.ApiServer.Request;

import static server.Api.error;
import static server.Api.obj;
import static server.Api.ok;

/**
 * Answers each media request from app.json and panoramas.json. Plugin zips and the update package
 * are built on first request, then kept in files under their file name, so later downloads and the
 * MD5 in version.json always use the same bytes. The plugin and update methods are synchronized so
 * that two first requests cannot both build the same file.
 */
final class Media {

    private final ApiServer s;
    private final JsonObject app;
    private final Map<String, byte[]> files = new HashMap<>();

    Media(ApiServer s) {
        this.s = s;
        app = s.store.data("app");
    }

    // ---- settings ----

    /** getBaseUrls: the routing and traffic addresses of the served city (all on this server). */
    Reply baseUrls(Request r) {
        if (!app.get("city").getAsString().equalsIgnoreCase(r.get("city", ""))) return error(r, -1, "این شهر پشتیبانی نمی‌شود");
        return ok(r, obj("carRoutingBaseUrl", s.base, "busRoutingBaseUrl", s.base, "bicycleRoutingBaseUrl", s.base,
                "walkRoutingBaseUrl", s.base, "trafficBaseUrl", s.base + "traffic/{zoom}/{x}/{y}"));
    }

    // ---- plugins ----

    /** getPlugin: the plugin list (the app keeps it as plugins.json), each file on this server. */
    Reply plugins() {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : app.getAsJsonArray("plugins")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("fileName", s.base + "plugins/" + p.remove("file").getAsString());
            p.remove("build");
            list.add(p);
        }
        return Reply.json(list);
    }

    /**
     * A listed plugin's file: the one built by make-routing.sh is the offline routing database
     * (routing.zip, built from routing.sql on first use); another plugin is an empty zip.
     */
    synchronized Reply plugin(String name) {
        JsonObject plugin = null;
        for (JsonElement e : app.getAsJsonArray("plugins")) if (e.getAsJsonObject().get("file").getAsString().equals(name)) plugin = e.getAsJsonObject();
        if (plugin == null) return Reply.status(404);
        byte[] bytes = files.get(name);
        if (bytes == null) {
            try {
                bytes = plugin.has("build") ? buildRoutingPlugin() : zip(Map.of());
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            files.put(name, bytes);
        }
        return Reply.bytes("application/zip", bytes);
    }

    private byte[] buildRoutingPlugin() throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("routing-plugin");
        Process process = new ProcessBuilder("sh", s.store.root.resolve("src/main/sql/make-routing.sh").toString(), dir.toString())
                .redirectErrorStream(true).start();
        byte[] log = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("make-routing.sh: " + new String(log, StandardCharsets.UTF_8));
        Path zip = dir.resolve("routing.zip");
        byte[] bytes = Files.readAllBytes(zip);
        Files.delete(zip);
        Files.delete(dir);
        return bytes;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0);
                out.putNextEntry(entry);
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- app update ----

    /** <city>/version.json: the newer version of app.json with its package's address and MD5; the package itself. */
    synchronized Reply update(String city, String file) {
        JsonObject update = app.getAsJsonObject("update");
        if (!app.get("city").getAsString().equals(city)) return Reply.status(404);
        String name = update.get("file").getAsString();
        byte[] apk = files.get(name);
        if (apk == null) {
            try {
                apk = zip(Map.of("version.txt", update.get("version").getAsString().getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            files.put(name, apk);
        }
        if (file.equals(name)) return Reply.bytes("application/vnd.android.package-archive", apk);
        if (!file.equals("version.json")) return Reply.status(404);
        return Reply.json(obj("version", update.get("version").getAsInt(), "url", s.base + city + "/" + name,
                "type", update.get("type").getAsString(), "md5", md5(apk), "target", update.get("target").getAsInt()));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- speech ----

    /** tts?string=..&voice=..: a silent 8 kHz WAV of 0.3 s plus 70 ms per letter of the text. */
    Reply speech(Request r) {
        String text = r.get("string", "");
        if (text.trim().isEmpty()) return Reply.status(400);
        int rate = 8000, samples = (int) (rate * (0.3 + 0.07 * text.codePointCount(0, text.length())));
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        return Reply.bytes("audio/wav", wav.array());
    }

    // ---- pictures ----

    /** A one-colour PNG, its colour chosen by what it shows; an uploaded avatar as it was sent. */
    Reply picture(String kind, String id) {
        if (kind.equals("avatar")) {
            try {
                byte[] avatar = s.accounts.avatarOf(Integer.parseInt(id));
                if (avatar != null) return Reply.bytes("image/png", avatar);
            } catch (NumberFormatException ignored) {
            }
        }
        return Reply.bytes("image/png", png(kind.equals("photo") || kind.equals("camera") ? 320 : 96, kind.equals("photo") || kind.equals("camera") ? 240 : 96, colour(kind + "/" + id)));
    }

    /** A map tile: a one-colour PNG for raster layers (.jpg, .png), an empty vector tile for the others. */
    Reply tile(String layer, int zoom, int x, int y, String extension) {
        // Here zoom, x and y are never read: every tile of a layer is the same colour and every
        // vector tile is empty. A tile server, by contrast, gives each position its own tile.
        if (extension == null) return Reply.bytes("application/x-protobuf", new byte[0]);
        return Reply.bytes("image/png", png(256, 256, colour(layer)));
    }

    private static int colour(String key) {
        int hash = key.hashCode();
        return 0x404040 | (hash & 0x7f7f7f);
    }

    /** A PNG of one RGB colour. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
                byte[] row = new byte[1 + width * 3];
                for (int i = 0; i < width; i++) {
                    row[1 + i * 3] = (byte) (rgb >> 16);
                    row[2 + i * 3] = (byte) (rgb >> 8);
                    row[3 + i * 3] = (byte) rgb;
                }
                for (int j = 0; j < height; j++) z.write(row);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", header.array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---- panoramas ----

    /**
     * GetPanoDataInLayers (body {lng, lat, layers}): the capture of the asked layers nearest to the
     * point, within 200 m, and the captures within 200 m of it; 404 when none.
     */
    Reply panorama(Request r) {
        JsonObject asked = JsonParser.parseString(r.text()).getAsJsonObject();
        double lng = asked.get("lng").getAsDouble(), lat = asked.get("lat").getAsDouble();
        List<Integer> layers = new ArrayList<>();
        if (asked.has("layers")) for (JsonElement l : asked.getAsJsonArray("layers")) layers.add(l.getAsInt());
        List<JsonObject> captures = new ArrayList<>();
        for (JsonElement e : s.store.list("panoramas", "captures")) {
            JsonObject c = e.getAsJsonObject();
            if (layers.isEmpty() || layers.contains(c.get("layer").getAsInt())) captures.add(c);
        }
        captures.sort(Comparator.comparingDouble(c -> Store.meters(lng, lat, c.get("lng").getAsDouble(), c.get("lat").getAsDouble())));
        if (captures.isEmpty() || distance(captures.get(0), lng, lat) > 200) return Reply.status(404);
        JsonObject nearest = captures.get(0);
        List<Object> neighbours = new ArrayList<>();
        for (JsonObject c : captures)
            if (c != nearest && Store.meters(nearest.get("lng").getAsDouble(), nearest.get("lat").getAsDouble(), c.get("lng").getAsDouble(), c.get("lat").getAsDouble()) <= 200)
                neighbours.add(feature(c, lng, lat));
        return Reply.json(obj("Feature", feature(nearest, lng, lat), "Features", neighbours, "PanoProvider", s.base + "PanoService/"));
    }

    private static double distance(JsonObject capture, double lng, double lat) {
        return Store.meters(lng, lat, capture.get("lng").getAsDouble(), capture.get("lat").getAsDouble());
    }

    private static Map<String, Object> feature(JsonObject c, double lng, double lat) {
        return obj("ID", c.get("id").getAsInt(), "Code", c.get("id").getAsInt(), "GUID", c.get("cd").getAsString(), "cd", c.get("cd").getAsString(),
                "CenterX", c.get("lng").getAsDouble(), "CenterY", c.get("lat").getAsDouble(), "Angle", c.get("angle").getAsDouble(),
                "Altitude", c.get("altitude").getAsInt(), "Distance", distance(c, lng, lat), "StrokeDashValue", 0, "TStamp", c.get("time").getAsString());
    }

    /** PanoSphereProvider.ashx?cd=&x=&y=&z=: one piece of a capture's sphere (one colour). */
    Reply panoramaImage(Request r) {
        String cd = r.get("cd", "");
        for (JsonElement e : s.store.list("panoramas", "captures"))
            if (e.getAsJsonObject().get("cd").getAsString().equals(cd))
                return Reply.bytes("image/png", png(256, 256, colour(cd + "/" + r.get("x") + "/" + r.get("y"))));
        return Reply.status(404);
    }
}
