/*
 * Holds a single time string, read by Jackson through auto-detection.
 */
package app.model2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class TimeInfo {
    public String time; // مهر زمانی
}
