/*
 * Reads a binary table from a stream that maps integer ids to integer types. readMap reads a
 * four-byte version and then a one-byte count of types. For each type, readEntry reads a tagged
 * count and that many tagged deltas, and readValue decodes each tagged number. An IOException
 * gives an empty map.
 */
package app.map.geo;

import android.annotation.SuppressLint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class BinaryMapReader {

    public final DataInputStream input;

    /**
     * Set by readMap from the first four bytes and 0 until then.
     */
    public int version;

    public BinaryMapReader(InputStream inputStream) {
        input = new DataInputStream(inputStream);
    }

    @SuppressLint("UseSparseArrays")
    public Map<Integer, Integer> readMap() {
        try {
            Map<Integer, Integer> map = new HashMap<>();
            // The version must come first, because the type count and entries follow it directly
            // with no header.
            version = readIntValue();
            readEntries(map);
            return map;
        } catch (IOException ex) {
            // When the stream ends early or fails, the error is logged and an empty map is
            // returned, so a failed read looks like an empty table.
            Logger.getLogger(BinaryMapReader.class.getName()).log(Level.SEVERE, null, ex);
            return new HashMap<>();
        }
    }

    public final void readEntries(Map<Integer, Integer> map) throws IOException {
        // The count is one unsigned byte, so there are at most 255 types.
        int typesCount = input.readUnsignedByte();
        for (int i = 0; i < typesCount; i++) {
            readEntry(map, readIntValue());
        }
    }

    public final int readIntValue() throws IOException {
        return input.readInt();
    }

    public int getVersion() {
        return version;
    }

    /**
     * Ids are delta-coded, and the running sum restarts at 0 for each type: deltas 5, 3, 2 give
     * ids 5, 8 and 10. A later type put under the same id replaces the earlier one.
     */
    public final void readEntry(Map<Integer, Integer> map, int type) throws IOException {
        int idsCount = readValue();
        int id = 0;
        for (int i = 0; i < idsCount; i++) {
            id += readValue();
            map.put(id, type);
        }
    }

    public final int readValue() throws IOException {
        // A tag byte of 1, 2 or 4 gives the width of the unsigned byte, unsigned short or signed
        // int that follows. Any other tag throws IllegalStateException, which readMap's
        // IOException handler does not catch.
        byte type = input.readByte();
        switch (type) {
            case 1:
                return input.readUnsignedByte();
            case 2:
                return input.readUnsignedShort();
            case 4:
                return input.readInt();
            default:
                throw new IllegalStateException("run supported byte read:" + type);
        }
    }
}
