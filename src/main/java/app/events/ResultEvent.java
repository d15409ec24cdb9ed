/*
 * Event pairing its source with a V result, readable through the public field or getPayload.
 */
package app.events;

import java.util.EventObject;

public class ResultEvent<V> extends EventObject {

    public V payload;

    public ResultEvent(Object source, V result) {
        super(source);

        payload = result;
    }

    public V getPayload() {
        return payload;
    }
}
