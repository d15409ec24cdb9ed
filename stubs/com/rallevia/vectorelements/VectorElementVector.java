// Stand-in for the map SDK's VectorElementVector (the SDK is native and can't be had): a list of
// vector elements.
package com.rallevia.vectorelements;

import java.util.ArrayList;

public class VectorElementVector {
    private final ArrayList<VectorElement> elements = new ArrayList<VectorElement>();

    public VectorElementVector() {
    }

    public long size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public VectorElement get(int i) {
        return elements.get(i);
    }

    public void add(VectorElement element) {
        elements.add(element);
    }

    /** Frees the native copy in the real SDK; here the garbage collector does that. */
    public void delete() {
    }
}
