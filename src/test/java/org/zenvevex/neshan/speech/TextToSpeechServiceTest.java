/*
 * Creates a fresh TextToSpeechService before each test, with a speech folder under its cache
 * directory. One test feeds canPlayNow a sequence of times. The other fills the folder with 135
 * empty prompt files and records a last-use time for each, plus a key count, in the TTS
 * preferences. It then calls trimCache and checks which files remain and what count is stored.
 */
package org.zenvevex.neshan.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice prompts: a late one is not played after a newer one, and the least recently used cached
 * ones are dropped when the cache grows.
 */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechServiceTest {

    private TextToSpeechService service;
    private File speechDir;

    @Before
    public void createService() {
        service = Robolectric.buildService(TextToSpeechService.class).create().get();
        speechDir = new File(service.getCacheDir(), "speech");
        speechDir.mkdirs();
    }

    /** A prompt asked for before the last one played (its download came late) is not played. */
    @Test
    public void latePromptIsNotPlayedAfterANewerOne() {
        assertTrue(service.canPlayNow(2000));
        // 1000 is earlier than the 2000 already accepted, so it is refused. 3000 is later than
        // both, so it passes whether or not the refusal changed anything.
        assertFalse(service.canPlayNow(1000));
        assertTrue(service.canPlayNow(3000));
    }

    /** Trimming keeps the 133 most recently used prompts and deletes the older ones. */
    @Test
    public void trimDeletesLeastRecentlyUsed() throws IOException {
        SharedPreferences.Editor editor = service.getSharedPreferences("TTS", 0).edit();
        for (int i = 1; i <= 135; i++) {
            assertTrue(new File(speechDir, "p" + i).createNewFile());
            // The stored value is the prompt's last-use time: p1 gets 1001 and is the oldest, p135
            // gets 1135 and is the newest.
            editor.putLong("file_p" + i, 1000L + i);
        }
        // commit() writes synchronously, so trimCache reads all 135 times and the count.
        editor.putInt("key_count", 135).commit();

        service.trimCache();

        // 135 − 133 = 2, so the two oldest, p1 and p2, are the ones deleted.
        assertFalse(new File(speechDir, "p1").exists());
        assertFalse(new File(speechDir, "p2").exists());
        assertTrue(new File(speechDir, "p3").exists());
        assertTrue(new File(speechDir, "p135").exists());
        assertEquals(133, service.getSharedPreferences("TTS", 0).getInt("key_count", 0));
    }
}
