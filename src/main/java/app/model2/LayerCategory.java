/*
 * Describes one category of map layers: id, display order, title, icon, key, tag, its MapLayer
 * list, and active and merged flags. LayersResponse carries a list of these as dynamic_layers.
 * Every field uses a reference type, so any field can be null.
 */
package app.model2;

import java.util.List;

public class LayerCategory {
    private Integer categoryId;
    private Integer order;
    private String title;
    private String icon;
    private String key;
    private String tag;
    private List<MapLayer> layers;
    private Boolean active;
    private Boolean merged;


    /**
     * Sets every field except layers and active, so both stay null until setLayers and setActive
     * are called.
     */
    public LayerCategory(Integer categoryId, Integer order, String title, String icon, String key, String tag, Boolean merged) {
        this.categoryId = categoryId;
        this.order = order;
        this.title = title;
        this.icon = icon;
        this.key = key;
        this.tag = tag;
        this.merged = merged;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getIcon() {
        return icon;
    }

    public String getKey() {
        return key;
    }

    public List<MapLayer> getLayers() {
        return layers;
    }

    public Integer getOrder() {
        return order;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns a Boolean, not a boolean. Unboxing it in a condition throws NullPointerException
     * while active is still null, which is the case after either constructor.
     */
    public Boolean isActive() {
        return active;
    }

    public Boolean isMerged() {
        return merged;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLayers(List<MapLayer> layers) {
        this.layers = layers;
    }

    public void setMerged(Boolean merged) {
        this.merged = merged;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Leaves every field null, so getLayers, isActive and isMerged all return null until the
     * matching setter runs.
     */
    public LayerCategory() {

    }
}
