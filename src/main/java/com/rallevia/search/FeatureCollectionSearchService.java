/*
 * Java side of a native feature-collection search that can be subclassed. The public constructor
 * builds and owns a native service over a projection and a FeatureCollection, then connects this
 * object as director so native calls can reach Java overrides. findFeatures takes a SearchRequest;
 * its result and the getters come back as new owning wrappers, or null for a zero pointer.
 * swigCMemOwn, changed by the ownership switches and director disconnect, decides whether delete
 * frees the native object.
 */
package com.rallevia.search;

import com.rallevia.geometry.FeatureCollection;
import com.rallevia.projections.Projection;
import com.rallevia.utils.Log;

public class FeatureCollectionSearchService {
  /**
   * Native address; 0 means none or already deleted, and getCPtr also reports 0 for a null
   * wrapper.
   */
  private transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public FeatureCollectionSearchService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(FeatureCollectionSearchService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  /**
   * Zero gives null and an attached director is returned as is. Otherwise the native class name is
   * resolved inside com.rallevia.search and built through its (long, boolean) constructor.
   * Reflection failures are logged and return null.
   */
  public static FeatureCollectionSearchService swigCreatePolymorphicInstance(long cPtr, boolean bFutureUse) {
    if (cPtr == 0) {
      return null;
    }
    Object director = FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_swigGetDirectorObject(cPtr, null);
    if (director != null) {
      return (FeatureCollectionSearchService) director;
    }
    String name = FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_swigGetClassName(cPtr, null);
    try {
      Class<?> c = Class.forName("com.rallevia.search." + name);
      java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor(new Class<?>[] { Long.TYPE, Boolean.TYPE });
      Object obj = ctor.newInstance(new Object[] { cPtr, bFutureUse });
      return (FeatureCollectionSearchService)obj;
    } catch (Exception e) {
      Log.error("Carto Mobile SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
      return null;
    }
  }

  /**
   * Under the lock, ownership is cleared before the native free so a later call cannot free twice.
   * The pointer is zeroed even for borrowed objects.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FeatureCollectionSearchServiceModuleJNI.delete_FeatureCollectionSearchService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void finalize() {
    delete();
  }

  public FeatureCollectionSearchService(Projection projection, FeatureCollection featureCollection) {
    this(FeatureCollectionSearchServiceModuleJNI.new_FeatureCollectionSearchService(Projection.getCPtr(projection), projection, FeatureCollection.getCPtr(featureCollection), featureCollection), true);
    // Must run after this(...) has stored the pointer, since it hands swigCPtr and swigCMemOwn to
    // the native side.
    FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public FeatureCollection findFeatures(SearchRequest request) {
    // An exact instance uses normal dispatch. A subclass goes to the explicit base call, so
    // super.findFeatures from an override does not come back into that override.
    long cPtr = (getClass() == FeatureCollectionSearchService.class) ? FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_findFeatures(swigCPtr, this, SearchRequest.getCPtr(request), request) : FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_findFeaturesSwigExplicitFeatureCollectionSearchService(swigCPtr, this, SearchRequest.getCPtr(request), request);
    return (cPtr == 0) ? null : FeatureCollection.swigCreatePolymorphicInstance(cPtr, true);
  }

  public FeatureCollection getFeatureCollection() {
    long cPtr = FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_getFeatureCollection(swigCPtr, this);
    return (cPtr == 0) ? null : FeatureCollection.swigCreatePolymorphicInstance(cPtr, true);
  }

  public Projection getProjection() {
    long cPtr = FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_getProjection(swigCPtr, this);
    return (cPtr == 0) ? null : Projection.swigCreatePolymorphicInstance(cPtr, true);
  }

  public void swigDirectorDisconnect() {
    // Clearing ownership first makes delete only drop the pointer, leaving the native object
    // alive.
    swigCMemOwn = false;
    delete();
  }

  public String swigGetClassName() {
    return FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_swigGetDirectorObject(swigCPtr, this);
  }

  public long swigGetRawPtr() {
    return FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_swigGetRawPtr(swigCPtr, this);
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    FeatureCollectionSearchServiceModuleJNI.FeatureCollectionSearchService_change_ownership(this, swigCPtr, true);
  }

}
