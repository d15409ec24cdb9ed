/*
 * Callback contract for value changes, start and finish notifications, and final results.
 */
package app.events;

public interface Listener<V,E> {


    void  onValueChanged(ValueEvent<V,E>  valueEvent);

    void onStarted(SourceEvent sourceEvent);

    void  onFinished(SourceEvent sourceEvent);

    void onResult(ResultEvent<V>  resultEvent);
}
