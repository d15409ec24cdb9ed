/*
 * Single-method source of a value; MemoizingSupplier caches one.
 */
package analytics;

public interface ValueSupplier {
    Object get();
}
