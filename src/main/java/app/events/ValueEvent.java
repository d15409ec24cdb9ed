/*
 * Event carrying its source and an E payload in a public field.
 */
package app.events;

import java.util.EventObject;

public class ValueEvent<V,E> extends EventObject {

    public E payload;


    public ValueEvent(Object source, E data) {
        super(source);
        this.payload =data;
    }
}
