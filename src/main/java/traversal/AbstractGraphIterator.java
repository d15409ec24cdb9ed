/*
 * Keeps the listener list and sends traversal callbacks to listeners in registration order.
 * listenerCount is cached so that callers can skip building events when nobody listens. Subclasses
 * read the reusable and closed flags to decide whether to cross components and whether to reuse
 * event objects. remove() is not supported.
 */
package traversal;

import app.events.Listener;
import app.events.ResultEvent;
import app.events.SourceEvent;
import app.events.ValueEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractGraphIterator<V, E> implements Iterator {

    public boolean reusableEvents = true;
    public List<Listener<V, E>> listeners = new ArrayList<>();
    public boolean closed = false;
    /**
     * Cached size of the list, updated by addTraversalListener; the fire loops run up to this
     * count.
     */
    public int listenerCount = 0;

    public void fireConnectedComponentFinished(SourceEvent e) {
        for (int i = 0; i < listenerCount; i++)
            listeners.get(i).onFinished(e);
    }

    public void addTraversalListener(Listener<V, E> l) {
        // Duplicates, judged by equals, are ignored, so registering the same listener again has no
        // effect.
        if (!listeners.contains(l)) {
            listeners.add(l);
            listenerCount = listeners.size();
        }
    }

    public void fireConnectedComponentStarted(SourceEvent e) {
        for (int i = 0; i < listenerCount; i++)
            listeners.get(i).onStarted(e);
    }

    public void fireEdgeTraversal(ValueEvent<V, E> edgeDetail) {
        for (int i = 0; i < listenerCount; i++)
            listeners.get(i).onValueChanged(edgeDetail);
    }

    public void fireVertexTraversal(ResultEvent<V> vertexDetail) {
        for (int i = 0; i < listenerCount; i++)
            listeners.get(i).onResult(vertexDetail);
    }

    public boolean isReusableEvents() {
        return reusableEvents;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Stores the flag returned by isReusableEvents. The cross-component iterator passes true only
     * when it has no start vertex.
     */
    public void setReusableEvents(boolean avoidReusingEventObjects) {
        this.reusableEvents = avoidReusingEventObjects;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
