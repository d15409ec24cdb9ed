/*
 * Checks FileUtils.unzipAsset and isOutsideDirectory. The first test plants a three-byte
 * zurich.mv.db where the unpacked database goes and expects unzipping zurich.zip to replace it.
 * The second checks that a path climbing out with ".." is flagged as outside the target folder,
 * while a nested path is not.
 */
package app.util2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The first start unpacks the shipped database from the assets into the databases folder,
 * replacing what an older version left there; entries that would land outside it are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {

    @Test
    public void shippedDatabaseIsUnpackedOverAnOldOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File databases = new File(app.getApplicationInfo().dataDir, "databases");
        // Creates the folder so the old file can be written before anything else has made it.
        databases.mkdirs();
        File db = new File(databases, "zurich.mv.db");
        FileOutputStream old = new FileOutputStream(db);
        old.write(new byte[]{1, 2, 3});
        old.close();

        FileUtils.unzipAsset(app, "zurich.zip", databases.getPath());

        // Only the length is checked: more than 3 bytes shows that the planted content was not
        // left as it was.
        assertTrue(db.length() > 3);
    }

    @Test
    public void entriesOutsideTheFolderAreRefused() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unzip");
        // "../x" resolves to a sibling of out, so it is outside, while "a/b" stays inside out.
        assertTrue(FileUtils.isOutsideDirectory(out.getPath(), new File(out, "../x")));
        assertFalse(FileUtils.isOutsideDirectory(out.getPath(), new File(out, "a/b")));
    }
}
