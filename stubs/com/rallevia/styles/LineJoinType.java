// Stand-in for the map SDK's LineJoinType (the SDK is native and can't be had): how line
// segments are joined.
package com.rallevia.styles;

public enum LineJoinType {
    LINE_JOIN_TYPE_ROUND
}
