// Stand-in for the map SDK's LineEndType (the SDK is native and can't be had): how lines end.
package com.rallevia.styles;

public enum LineEndType {
    LINE_END_TYPE_NONE,
    LINE_END_TYPE_ROUND
}
