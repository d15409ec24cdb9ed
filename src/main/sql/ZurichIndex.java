/*
 * Builds a Lucene search index from an H2 database in one pass, reusing the app's indexing code
 * for places and writing simple documents for the other records. main puts its own writer and a
 * reference count of 1 into the SearchIndex singleton, and the release in finally ends that count.
 * Roads, bus lines and metro lines are each placed at ST_POINTONSURFACE of their geometry, a point
 * that lies on the shape itself, unlike a centroid, which can fall off a curved line.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import app.search.PointIndexer;
import app.search.SearchIndex;

/**
 * Run by make-zurich.sh: writes the offline search index of the database DIR/zurich (zurich.mv.db)
 * into the folder DIR/zurich/, unzipped with it into the app's databases directory, where
 * app.search.SearchIndex opens it and app.search.PlaceSearcher reads it. Places (flag 1) are
 * indexed by the app's own PointIndexer, as PointStore does for each place it saves; roads
 * (flag 0), bus lines (2) and metro lines (3) get documents of the same fields.
 *   java -cp CP ZurichIndex.java DIR
 */
public class ZurichIndex {

    public static void main(String[] args) throws Exception {
        // Made absolute so the JDBC URL and the index path do not depend on the working directory.
        String dir = new File(args[0]).getAbsolutePath();
        // ACCESS_MODE_DATA=r opens the data read-only, so the run cannot change the database
        // shipped beside the index.
        Connection connection = DriverManager.getConnection("jdbc:h2:" + dir + "/zurich;ACCESS_MODE_DATA=r", "sa", "");
        // the writer SearchIndex.openWriter would open on a device, held for the whole run as
        // PackSyncManager holds it for a batch of packs, so PointIndexer needs no Context here
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(dir + "/zurich")),
                new IndexWriterConfig(Version.LUCENE_36, new PersianAnalyzer(Version.LUCENE_36)));
        SearchIndex.INSTANCE.writer = writer;
        // This count of 1 stands for the run's own hold; the release in finally ends it.
        SearchIndex.INSTANCE.refCount.set(1);
        try {
            PointIndexer indexer = new PointIndexer(null, connection);
            // IS_TRAP != 1 leaves out rows flagged as traps; a NULL IS_TRAP also fails this test
            // in SQL, so those rows are skipped too.
            ResultSet points = connection.createStatement().executeQuery("SELECT ID FROM POINTS WHERE IS_TRAP != 1 ORDER BY ID");
            while (points.next()) {
                // Each place id goes through the same indexing as a place saved in the app.
                indexer.indexPoint(points.getInt(1));
            }
            // road kinds as PointCache.getIconName names them
            ResultSet roads = connection.createStatement().executeQuery("SELECT ID, TITLE,"
                    + " CASE \"TYPE\" WHEN 0 THEN 'square' WHEN 1 THEN 'highway' WHEN 2 THEN 'boulevard' WHEN 4 THEN 'alley' ELSE 'street' END AS KIND,"
                    + " ST_X(ST_POINTONSURFACE(GEOMETRY)) AS X, ST_Y(ST_POINTONSURFACE(GEOMETRY)) AS Y FROM ROADS ORDER BY ID");
            // The KIND computed by the CASE becomes both the type and the style field.
            while (roads.next()) {
                add(writer, 0, roads.getInt("ID"), roads.getDouble("X"), roads.getDouble("Y"), roads.getString("KIND"),
                        roads.getString("TITLE"), "معابر", null);
            }
            ResultSet buses = connection.createStatement().executeQuery("SELECT ID, LINE_NUMBER, TITLE,"
                    + " ST_X(ST_POINTONSURFACE(GEOMETRY)) AS X, ST_Y(ST_POINTONSURFACE(GEOMETRY)) AS Y FROM BUS_LINES ORDER BY ID");
            while (buses.next()) {
                // Drops a trailing .0 from numeric line numbers, e.g. 12.0 becomes 12.
                String number = buses.getString("LINE_NUMBER").replace(".0", "");
                // The title gets the line number in front, between the fixed label and the line's
                // own title, so a search for the number finds the line.
                add(writer, 2, buses.getInt("ID"), buses.getDouble("X"), buses.getDouble("Y"), "bus",
                        "خط " + number + " : " + buses.getString("TITLE"), "اتوبوس", number);
            }
            ResultSet metros = connection.createStatement().executeQuery("SELECT LINENUMBER, TITLE, ORIGIN, DESTINATION,"
                    + " ST_X(ST_POINTONSURFACE(GEOMETRY)) AS X, ST_Y(ST_POINTONSURFACE(GEOMETRY)) AS Y FROM METRO_LINES ORDER BY ID");
            while (metros.next()) {
                // Metro documents use the line number as their id, not the row ID, and their title
                // joins the name with origin-destination.
                add(writer, 3, metros.getInt("LINENUMBER"), metros.getDouble("X"), metros.getDouble("Y"), "metro",
                        metros.getString("TITLE") + " " + metros.getString("ORIGIN") + "-" + metros.getString("DESTINATION"),
                        "مترو", metros.getString("LINENUMBER"));
            }
        } finally {
            // the last release closes the writer, which commits the documents
            SearchIndex.INSTANCE.release();
        }
        // Reached only after the writer's release in finally.
        connection.close();
    }

    /**
     * Stored fields carry what a hit displays; indexed fields are what queries match, and title,
     * search and layer_title are indexed but not stored.
     */
    static void add(IndexWriter writer, int flag, int id, double x, double y, String kind, String title,
                    String layer, String lineNumber) throws Exception {
        Document doc = new Document();
        // flag and id are both stored and searchable, so a hit can be traced back to its source
        // table and row.
        doc.add(new Field("flag", String.valueOf(flag), Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("id", String.valueOf(id), Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("x", String.valueOf(x), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("y", String.valueOf(y), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("type", kind, Field.Store.YES, Field.Index.ANALYZED));
        // type and style both hold the kind; only type is searchable.
        doc.add(new Field("style", kind, Field.Store.YES, Field.Index.NO));
        // Fixed values, since these records have no layer or transparency of their own.
        doc.add(new Field("layer_id", "0", Field.Store.YES, Field.Index.NO));
        doc.add(new Field("is_transparent", "0", Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("original_title", title, Field.Store.YES, Field.Index.NO));
        doc.add(new Field("title", title, Field.Store.NO, Field.Index.ANALYZED));
        // Runs of Latin or Persian digits and slashes are padded with spaces so numbers form their
        // own tokens, e.g. A12B becomes A 12 B. The layer name is appended so a search for the
        // layer word finds every record in it, and then normalize is applied.
        String search = SearchIndex.normalize((title + " " + layer).replaceAll("([0-9\u06f0-\u06f9/]+)", " $1 "));
        doc.add(new Field("search", search, Field.Store.NO, Field.Index.ANALYZED));
        doc.add(new Field("layer", layer, Field.Store.YES, Field.Index.NO));
        doc.add(new Field("layer_title", layer, Field.Store.NO, Field.Index.ANALYZED));
        if (lineNumber != null) {
            // Only bus and metro documents carry a line number.
            doc.add(new Field("line_number", lineNumber, Field.Store.YES, Field.Index.NO));
        }
        writer.addDocument(doc);
    }
}
