/*
 * Abstract base whose subclasses restore their starting state in reset.
 */
package base;

/**
 * An object that can be put back to its initial state and used again.
 */
public abstract class Resettable {

    public abstract void reset();
}
