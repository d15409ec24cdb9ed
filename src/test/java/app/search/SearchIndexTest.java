package app.search;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offline search index: places written by PointIndexer into the index SearchIndex opens are
 * found by a query as the user types it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchIndexTest {

    private Context context;

    @Before
    public void indexPlaces() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PointIndexer indexer = new PointIndexer(context, null);
        IndexWriter writer = SearchIndex.INSTANCE.acquire(context);
        try {
            indexer.addPointDocument(writer, 1, "پارک کوهسنگی", null, "", 59.58, 36.28, "poi",
                    "park", 10, 0, "پارک", null, 2f, null);
            indexer.addPointDocument(writer, 2, "بیمارستان امام رضا", "خیابان ابن سینا", "", 59.60,
                    36.29, "poi", "hospital", 11, 0, "بیمارستان", null, 2f, null);
            indexer.addPointDocument(writer, 3, "کتابخانه مرکزی", null, "", 59.55, 36.31, "poi",
                    "library", 12, 0, "کتابخانه", null, 2f, null);
        } finally {
            // the last release closes the writer, which commits the documents
            SearchIndex.INSTANCE.release();
        }
    }

    /** Ids of the places whose search text matches the query, typed as a user would. */
    private List<String> search(String typed) throws Exception {
        File dir = new File(context.getApplicationInfo().dataDir + "/databases/zurich");
        IndexReader reader = IndexReader.open(FSDirectory.open(dir));
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            QueryParser parser = new QueryParser(Version.LUCENE_36, "search",
                    new PersianAnalyzer(Version.LUCENE_36));
            Query query = parser.parse(SearchIndex.normalize(typed));
            TopDocs hits = searcher.search(query, 10);
            List<String> ids = new ArrayList<>();
            for (ScoreDoc hit : hits.scoreDocs) {
                ids.add(searcher.doc(hit.doc).get("id"));
            }
            searcher.close();
            return ids;
        } finally {
            reader.close();
        }
    }

    @Test
    public void findsPlaceByPersianWordTypedWithArabicLetters() throws Exception {
        // "کوهسنگی" typed with Arabic kaf (U+0643) and Arabic yeh (U+064A)
        List<String> ids = search("\u0643\u0648\u0647\u0633\u0646\u06af\u064a");
        assertEquals(List.of("1"), ids);
    }

    @Test
    public void findsNothingForWordNotInIndex() throws Exception {
        assertEquals(List.of(), search("فرودگاه"));
    }
}
