/*
 * A test for a map element; the layers that implement it return true when they handle the element.
 */
package app.map.overlay;

import com.rallevia.vectorelements.VectorElement;

public interface VectorElementFilter {

    boolean accept(VectorElement element);

}
