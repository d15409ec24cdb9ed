/*
 * Sends one request to the given URL and ignores the outcome: the response code is read, the
 * connection is disconnected, and the thread's traffic tag is cleared at the end. Every
 * IOException and RuntimeException is caught, so the caller gets no result and no exception.
 */
package app.ping;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlPinger {
    public static final void sendPing(String pingUrl) {
        try {
            // Tags this thread's sockets so their traffic is counted under this tag in
            // TrafficStats.
            TrafficStats.setThreadStatsTag(263);
            URL url = new URL(pingUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            try {
                // getResponseCode sends the request and waits for the status line; the body is
                // never read.
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    new StringBuilder(65 + String.valueOf(pingUrl).length()).append("Received non-success response code ").append(responseCode).append(" from pinging URL: ").append(pingUrl);
                }
            } finally {
                // Runs even if getResponseCode throws, before the outer catch clauses see the
                // exception.
                connection.disconnect();
            }
        } catch (IndexOutOfBoundsException e) {
            String message = e.getMessage();
            new StringBuilder(32 + String.valueOf(pingUrl).length() + String.valueOf(message).length()).append("Error while parsing ping URL: ").append(pingUrl).append(". ").append(message);
        } catch (IOException | RuntimeException e) {
            String message = e.getMessage();
            new StringBuilder(27 + String.valueOf(pingUrl).length() + String.valueOf(message).length()).append("Error while pinging URL: ").append(pingUrl).append(". ").append(message);
        } finally {
            // Cleared in finally so later traffic on the same thread is not tagged.
            TrafficStats.clearThreadStatsTag();
        }
    }

}
