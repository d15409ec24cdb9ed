/*
 * Formats one titled fare amount as an HTML snippet.
 */
package app.routing;

/**
 * One fare row of a route section: its title and its amount in toman, shown as HTML by toString.
 */
public class PriceItem2 {
    public String title;
    public String value;

    public PriceItem2(String title, String value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public String toString() {
        // The title is bold and green and the value follows unchanged with a fixed unit word, so
        // callers must render the result as HTML.
        return String.format("<font color='#10c074'><b>%s</b></font>: %s \u062a\u0648\u0645\u0627\u0646", title, value);
    }
}
