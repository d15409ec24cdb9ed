// Stand-in for the map SDK's StringVariantMap (the SDK is native and can't be had): the
// metadata of a vector element, from keys to Variants.
package com.rallevia.core;

import java.util.HashMap;

public class StringVariantMap {
    private final HashMap<String, Variant> map;

    public StringVariantMap() {
        map = new HashMap<String, Variant>();
    }

    public StringVariantMap(StringVariantMap other) {
        map = new HashMap<String, Variant>(other.map);
    }

    public boolean has_key(String key) {
        return map.containsKey(key);
    }

    /** Null when the key is missing. */
    public Variant get(String key) {
        return map.get(key);
    }

    public void set(String key, Variant value) {
        map.put(key, value);
    }
}
