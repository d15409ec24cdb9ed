/*
 * Wraps a ValueSupplier so that the delegate's get runs once and its result is cached for later
 * calls. get uses double-checked locking on the volatile initialized flag, then drops the delegate
 * reference. toString describes either the pending delegate or the cached value.
 */
package analytics;

import java.util.Objects;

public final class MemoizingSupplier implements ValueSupplier {
    public MemoizingSupplier(ValueSupplier delegate) {
        this.delegate = Objects.requireNonNull(delegate);
    }

    public volatile ValueSupplier delegate;
    public volatile boolean initialized;

    public Object value;


    @Override
    public final String toString() {
        Object delegate = this.delegate;
        // A null delegate means get has already finished, so the cached value is shown instead; a
        // value of 42 prints as Suppliers.memoize(<supplier that returned 42>).
        if (delegate == null) {
            String s = String.valueOf(value);
            StringBuilder ns = new StringBuilder(s.length() + 25);
            ns.append("<supplier that returned ");
            ns.append(s);
            ns.append(">");
            delegate = ns.toString();
        }
        Object obj = delegate;
        String s = obj.toString();
        StringBuilder ns = new StringBuilder(s.length() + 19);
        ns.append("Suppliers.memoize(");
        ns.append(s);
        ns.append(")");
        return ns.toString();
    }

    @Override
    public final Object get() {
        // The first unlocked check skips the monitor once initialized; the second check inside the
        // lock stops two racing threads from both calling the delegate. If delegate.get throws,
        // initialized stays false and a later call tries again.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    ValueSupplier delegate = this.delegate;
                    delegate.getClass();
                    Object t = delegate.get();
                    value = t;
                    // value is written before the volatile flag, so a thread that reads
                    // initialized as true also sees value.
                    initialized = true;

                    // Releasing the delegate lets it be collected; toString relies on this null to
                    // tell that the value is cached.
                    this.delegate = null;
                    return t;
                }
            }
        }
        return value;
    }
}
