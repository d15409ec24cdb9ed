/*
 * Lists the kinds of map source; Gson matches JSON strings against these constant names exactly.
 */
package org.zenvevex.neshan.model.core;

public enum LayerMapItemType {
    offlineVector, onlineVector, onlineVector3D, onlineVectorTraffic,
    offlineRaster, onlineRaster, onlineVectorBaseMap
}
