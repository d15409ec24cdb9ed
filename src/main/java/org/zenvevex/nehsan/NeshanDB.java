/*
 * Wraps a native handle: the constructor passes its arguments to native init and keeps the
 * returned value, and getConnection hands that value to native code to get a JDBC Connection.
 */
package org.zenvevex.nehsan;

import java.lang.reflect.Field;
import java.sql.Connection;

public class NeshanDB
{
    static
    {
        System.loadLibrary("neshan");
    }

    /**
     * Set once in the constructor and passed back on every connection request.
     */
    private final long internalReference;

    public NeshanDB(Object context, Field dbField, Field zomField, byte [] assetMd5)
    {
        internalReference = init(context, dbField, zomField, assetMd5);
    }

    private native long init(Object context, Field dbField, Field zomField, byte [] assetMd5);

    private native Connection newConnection(long internalReference);

    public Connection getConnection()
    {
        return newConnection(internalReference);
    }
}
