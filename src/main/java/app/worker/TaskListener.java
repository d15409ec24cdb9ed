/*
 * Callbacks for a request's retries, stop, delays, received data chunks and final response.
 */
package app.worker;

public interface TaskListener
{
	void onRetry(String request, int attempt);
	void onStop(String request);
	void onDelay(String request, long delay);
	void onData(String requestUrl, byte[] buffer, long offset);
	void onResponse(String requestUrl, String data, int code, byte[] content);
}
