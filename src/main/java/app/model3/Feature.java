/*
 * An Item identified by a source and an id, joined as the key "source:id". Constructors that take
 * a Class build a local feature whose source is "LOCAL_" plus the class's simple name and whose id
 * comes from a static counter. The label prefers the alias over the name, and equality is decided
 * by keys, either directly or through children.
 */
package app.model3;

import java.util.ArrayList;
import java.util.List;

public class Feature implements Item {

    /**
     * Shared by every class's local features, so ids are unique across all sources built from a
     * Class: the first local feature gets id "0", the next "1", and so on.
     */
    public static int idCounter;
    public String source;
    public String id;
    public String name;
    public String alias;
    public List<Item> children;

    public static int nextId() {
        return idCounter++;
    }

    public Feature(String source, String id, String name) {
        this(source, id, name, null, null, null);
    }

    public Feature(String source, String id, String name, String alias) {
        this(source, id, name, alias, null, null);
    }

    /**
     * children may be null; getChildren then stands in an empty list.
     */
    public Feature(String source, String id, String name, String alias, String category, List<Item> children) {
        this.source = source;
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.children = children;
    }

    public Feature(Class clazz) {
        this("LOCAL_" + clazz.getSimpleName(), nextId() + "", "UNKNOWN", null, null, null);
    }

    public Feature(Class clazz, String name) {
        this("LOCAL_" + clazz.getSimpleName(), nextId() + "", name, null, null, null);
    }

    public Feature(Class clazz, String name, String alias) {
        this("LOCAL_" + clazz.getSimpleName(), nextId() + "", name, alias, null, null);
    }

    public Feature(Class clazz, String name, String alias, List<Item> children) {
        this("LOCAL_" + clazz.getSimpleName(), nextId() + "", name, alias, null, children);
    }

    @Override
    public String getLabel() {
        return alias == null ? name : alias;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getKey() {
        return source + ":" + id;
    }

    @Override
    public String getSource() {
        return source;
    }

    /**
     * Two features are equal when their keys match, when either has a child whose key is the
     * other's key, or when they share a child key. For example, "s:1" with child "s:9" equals
     * "s:2" with child "s:9", even though "s:1" and "s:2" differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Feature) {
            Feature that = ((Feature) obj);
            if (this.getKey().equals(that.getKey())) {
                return true;
            } else {
                for (Item item1 : that.getChildren()) {
                    if (item1.getKey().equals(this.getKey())) {
                        return true;
                    }
                }
                for (Item item : this.getChildren()) {
                    if (item.getKey().equals(that.getKey())) {
                        return true;
                    }
                    for (Item item1 : that.getChildren()) {
                        if (item1.getKey().equals(this.getKey())) {
                            return true;
                        }
                        if (item.getKey().equals(item1.getKey())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * When children is null, each call returns a new empty list, so items added to it are not
     * kept.
     */
    public List<Item> getChildren() {
        return children == null ? new ArrayList<Item>() : children;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Features with different keys can be equal through their children, so no key or child
        // data can feed the hash without breaking the equals contract.
        int i = 77;
        return i;
    }

    @Override
    public String toString() {
        // For example "[LOCAL_Foo:3] Road" for a local feature built from class Foo with name
        // "Road".
        return "[" + source + ":" + id + "] " + name + "";
    }

}
