package app.data.recent;

/**
 * A local store that a pack sync handler writes to: the point store or one of the layer,
 * category, metadata and metro DAOs.
 */
public interface PointCallback {
}
