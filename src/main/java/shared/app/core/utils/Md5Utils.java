/*
 * Computes an MD5 digest by streaming the file in 8 KB blocks and compares its hex form with an
 * expected string.
 */
package shared.app.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Checksums of downloaded files.
 */
public class Md5Utils {

    /**
     * True when the file's MD5 digest, as hex, equals md5 (case ignored); false for a missing
     * file, an empty md5 or a read error.
     */
    public static boolean check(String md5, File file) {
        if (md5 == null || md5.isEmpty() || file == null || !file.isFile())
            return false;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read() returns -1 at end of file and never 0 with a non-empty buffer, so > 0 covers
            // the whole file.
            while ((read = in.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
