/*
 * Declares native entry points, backed by the neshan library loaded when the class initializes,
 * that take content as a byte array and, for adding or deleting a point, return a byte array.
 */
package org.zenvevex.nehsan;

import java.util.Map;

public class MVTHandler
{
    static
    {
        System.loadLibrary("neshan");
    }

	public static native byte [] addPoint(int fid, double lon, double lat, Map<String, String> tags,
										  Map<String, String> tags2,  int deleted,  int id,
										  int h, byte [] content);

	public static native byte [] deletePoint(int fid, int fpid,  int h, int i, byte [] content);

	public static native void verify(int bz, int bx, int by, byte [] content);
}
