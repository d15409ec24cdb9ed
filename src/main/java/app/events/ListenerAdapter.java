/*
 * Implements every Listener callback with an empty body, so subclasses override only the events
 * they need.
 */
package app.events;

public class ListenerAdapter<V,E>  implements  Listener<V,E> {
    @Override
    public void onValueChanged(ValueEvent<V, E> valueEvent) {

    }

    @Override
    public void onStarted(SourceEvent sourceEvent) {

    }

    @Override
    public void onFinished(SourceEvent sourceEvent) {

    }

    @Override
    public void onResult(ResultEvent<V> resultEvent) {

    }
}
