/*
 * Wraps one layer's points in a data object returned by getData.
 */
package app.model2;

/**
 * The server's answer with the points of one online layer.
 */
public class LayerPointsResponse {
    private LayerPoints data;

    public LayerPoints getData() {
        return data;
    }
}
