/*
 * Helpers for files on Android storage: deleting trees (one variant keeps any entry named
 * "plugins"), clearing the app cache, Base64-encoding a file, extracting a zip asset into a
 * directory, and reading files from disk or the cache directory. deleteRecursively and
 * isOutsideDirectory support unzipAsset, and readBytes supports encodeFileToBase64. The only state
 * is on disk.
 */
package app.util2;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	/**
	 * Deletes children depth-first, then the directory itself; any exception along the way is
	 * printed and swallowed, so callers get no failure signal.
	 */
	public static void deleteRecursively(File file) {
		try {
			if (file.exists()) {
				for (File child : file.listFiles()) {
					if (child.isDirectory()) {
						deleteRecursively(child);
					}
					child.delete();
				}

				file.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static boolean deleteFile(File file) {
		return file != null && file.isFile() && file.delete();
	}
	
	public static void clearCache(Context context) {
		try {
			File f = context.getCacheDir();
			// Cache contents are removed except entries named "plugins", and the boolean result is
			// ignored.
			deleteExcludingPlugins(f);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false on null or a missing path, and stops at the first child that fails to delete,
	 * leaving later siblings in place.
	 */
	public static boolean deleteExcludingPlugins(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
				// The match ignores case and applies at every depth, so a directory holding a kept
				// "plugins" entry can't be removed and its delete returns false.
				if(!child.equalsIgnoreCase("plugins")){
					boolean success = deleteExcludingPlugins(new File(dir, child));
					if (!success) {
						return false;
					}
				}
				
			}
			return dir.delete();
		} else if (dir != null && dir.isFile()) {
			return dir.delete();
		} else {
			return false;
		}
	}
	

	public static String encodeFileToBase64(File file) {
		final byte[] bytes=readBytes(file);
		// Base64.DEFAULT inserts line breaks into long output, so the result is multi-line for
		// larger files.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}



	public static void unzipAsset(Context context, String zipName, String outputDir) throws IOException {
		final InputStream fin = context.getAssets().open(zipName);
		final ZipInputStream zin = new ZipInputStream(fin);

		File dir = new File(outputDir);
		if(!dir.exists()) dir.mkdirs();
		ZipEntry ze = null;
		// Each entry is checked against outputDir before anything is written; an escaping entry
		// ends extraction and leaves earlier entries in place.
		while ((ze = zin.getNextEntry()) != null) {
			if (ze.isDirectory()) {
				File newDir = new File(outputDir, ze.getName());
				if (isOutsideDirectory(outputDir, newDir)) {
					return;
				}
				// An existing directory of the same name is emptied first, so its old contents are
				// replaced rather than merged.
				deleteRecursively(newDir);
				newDir.mkdirs();
			} else {
				File f = new File(outputDir, ze.getName());
				if (isOutsideDirectory(outputDir, f)) {
					return;
				}
				if(f.exists()) f.delete();
				final FileOutputStream fout = new FileOutputStream(outputDir+"/"+ze.getName());
				byte[] buffer=new byte[10*1024];
				int read;
				// Copies the current entry in 10 KiB chunks until getNextEntry's stream reports no
				// more data.
				while ((read = zin.read(buffer)) > 0) {
					fout.write(buffer, 0, read);
				}
				fout.flush();
				fout.close();
			}
		}
		zin.close();
		fin.close();
	}
	
	public static byte[] readBytes(File file){
		// The array size comes from file.length() cast to int, and a single read call fills it; an
		// IOException makes the method return null.
		int size = (int) file.length();
		byte[] bytes = new byte[size];

		try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
			buf.read(bytes, 0, bytes.length);
			buf.close();
			return bytes;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Compares canonical paths by string prefix; with outputDir /data/x, entry "../y" resolves to
	 * /data/y, which lacks the prefix, so it returns true.
	 */
	public static boolean isOutsideDirectory(String outputDir, File newDir) throws IOException {
		String canonicalDestinationPath = new File(outputDir).getCanonicalPath();
		String canonicalDestinationFile = newDir.getCanonicalPath();
		if (!canonicalDestinationFile.startsWith(canonicalDestinationPath)) {
			return true;
		}
		return false;
	}

    /**
     * Returns "" when the file is missing or any read fails; otherwise the bytes are decoded as
     * UTF-8.
     */
    public static String readCacheFile(Context context, String name)
    {
        File resultFile = new File(context.getCacheDir(), name);
        if (!resultFile.exists())
            return "";

        FileInputStream fis = null;
        String result = null;
        try
        {
            fis = new FileInputStream(resultFile);
            // The buffer is sized from available() and filled with one read call.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException ignored) { }
        }
        return result;
    }

}
