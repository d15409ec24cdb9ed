/*
 * Callback interface whose single method signals that a watched operation expired.
 */
package app.ping;

/**
 * The owner of a ping: told by TimeoutWatcher when its operation ran out of time.
 */
public interface PingClient {

    void onTimeout();
}
