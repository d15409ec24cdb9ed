// Stand-in for the map SDK's ClickType (the SDK is native and can't be had): the kind of a click
// on the map view.
package com.rallevia.ui;

public enum ClickType {
    /** One finger, one short tap. */
    CLICK_TYPE_SINGLE,
    /** One finger held down. */
    CLICK_TYPE_LONG,
    /** One finger, two taps. */
    CLICK_TYPE_DOUBLE,
    /** Two fingers, one short tap. */
    CLICK_TYPE_DUAL
}
