/*
 * Wraps a list of node paths, each paired with its metadata, in one serializable object.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * this class holds a list of paths with their meta data
 */
public class StdClassPath2 implements Serializable {
    public ArrayList<StdClassForMetadata> list;
}
