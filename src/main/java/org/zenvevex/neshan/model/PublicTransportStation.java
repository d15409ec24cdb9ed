/*
 * Identifies a station by an int id together with a StationType of bus, metro or none.
 */
package org.zenvevex.neshan.model;

public class PublicTransportStation {
    public int id;
    public StationType type;

    public PublicTransportStation(int id, StationType type) {
        this.id = id;
        this.type = type;
    }

    public enum StationType{
        bus, metro, none;
    }
}
