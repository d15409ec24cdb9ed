// Stand-in for the map SDK's LocalSpatialIndexType (the SDK is native and can't be had): the
// index a local vector data source keeps over its elements.
package com.rallevia.datasources;

public enum LocalSpatialIndexType {
    LOCAL_SPATIAL_INDEX_TYPE_NULL,
    LOCAL_SPATIAL_INDEX_TYPE_KDTREE
}
