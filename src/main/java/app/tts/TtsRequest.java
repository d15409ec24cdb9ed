/*
 * Holds a text value in a public field named string.
 */
package app.tts;

public class TtsRequest {
    public String string;

    public TtsRequest(String text) {
        string=text;
    }
}
