/*
 * Wraps a native offline vector tile layer in a Java object that holds the layer's address in
 * swigCPtr. The two public constructors create the native layer from a package manager plus either
 * a base map style or an asset package, and the wrapper owns the result.
 * swigCreatePolymorphicInstance rebuilds a wrapper from a raw address. delete, which finalize also
 * runs, frees the native layer at most once and then hands over to the parent's delete.
 */
package com.rallevia.layers;

import com.rallevia.packagemanager.CartoPackageManager;
import com.rallevia.utils.AssetPackage;
import com.rallevia.utils.Log;

public class CartoOfflineVectorTileLayer extends CartoVectorTileLayer {
  /**
   * Native address of this layer, or 0 once deleted; the same address is also passed to the parent
   * constructor.
   */
  private transient long swigCPtr;

  public CartoOfflineVectorTileLayer(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(CartoOfflineVectorTileLayer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * An address of 0 gives null, with no native call.
   */
  public static CartoOfflineVectorTileLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    // If a Java object is already bound to this native object, that instance is returned, so a
    // Java subclass and its state survive the round trip.
    Object director = CartoOfflineVectorTileLayerModuleJNI.CartoOfflineVectorTileLayer_swigGetDirectorObject(cPtr, null);
    if (director != null) {
      return (CartoOfflineVectorTileLayer)director;
    }
    String swigClassName = CartoOfflineVectorTileLayerModuleJNI.CartoOfflineVectorTileLayer_swigGetClassName(cPtr, null);
    try {
      Class<?> swigClass = Class.forName("com.rallevia.layers." + swigClassName);
      // The target class must be in com.rallevia.layers and have a (long, boolean) constructor.
      return (CartoOfflineVectorTileLayer)swigClass.getDeclaredConstructor(new Class[]{ Long.TYPE, Boolean.TYPE }).newInstance(new Object[]{ cPtr, cMemoryOwn });
    }
    catch (Exception ex) {
      // Any reflection failure is only logged, and the caller receives null.
      Log.error("Carto Mobile SDK: Could not instantiate class: " + swigClassName + " error: " + ex.getMessage());
    }
    return null;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void finalize() {
    delete();
  }

  @Override
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CartoOfflineVectorTileLayerModuleJNI.delete_CartoOfflineVectorTileLayer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  @Override
  public String swigGetClassName() {
    return CartoOfflineVectorTileLayerModuleJNI.CartoOfflineVectorTileLayer_swigGetClassName(swigCPtr, this);
  }

  @Override
  public Object swigGetDirectorObject() {
    return CartoOfflineVectorTileLayerModuleJNI.CartoOfflineVectorTileLayer_swigGetDirectorObject(swigCPtr, this);
  }

  @Override
  public long swigGetRawPtr() {
    return CartoOfflineVectorTileLayerModuleJNI.CartoOfflineVectorTileLayer_swigGetRawPtr(swigCPtr, this);
  }

  public CartoOfflineVectorTileLayer(CartoPackageManager packageManager, CartoBaseMapStyle style) {
    // The style enum crosses to native as its integer swigValue(), so style must not be null.
    this(CartoOfflineVectorTileLayerModuleJNI.new_CartoOfflineVectorTileLayer__SWIG_0(CartoPackageManager.getCPtr(packageManager), packageManager, style.swigValue()), true);
  }

  public CartoOfflineVectorTileLayer(CartoPackageManager packageManager, AssetPackage assetPackage) {
    this(CartoOfflineVectorTileLayerModuleJNI.new_CartoOfflineVectorTileLayer__SWIG_1(CartoPackageManager.getCPtr(packageManager), packageManager, AssetPackage.getCPtr(assetPackage), assetPackage), true);
  }

}
