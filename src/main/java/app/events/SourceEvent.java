/*
 * Event carrying only its source object, used by start and finish callbacks.
 */
package app.events;

import java.util.EventObject;

public class SourceEvent extends EventObject {
    public SourceEvent(Object source, int status) {
        super(source);

    }
}
