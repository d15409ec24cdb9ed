// Stand-in for the map SDK's BinaryData (the SDK is native and can't be had): a block of bytes.
package com.rallevia.core;

public class BinaryData {
    private final byte[] data;

    /** Keeps a copy, as the native SDK copies the bytes it is given. */
    public BinaryData(byte[] data) {
        this.data = data.clone();
    }

    /** A fresh copy each time: changing it leaves this block as it was. */
    public byte[] getData() {
        return data.clone();
    }
}
