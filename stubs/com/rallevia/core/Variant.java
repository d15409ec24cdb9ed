// Stand-in for the map SDK's Variant (the SDK is native and can't be had): an empty, string or
// integer value. Values read back in another type are converted: "42" reads as 42, 42 as "42",
// "true" as true; a string that is no number reads as 0, an empty Variant as "", 0 and false.
package com.rallevia.core;

public class Variant {
    private final Object value;

    /** The empty value. */
    public Variant() {
        value = null;
    }

    public Variant(String value) {
        this.value = value;
    }

    public Variant(long value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? "" : value.toString();
    }

    public long getLong() {
        if (value instanceof Long) return (Long) value;
        try {
            return Long.parseLong(getString().trim());
        } catch (NumberFormatException e) {
            return (long) getDouble();
        }
    }

    public double getDouble() {
        if (value instanceof Long) return (Long) value;
        try {
            return Double.parseDouble(getString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBool() {
        if (value instanceof Long) return (Long) value != 0;
        return Boolean.parseBoolean(getString().trim());
    }

    /**
     * Only array values have elements, and the values made here are empty, strings or integers,
     * so every index is out of range.
     */
    public Variant getArrayElement(int index) {
        throw new IndexOutOfBoundsException("not an array: index " + index);
    }
}
