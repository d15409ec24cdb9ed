/*
 * Callback pair that reports whether a layer load succeeded or failed; it is marked deprecated.
 */
package app.layers;

@Deprecated
public interface LayerLoadListener {
	void onSuccess();

	void onFailure();
}
