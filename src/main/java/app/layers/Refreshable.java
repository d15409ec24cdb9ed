/*
 * Declares a single no-argument refresh operation for implementing classes.
 */
package app.layers;

@Deprecated
public interface Refreshable {
    void refresh();
}
