/*
 * Pairs a route's metadata with its ordered list of final nodes in one serializable object.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;
import java.util.ArrayList;

public class StdClassForMetadata implements Serializable {
    public StdClassMetaData metadata;
    public ArrayList<StdClassFinalNode> path;
}
