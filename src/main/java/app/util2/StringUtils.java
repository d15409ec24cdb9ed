/*
 * Stateless static helpers that share two digit tables, in which a digit's index in the string is
 * its value. toPersianDigits and normalizeDigits map between those tables and ASCII digits.
 * toIntOrZero and formatTime pass their input through normalizeDigits first, so Persian or Arabic
 * input parses. Positions are turned from map coordinates into longitude and latitude before they
 * are formatted.
 */
package app.util2;

import android.content.Context;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.rallevia.core.MapPos;

import org.zenvevex.carto.map.android.view.MapView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;

/**
 * Text helpers: emptiness, reading raw resources and assets, preference keys, Persian digits,
 * and the formats the screens show distances, durations, times and positions in.
 */
public class StringUtils {

    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";
    private static final String ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩";

    /**
     * Null, empty and blank texts are all empty.
     */
    public static boolean isEmpty(String text) {
        // trim removes spaces and control characters, so "  " and "\n" both count as empty.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * Reads a stream to its end as UTF-8 and closes it.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 8 KB chunks and decodes only once at the end, so a multi-byte character
            // split across two chunks is still read whole. The finally closes the stream even when
            // reading fails.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }

    /**
     * The text of a raw resource; a read error gives an empty text.
     */
    public static String readRawResource(Context context, int resId) {
        try {
            return readStream(context.getResources().openRawResource(resId));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The text of an asset file; a missing asset or a read error gives an empty text.
     */
    public static String readAsset(Context context, String fileName) {
        try {
            return readStream(context.getAssets().open(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A preference key for a title or name: trimmed, with each run of white space made one "_",
     * so a title always gives the same key.
     */
    public static String toPrefKey(String text) {
        // For example, "  My   Home " gives "My_Home"; null throws.
        return text.trim().replaceAll("\\s+", "_");
    }

    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff stops negative bytes from sign-extending, so each byte gives exactly
                // two hex digits.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn uniformly from 36 letters and digits; a length of 0 gives an
        // empty text.
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * A text that is not a whole number gives 0.
     */
    public static int toIntOrZero(String text) {
        try {
            // Persian "۱۲" becomes "12" and gives 12. A null text fails inside normalizeDigits
            // with NullPointerException and gives 0, and so does a number beyond the int range.
            return Integer.parseInt(normalizeDigits(text).trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static String toPersianDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Only ASCII 0-9 change; the char's offset from '0' picks the matching Persian digit.
            sb.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS.charAt(c - '0') : c);
        }
        return sb.toString();
    }

    /**
     * Persian and Arabic digits become 0-9, for copying and parsing.
     */
    public static String normalizeDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int persian = PERSIAN_DIGITS.indexOf(c);
            int arabic = ARABIC_DIGITS.indexOf(c);
            // Persian digits are checked before Arabic ones; any other character, including an
            // ASCII digit, is kept.
            sb.append(persian >= 0 ? (char) ('0' + persian) : arabic >= 0 ? (char) ('0' + arabic) : c);
        }
        return sb.toString();
    }

    /**
     * Arabic Yeh and Kaf, as map data often has them, become the Persian letters.
     */
    public static String normalizeText(String text) {
        // Only these two letters change; null is passed through.
        return text == null ? null : text.replace('\u064A', '\u06CC').replace('\u0643', '\u06A9');
    }

    /**
     * Metres, for example "850 متر" or "2.4 کیلومتر".
     */
    public static String formatDistance(double meters) {
        // The check comes before rounding, so 999.6 gives "1000" metres rather than kilometres.
        // 1250 gives "1.3", because %.1f rounds half up.
        if (meters < 1000) {
            return String.format(Locale.US, "%d متر", Math.round(meters));
        }
        return String.format(Locale.US, "%.1f کیلومتر", meters / 1000);
    }

    /**
     * Seconds, for example "5 دقیقه" or "1 ساعت و 20 دقیقه".
     */
    public static String formatDuration(long seconds) {
        // Rounded to the nearest minute: 29 s gives 0 and the under-a-minute text, 90 s gives 2
        // minutes, 3600 s gives hours only, and 4800 s gives 1 hour and 20 minutes.
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 1) {
            return "کمتر از 1 دقیقه";
        }
        if (minutes < 60) {
            return String.format(Locale.US, "%d دقیقه", minutes);
        }
        if (minutes % 60 == 0) {
            return String.format(Locale.US, "%d ساعت", minutes / 60);
        }
        return String.format(Locale.US, "%d ساعت و %d دقیقه", minutes / 60, minutes % 60);
    }

    /**
     * A bus time from the server: a clock time loses its seconds ("07:45:00" gives "07:45"), a
     * plain number is minutes from now ("5 دقیقه"), and any other text (a status) is kept.
     */
    public static String formatTime(String time) {
        String text = normalizeDigits(time.trim());
        // The hour may have one or two digits: "7:45:00" keeps two characters after the first
        // colon and gives "7:45". The clock and minute cases return normalized digits; the last
        // case returns the original, untrimmed text.
        if (text.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            return text.substring(0, text.indexOf(':') + 3);
        }
        if (text.matches("\\d+")) {
            return text + " دقیقه";
        }
        return time;
    }

    /**
     * A map (web mercator) position as longitude and latitude.
     */
    public static MapPos convertPosition(MapPos mapPos) {
        return MapView.webMercatorProjection.toWgs84(mapPos);
    }

    /**
     * A longitude/latitude position as "latitude, longitude" with six decimals.
     */
    public static String formatPosition(MapPos lngLat) {
        // Locale.US keeps a '.' decimal mark and ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%.6f, %.6f", lngLat.getY(), lngLat.getX());
    }

    /**
     * A map position as shown on screen: latitude and longitude in Persian digits.
     */
    public static String formatPos(MapPos mapPos) {
        return toPersianDigits(formatPosition(convertPosition(mapPos)));
    }

    public static boolean isValidUrl(String url) {
        // Both checks must pass: the platform's URL check and a full match of Patterns.WEB_URL.
        return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * The web addresses in a text, in order.
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        // Matches do not overlap; a text with no address gives an empty list.
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }
}
