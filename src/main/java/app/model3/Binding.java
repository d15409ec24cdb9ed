/*
 * Binding objects are built from a name and a BindingSource.
 */
package app.model3;

import app.binding.BindingSource;

public class Binding {
    public Binding(String name, BindingSource source) {
    }
}
