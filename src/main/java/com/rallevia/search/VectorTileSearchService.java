/*
 * Java side of a native search over vector tiles, built from a TileDataSource and a
 * VectorTileDecoder. It is open to subclassing through a director connection made in the public
 * constructor. findFeatures runs a SearchRequest and returns a VectorTileFeatureCollection. The
 * min and max zoom setters write straight to the native service, and the getters return new owning
 * wrappers, or null for a zero pointer. swigCMemOwn, changed by the ownership switches and
 * director disconnect, decides whether delete frees the native object.
 */
package com.rallevia.search;

import com.rallevia.datasources.TileDataSource;
import com.rallevia.geometry.VectorTileFeatureCollection;
import com.rallevia.utils.Log;
import com.rallevia.vectortiles.VectorTileDecoder;

public class VectorTileSearchService {
  /**
   * Native address; 0 after delete, and getCPtr also gives 0 for a null wrapper.
   */
  private transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public VectorTileSearchService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(VectorTileSearchService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  /**
   * Lookup order: a zero pointer gives null, then an attached director is used, then reflection on
   * com.rallevia.search plus the native class name. For example, a reported
   * VectorTileSearchService loads com.rallevia.search.VectorTileSearchService. Failures are logged
   * and give null.
   */
  public static VectorTileSearchService swigCreatePolymorphicInstance(long cPtr, boolean bFutureUse) {
    if (cPtr == 0) {
      return null;
    }
    Object director = VectorTileSearchServiceModuleJNI.VectorTileSearchService_swigGetDirectorObject(cPtr, null);
    if (director != null) {
      return (VectorTileSearchService) director;
    }
    String name = VectorTileSearchServiceModuleJNI.VectorTileSearchService_swigGetClassName(cPtr, null);
    try {
      Class<?> c = Class.forName("com.rallevia.search." + name);
      java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor(new Class<?>[] { Long.TYPE, Boolean.TYPE });
      Object obj = ctor.newInstance(new Object[] { cPtr, bFutureUse });
      return (VectorTileSearchService)obj;
    } catch (Exception e) {
      Log.error("Carto Mobile SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
      return null;
    }
  }

  /**
   * Clears ownership before the native free and zeroes the pointer even when not owned. A second
   * call, such as from finalize after an explicit delete, therefore does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VectorTileSearchServiceModuleJNI.delete_VectorTileSearchService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void finalize() {
    delete();
  }

  public VectorTileSearchService(TileDataSource dataSource, VectorTileDecoder decoder) {
    this(VectorTileSearchServiceModuleJNI.new_VectorTileSearchService(TileDataSource.getCPtr(dataSource), dataSource, VectorTileDecoder.getCPtr(decoder), decoder), true);
    // Runs after this(...) stores the new pointer, linking this Java object to the native service
    // it owns.
    VectorTileSearchServiceModuleJNI.VectorTileSearchService_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public VectorTileFeatureCollection findFeatures(SearchRequest request) {
    // Subclasses take the explicit base path, so super.findFeatures inside an override runs the
    // base search instead of recursing into the override.
    long cPtr = (getClass() == VectorTileSearchService.class) ? VectorTileSearchServiceModuleJNI.VectorTileSearchService_findFeatures(swigCPtr, this, SearchRequest.getCPtr(request), request) : VectorTileSearchServiceModuleJNI.VectorTileSearchService_findFeaturesSwigExplicitVectorTileSearchService(swigCPtr, this, SearchRequest.getCPtr(request), request);
    return (cPtr == 0) ? null : VectorTileFeatureCollection.swigCreatePolymorphicInstance(cPtr, true);
  }

  public TileDataSource getDataSource() {
    long cPtr = VectorTileSearchServiceModuleJNI.VectorTileSearchService_getDataSource(swigCPtr, this);
    return (cPtr == 0) ? null: TileDataSource.swigCreatePolymorphicInstance(cPtr, true);
  }

  public int getMaxZoom() {
    return VectorTileSearchServiceModuleJNI.VectorTileSearchService_getMaxZoom(swigCPtr, this);
  }

  public int getMinZoom() {
    return VectorTileSearchServiceModuleJNI.VectorTileSearchService_getMinZoom(swigCPtr, this);
  }

  public VectorTileDecoder getTileDecoder() {
    long cPtr = VectorTileSearchServiceModuleJNI.VectorTileSearchService_getTileDecoder(swigCPtr, this);
    return (cPtr == 0) ? null: VectorTileDecoder.swigCreatePolymorphicInstance(cPtr, true);
  }

  public void setMaxZoom(int maxZoom) {
    // Passed through unchecked; the Java side enforces no ordering against the min zoom.
    VectorTileSearchServiceModuleJNI.VectorTileSearchService_setMaxZoom(swigCPtr, this, maxZoom);
  }

  public void setMinZoom(int minZoom) {
    VectorTileSearchServiceModuleJNI.VectorTileSearchService_setMinZoom(swigCPtr, this, minZoom);
  }

  public void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public String swigGetClassName() {
    return VectorTileSearchServiceModuleJNI.VectorTileSearchService_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return VectorTileSearchServiceModuleJNI.VectorTileSearchService_swigGetDirectorObject(swigCPtr, this);
  }

  public long swigGetRawPtr() {
    return VectorTileSearchServiceModuleJNI.VectorTileSearchService_swigGetRawPtr(swigCPtr, this);
  }

  public void swigReleaseOwnership() {
    // After release, delete only zeroes the pointer; swigTakeOwnership restores freeing.
    swigCMemOwn = false;
    VectorTileSearchServiceModuleJNI.VectorTileSearchService_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    VectorTileSearchServiceModuleJNI.VectorTileSearchService_change_ownership(this, swigCPtr, true);
  }

}
