/*
 * Wraps a native package manager through its own pointer, nativePtr. delete frees that object when
 * owned and zeroes nativePtr, then lets PackageManager.delete clear the base pointer, so both
 * layers end at 0.
 */
package com.rallevia.packagemanager;

public class CartoPackageManager extends PackageManager {
  public transient long nativePtr;
  public static long getNativePtr(CartoPackageManager obj) {
    return obj == null ? 0 : obj.nativePtr;
  }
  @Override
  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CartoPackageManagerModuleJNI.delete_CartoPackageManager(nativePtr);
      }
      nativePtr = 0;
    }
    super.delete();
  }

  @Override
  public long swigGetRawPtr() {
    return CartoPackageManagerModuleJNI.CartoPackageManager_swigGetRawPtr(nativePtr, this);
  }

  @Override
  public void finalize() {
    delete();
  }
}
