/*
 * Wraps the layers menu in a single data object, which getData returns as read.
 */
package app.model2;

/**
 * The server's answer with the layers menu, {data: {layers: [...], dynamic_layers: [...]}}; it is
 * also what the app keeps as MENU_DYNAMIC_LAYERS.
 */
public class LayerCategoriesResponse {
    private LayersResponse data;

    public LayersResponse getData() {
        return data;
    }
}
