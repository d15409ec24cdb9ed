/*
 * Holds the push-token reply's code and message; asString serializes both back to JSON.
 */
package app.payload;

import com.google.gson.Gson;

/**
 * The server's answer to the notifications' push token.
 */
public class TokenResponse {
    public int code;
    public String message;

    public String asString() {
        return new Gson().toJson(this);
    }
}
