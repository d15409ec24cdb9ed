/*
 * Holds the key, name and value of one metadata row, in the constructor's parameter order. The
 * getters return them unchanged, and nothing in the class changes them after construction.
 */
package app.model2;

/**
 * One metadata row of a map point: the key it is looked up by, the name shown for it and its
 * value.
 */
public class MetaDataEntry {
    private String key;
    private String name;
    private String value;

    public MetaDataEntry(String key, String name, String value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
