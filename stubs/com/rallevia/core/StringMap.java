// Stand-in for the map SDK's StringMap (the SDK is native and can't be had): a map of strings,
// such as the metadata of an MBTiles file.
package com.rallevia.core;

import java.util.HashMap;

public class StringMap {
    private final HashMap<String, String> map = new HashMap<String, String>();

    public StringMap() {
    }

    public boolean has_key(String key) {
        return map.containsKey(key);
    }

    /** Null when the key is missing. */
    public String get(String key) {
        return map.get(key);
    }

    public void set(String key, String value) {
        map.put(key, value);
    }
}
