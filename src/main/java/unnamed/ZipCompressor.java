/*
 * Streams each file into a ZipOutputStream through one shared 8 KB buffer.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive, each under its own file name.
 */
public class ZipCompressor {

    /**
     * Writes the files to zipPath, replacing what was there; false when a file can't be read or
     * the archive can't be written.
     */
    public boolean compress(String[] files, String zipPath) {
        // The archive is created or truncated before any input is opened, so a later failure can
        // leave a partial archive at zipPath.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            for (String path : files) {
                File file = new File(path);
                // Only the bare file name is kept; two inputs with the same name make putNextEntry
                // throw, and the method returns false.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                }
                out.closeEntry();
            }
            // Returning inside the try still closes the stream, which writes the zip's central
            // directory.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
