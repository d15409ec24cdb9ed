/*
 * Runs offline full-text searches against an on-disk Lucene index and turns each hit into a
 * MapFeature. search tokenizes the query, builds a query that needs every word plus one requested
 * kind, opens the index, collects the top hits and closes it. toFeature then maps each hit's
 * stored fields and derives display marks from its flag and style.
 */
package app.search;

import android.content.Context;

import com.rallevia.core.MapPos;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import app.feature.MapFeature;

/**
 * The offline search over the index in the databases directory (see SearchIndex). Each document
 * carries a "flag" naming its kind: 0 road, 1 place (written by PointIndexer), 2 bus line,
 * 3 metro line; a search returns only the kinds listed in its types.
 */
public class PlaceSearcher {

    /**
     * Used only to locate the app's data directory, where the index lives.
     */
    public final Context context;

    public PlaceSearcher(Context context) {
        this.context = context;
    }

    public List<MapFeature> search(String query, List<Integer> types) throws IOException, ParseException {
        // Uses a default limit of 100 results.
        return search(query, 100, types);
    }

    /**
     * Every word of the query must match the title, the search text or the layer title of a
     * document; the last word also matches as the start of a word, as it may still be typed.
     * Results come best score first, at most count of them.
     */
    public List<MapFeature> search(String query, int count, List<Integer> types) throws IOException, ParseException {
        // The same analyzer tokenizes the query here and analyzes terms in the parser below, so
        // both steps see identically normalized words.
        PersianAnalyzer analyzer = new PersianAnalyzer(Version.LUCENE_36);
        // numbers are separate words in the index, e.g. "عدالت12" is indexed as "عدالت 12"
        String text = SearchIndex.normalize(query.replaceAll("([0-9\u06f0-\u06f9/]+)", " $1 "));
        List<String> words = new ArrayList<>();
        TokenStream tokens = analyzer.tokenStream("search", new StringReader(text));
        CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
        // The TokenStream must be reset before the first incrementToken, then ended and closed
        // after the last one.
        tokens.reset();
        while (tokens.incrementToken()) {
            // Escaping keeps characters such as +, -, ( or * in the typed text from being parsed
            // as query syntax.
            words.add(QueryParser.escape(term.toString()));
        }
        tokens.end();
        tokens.close();

        List<MapFeature> results = new ArrayList<>();
        // A query that yields no tokens, such as one of only punctuation or stop words, returns an
        // empty list without opening the index.
        if (words.isEmpty()) {
            return results;
        }
        StringBuilder typed = new StringBuilder();
        for (int i = 0; i < words.size() - 1; i++) {
            typed.append(words.get(i)).append(' ');
        }
        String last = words.get(words.size() - 1);
        // For the words [a, b, c] this builds "a b (c OR c*)". With AND as the default, a and b
        // must match as whole words, while c may also match as a prefix.
        typed.append('(').append(last).append(" OR ").append(last).append("*)");
        // Each word is searched in all three fields and matches if any one of them contains it.
        QueryParser parser = new MultiFieldQueryParser(Version.LUCENE_36,
                new String[]{"title", "search", "layer_title"}, analyzer);
        parser.setDefaultOperator(QueryParser.AND_OPERATOR);

        // SHOULD clauses mean that a document needs at least one of the listed flags. With an
        // empty types list the query has no clause, so nothing matches.
        BooleanQuery kinds = new BooleanQuery();
        for (Integer type : types) {
            kinds.add(new TermQuery(new Term("flag", String.valueOf(type))), BooleanClause.Occur.SHOULD);
        }
        BooleanQuery search = new BooleanQuery();
        search.add(parser.parse(typed.toString()), BooleanClause.Occur.MUST);
        search.add(kinds, BooleanClause.Occur.MUST);

        // The index is opened for each search and closed in the finally block, even when searching
        // throws.
        File dir = new File(context.getApplicationInfo().dataDir + "/databases/zurich");
        IndexReader reader = IndexReader.open(FSDirectory.open(dir));
        IndexSearcher searcher = new IndexSearcher(reader);
        try {
            // searcher.doc loads each hit's stored fields before the reader is closed below.
            for (ScoreDoc hit : searcher.search(search, count).scoreDocs) {
                results.add(toFeature(searcher.doc(hit.doc), hit.score));
            }
        } finally {
            searcher.close();
            reader.close();
        }
        return results;
    }

    /**
     * Roads come selected, bus and metro lines locked with their line number as category, bus
     * stations highlighted, transparent places emphasized: the marks PointCache reads.
     */
    public final MapFeature toFeature(Document doc, float score) {
        // id, layer_id, flag, x and y must be stored as numeric text; if one is missing, parseInt
        // or parseDouble throws.
        int flag = Integer.parseInt(doc.get("flag"));
        MapPos position = new MapPos(Double.parseDouble(doc.get("x")), Double.parseDouble(doc.get("y")));
        MapFeature feature = new MapFeature(Integer.parseInt(doc.get("id")), position,
                doc.get("original_title"), doc.get("description"), doc.get("style"), doc.get("type"));
        feature.setNote(doc.get("layer"));
        feature.setLayerId(Integer.parseInt(doc.get("layer_id")));
        // Comparing from the constant's side makes an absent field count as false; for example, a
        // document with no is_transparent is not emphasized.
        feature.setEmphasized("1".equals(doc.get("is_transparent")));
        feature.setScore(score);
        feature.setSelected(flag == 0);
        feature.setLocked(flag == 2 || flag == 3);
        feature.setHighlighted("busstations".equals(doc.get("style")));
        feature.setCategory(doc.get("line_number"));
        return feature;
    }
}
