/*
 * Base Java handle over a native package manager, addressed by swigCPtr, with swigCMemOwn deciding
 * whether delete frees it. swigCreatePolymorphicInstance turns a raw pointer into the most
 * specific Java wrapper. equals and hashCode compare native identity rather than Java identity.
 */
package com.rallevia.packagemanager;

import com.rallevia.utils.Log;

/**
* Generic package manager interface.
**/
public class PackageManager {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public static long getCPtr(PackageManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  /**
   * Returns null for 0 and reuses an attached Java director object. Otherwise it loads
   * com.rallevia.packagemanager plus the native class name by reflection and calls that class's
   * (long, boolean) constructor. Any failure is logged and yields null.
   */
  public static PackageManager swigCreatePolymorphicInstance(long cPtr, boolean bFutureUse) {
    if (cPtr == 0) {
      return null;
    }
    Object director = PackageManagerModuleJNI.PackageManager_swigGetDirectorObject(cPtr, null);
    if (director != null) {
      return (PackageManager) director;
    }
    String name = PackageManagerModuleJNI.PackageManager_swigGetClassName(cPtr, null);
    try {
      Class<?> c = Class.forName("com.rallevia.packagemanager." + name);
      java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor(new Class<?>[] { Long.TYPE, Boolean.TYPE });
      Object obj = ctor.newInstance(new Object[] { cPtr, bFutureUse });
      return (PackageManager)obj;
    } catch (Exception e) {
      Log.error("Carto Mobile SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
      return null;
    }
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PackageManagerModuleJNI.delete_PackageManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long swigGetRawPtr() {
    return PackageManagerModuleJNI.PackageManager_swigGetRawPtr(swigCPtr, this);
  }

  public void finalize() {
    delete();
  }

  public boolean equals(Object obj) {
    if (obj instanceof PackageManager) {
        PackageManager other = (PackageManager)obj;
        return other.swigGetRawPtr() == swigGetRawPtr();
    } else {
        return false;
    }
  }

  public int hashCode() {
    // Keeps only the low 32 bits of the raw pointer, so 0x100000010 hashes to 16.
    return (int) swigGetRawPtr();
  }

}
