/*
 * Keeps the Lucene search index in step with map points stored in SQL. indexPoint loads one point
 * together with its layer and searchable metadata, and addPointDocument turns that row into a
 * document. Display values are stored but not indexed, a title field and a combined search field
 * are analyzed for matching, and a heavily boosted layer_title field carries the layer name.
 * Document boosts come from the layer. The shared IndexWriter is borrowed from
 * SearchIndex.INSTANCE and returned in a finally block, so its reference count stays balanced.
 * removePoint deletes documents by their id term.
 */
package app.search;

import android.content.Context;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.lucene.document.AbstractField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class PointIndexer {


    public final Context context;
    public final Connection connection;

    public PointIndexer(Context context, Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    /**
     * alterTitle and layerTitle are dereferenced and must be non-null, as must the boxed numbers
     * that are unboxed or turned into strings; description, alterName and relatedTitle may be
     * null.
     */
    public final void addPointDocument(IndexWriter writer, Integer pointId, String alterTitle, String description, String metadata, Double x, Double y, String type, String style, Integer layerId,
                                  Integer isTransparent, String layerTitle, String alterName, float termBoost, String relatedTitle) throws IOException {


        // Surrounds every run of ASCII digits, of the digits normalizeChars maps to 0–9, and of
        // slashes with spaces, so "Block12/4A" becomes "Block 12/4 A" and numbers form separate
        // tokens. The next line collapses repeated spaces and trims.
        String orginalAlterTitle = alterTitle.replaceAll("([0-9\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9/]+)", " $1 ");
        orginalAlterTitle = orginalAlterTitle.replaceAll("( )+", " ").trim();


        Document doc1 = new Document();
        doc1.add(new Field("flag", "1", Field.Store.YES, Field.Index.ANALYZED));
        // Indexed so that removePoint can find the document by its id term.
        doc1.add(new Field("id", pointId.toString(), Field.Store.YES, Field.Index.ANALYZED));
        // Coordinates, style, layer id and description are stored for display only and cannot be
        // searched.
        doc1.add(new Field("x", x.toString(), Field.Store.YES, Field.Index.NO));
        doc1.add(new Field("y", y.toString(), Field.Store.YES, Field.Index.NO));
        doc1.add(new Field("type", type, Field.Store.YES, Field.Index.ANALYZED));
        doc1.add(new Field("style", style, Field.Store.YES, Field.Index.NO));
        doc1.add(new Field("layer_id", layerId.toString(), Field.Store.YES, Field.Index.NO));
        doc1.add(new Field("is_transparent", isTransparent.toString(), Field.Store.YES, Field.Index.ANALYZED));

        if (description != null)
            doc1.add(new Field("description", description, Field.Store.YES, Field.Index.NO));

        if (relatedTitle == null)
            relatedTitle = "";

        StringBuilder search = new StringBuilder();
        search.append(metadata);

        doc1.add(new Field("original_title", orginalAlterTitle, Field.Store.YES, Field.Index.NO));

        // Quotes and parentheses become spaces in the text used for the title field, while the
        // stored original_title keeps them.
        String titleWithoutBrackets = orginalAlterTitle.replaceAll("[\\(\\)\"]", " ");
        String insteadTitle = titleWithoutBrackets;

        // Strips every related title from the name: relatedTitle "Cafe,Shop" turns "Cafe Rose"
        // into "Rose". An empty relatedTitle splits into one empty string, whose removal changes
        // nothing.
        for (String s : relatedTitle.split("[,/]"))
            insteadTitle = insteadTitle.replace(s, "").trim();

        insteadTitle = SearchIndex.normalize(insteadTitle);
        insteadTitle = insteadTitle.trim();

        // For layers whose title contains this fixed word, the layer title is put in front, which
        // also keeps the text above the one-character limit below.
        if (layerTitle.contains("\u0628\u0627\u0646\u06a9")) {
            insteadTitle = layerTitle + ' ' + insteadTitle;
            insteadTitle = insteadTitle.trim();
        }
        // When one character or none is left after removing related titles, the layer title
        // becomes the searchable title and the document boost is halved, so termBoost 4 becomes 2.
        // insteadTitle joins the search text only in the first case.
        if (insteadTitle.length() > 1) {
            doc1.add(new Field("title", titleWithoutBrackets, Field.Store.NO, Field.Index.ANALYZED));
            doc1.setBoost(termBoost);
            search.append(" ").append(insteadTitle);
        } else {
            doc1.add(new Field("title", layerTitle, Field.Store.NO, Field.Index.ANALYZED));
            doc1.setBoost(termBoost / 2);
        }
        // The layer title is always part of the search text, followed by alterName and description
        // when they are present.
        search.append(" ").append(layerTitle).append(" ");

        if (alterName != null) {
            search.append(alterName);
            search.append(" ");
        }

        if (description != null)
            search.append(description);

        // Digit runs are padded again because metadata and description did not pass through the
        // title padding.
        String stringSearch = search.toString()
                .replaceAll("([0-9\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9/]+)", " $1 ");

        stringSearch = SearchIndex.normalize(stringSearch);

        // String.matches needs the whole text to match, so this holds when one of three fixed
        // words W directly follows a non-space character. Each occurrence of all three words then
        // gets a standalone copy, so "XW" becomes "XW W" and W can match as its own token.
        if (stringSearch.matches("\\b(.*)\\S(\u0632\u0627\u062f\u0647|\u0627\u0628\u0627\u062f|\u0634\u0647\u0631)(.*)")) {
            stringSearch = stringSearch.replace("\u0627\u0628\u0627\u062f", "\u0627\u0628\u0627\u062f \u0627\u0628\u0627\u062f");
            stringSearch = stringSearch.replace("\u0634\u0647\u0631", "\u0634\u0647\u0631 \u0634\u0647\u0631");
            stringSearch = stringSearch.replace("\u0632\u0627\u062f\u0647", "\u0632\u0627\u062f\u0647 \u0632\u0627\u062f\u0647");
        }

        AbstractField searchField = new Field("search", stringSearch, Field.Store.NO, Field.Index.ANALYZED);
        // DOCS_ONLY indexes no frequencies or positions, so a match here counts only by presence,
        // and phrase queries cannot use this field.
        searchField.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        searchField.setBoost(0.4f);
        doc1.add(searchField);

        // The stored layer keeps the bare layer title, because alterName is appended only
        // afterwards.
        doc1.add(new Field("layer", layerTitle, Field.Store.YES, Field.Index.NO));

        if (alterName != null && alterName.length() > 0)
            layerTitle += " " + alterName;
        AbstractField layerField = new Field("layer_title", layerTitle, Field.Store.NO, Field.Index.ANALYZED);
        layerField.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        // Boost 8 lets layer-name matches outweigh the search field, which has a boost of 0.4.
        layerField.setBoost(8);
        doc1.add(layerField);

        // Transparent points keep a fifth of their boost, so 2.0 becomes 0.4.
        if (isTransparent == 1) {
            float initialBoost = doc1.getBoost();
            initialBoost = initialBoost * 0.2f / 1.0f;
            doc1.setBoost(initialBoost);
        }

        // Adds the document without deleting earlier ones for the same id; removePoint removes
        // every document carrying that id.
        writer.addDocument(doc1);
    }

    public void indexPoint(int pid) throws IOException, SQLException {

        // Selects one point from the view joined with its layer. All of its metadata values marked
        // IS_SEARCH = 1 are concatenated into search, and the left join leaves search null when
        // there are none. Points whose IS_TRAP is 1 are excluded, and x and y are taken from the
        // geometry.
        String sql = "SELECT " +
                "        v.id as POINT_ID," +
                "        v.NAME," +
                "        v.TITLE," +
                "        v.DESCRIPTION," +
                "        p.v as search," +
                "        v.TYPE," +
                "        v.LAYER_ID," +
                "        v.IS_TRANSPARENT," +
                "        LAYERS.ICON," +
                "        LAYERS.TITLE as layer_title," +
                "        LAYERS.ALTER_NAME," +
                "        LAYERS.Boost AS layer_boost," +
                "        LAYERS.RELATED_TITLES," +
                "       st_x(V.GEOMETRY) AS x," +
                "        st_Y(V.GEOMETRY) AS y " +
                " FROM VIEW_POINTS_DATA v " +
                "       JOIN LAYERS ON v.LAYER_ID = LAYERS.ID" +
                "       LEFT JOIN (SELECT " +
                "                   point_id," +
                "                   group_concat(value) AS v" +
                "                 FROM metadata" +
                "                   JOIN METADATA_DIC ON METADATA.DIC_ID = METADATA_DIC.ID" +
                "                 WHERE IS_SEARCH = 1" +
                "                 GROUP BY point_id" +
                "       ) AS p on v.ID = p.POINT_ID JOIN POINTS ct ON v.ID=ct.ID WHERE ct.IS_TRAP!=1 and v.ID = ?";


        PreparedStatement s = connection.prepareStatement(sql);
        try {
        s.setInt(1, pid);

        ResultSet rs = s.executeQuery();

        // Acquired after the query runs, and released in the finally below even when the point is
        // missing.
        IndexWriter writer = SearchIndex.INSTANCE.acquire(context);
        try {


            {

                // Only the first row is indexed. A missing row raises IllegalStateException, which
                // propagates after the writer is released.
                if (!rs.next())
                    throw new IllegalStateException(" not found inserted point in db : " + pid);
                addPointDocument(writer,
                        rs.getInt("POINT_ID"),
                        rs.getString("title"),
                        rs.getString("description"),
                        rs.getString("search"),
                        rs.getDouble("x"),
                        rs.getDouble("y"),
                        rs.getString("type"),
                        rs.getString("icon"),
                        rs.getInt("layer_id"),
                        rs.getInt("IS_TRANSPARENT"),
                        rs.getString("layer_title"),
                        rs.getString("ALTER_NAME"),
                        rs.getFloat("layer_boost"),
                        rs.getString("related_titles"));
            }
        } finally {
            SearchIndex.INSTANCE.release();
        }

        rs.close();
        } finally {
            s.close();
        }
    }

    /**
     * The deletion is buffered in the writer and committed when the last holder releases it and
     * SearchIndex closes it.
     */
    public void removePoint(int pid) throws IOException {
        Term term1 = new Term("id", Integer.toString(pid));
        IndexWriter writer = SearchIndex.INSTANCE.acquire(context);
        try {
            writer.deleteDocuments(term1);
        } finally {
            SearchIndex.INSTANCE.release();
        }
    }
}
