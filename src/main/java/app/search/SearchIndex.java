/*
 * Shares one Lucene IndexWriter among callers and supplies the character normalization applied to
 * indexed text. acquire opens the writer on first use and counts its holders. release decrements
 * the count and closes the writer at zero, which commits pending changes, so each acquire must be
 * paired with exactly one release. Both methods are synchronized, so a close cannot interleave
 * with an open.
 */
package app.search;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.util.StemmerUtil;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SearchIndex {

    public static final SearchIndex INSTANCE = new SearchIndex();

    /**
     * Number of acquire calls not yet matched by a release.
     */
    public AtomicInteger refCount = new AtomicInteger(0);
    public IndexWriter writer;

    /**
     * Works on a copy of the characters and cuts the result to the returned length, because
     * removing hamza marks shortens the text.
     */
    public static String normalize(String input) {
        char[] array = input.toCharArray();
        int newLen = normalizeChars(array, array.length);
        return new String(array, 0, newLen);
    }

    /**
     * Rewrites s in place over its first len characters and returns the new length. After a
     * deletion the following characters shift left, so i is stepped back to examine the one now at
     * i; a 3-character input with the mark in the middle returns 2.
     */
    public static int normalizeChars(char[] s, int len) {
        for (int i = 0; i < len; i++) {
            switch (s[i]) {
                case '\u0622': // alef with madda
                    s[i] = '\u0627';
                    break;
                case '\u064a': // arabic yeh
                case '\u0626': // yeh with hamza
                case '\u06d2': // yeh barree
                    s[i] = '\u06cc'; // farsi yeh
                    break;
                case '\u0643': // arabic kaf
                    s[i] = '\u06a9'; // persian kaf
                    break;
                case '\u06c0':
                case '\u06c1':
                    s[i] = '\u0647';
                    break;
                case '\u0654': // hamza above is dropped
                    len = StemmerUtil.delete(s, i, len);
                    i--;
                    break;
                case '\u06f0':
                    s[i] = '0';
                    break;
                case '\u06f1':
                    s[i] = '1';
                    break;
                case '\u06f2':
                    s[i] = '2';
                    break;
                case '\u06f3':
                    s[i] = '3';
                    break;
                case '\u06f4':
                    s[i] = '4';
                    break;
                case '\u06f5':
                    s[i] = '5';
                    break;
                case '\u06f6':
                    s[i] = '6';
                    break;
                case '\u06f7':
                    s[i] = '7';
                    break;
                case '\u06f8':
                    s[i] = '8';
                    break;
                case '\u06f9':
                    s[i] = '9';
                    break;
            }
        }
        return len;
    }

    /**
     * When the count reaches zero the writer is closed, which commits adds and deletes and frees
     * the index lock. A failing close is printed and leaves writer set.
     */
    public synchronized void release() {
        int r = refCount.decrementAndGet();
        if (r == 0) {
            try {
                if (writer != null) {
                    writer.close();
                    refCount.set(0);
                    writer = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the index under the app's databases directory with Lucene 3.6 Persian analysis; the
     * default configuration creates the index when it is absent and appends to it otherwise.
     */
    public final IndexWriter openWriter(Context context) throws IOException {
        PersianAnalyzer analyzer = new PersianAnalyzer(Version.LUCENE_36);
        String dirFile = context.getApplicationInfo().dataDir + "/databases/zurich";
        FSDirectory dir = FSDirectory.open(new File(dirFile));
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, analyzer);
        return new IndexWriter(dir, iwc);
    }

    /**
     * Reuses the open writer, so only one writer holds the directory's write lock.
     */
    public synchronized IndexWriter acquire(Context context) throws IOException {
        if (this.writer == null) {
            this.writer = openWriter(context);
        }
        refCount.incrementAndGet();
        return writer;
    }
}
