/*
 * Serializable route node with an id, start and end, line numbers and coordinates; the Jackson
 * annotation leaves null fields out of its JSON.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StdClassFinalNode implements Serializable {
    public String unique_id;
    public String start;
    public Integer start_line;
    public String end;
    public ArrayList<Integer> lines;
    public Double lat;
    public Double lng;
    public Object metadata;
}
