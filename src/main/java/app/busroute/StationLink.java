/*
 * Serializable link between a station, a line and its row on that line.
 */
package app.busroute;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class StationLink implements Serializable {
    /**
     * Jackson skips stationId when serializing.
     */
    @JsonIgnore
    public Long stationId;

    public Long linettccId;
    public Long stationRow;
}
