/*
 * Java side of a native search over the elements of a VectorDataSource, open to subclassing. The
 * public constructor creates and owns the native service, then connects this object as director so
 * native calls can reach Java overrides. findElements passes a SearchRequest and wraps the result
 * in a VectorElementVector. getDataSource returns the source as a new owning wrapper. swigCMemOwn
 * decides whether delete frees the native object.
 */
package com.rallevia.search;

import com.rallevia.datasources.VectorDataSource;
import com.rallevia.utils.Log;
import com.rallevia.vectorelements.VectorElementVector;

public class VectorElementSearchService {
  /**
   * Native address, zeroed by delete; getCPtr also yields 0 for a null wrapper.
   */
  private transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public VectorElementSearchService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(VectorElementSearchService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  /**
   * Prefers the attached Java director; otherwise reflects on the native class name inside
   * com.rallevia.search, logging and returning null on failure.
   */
  public static VectorElementSearchService swigCreatePolymorphicInstance(long cPtr, boolean bFutureUse) {
    if (cPtr == 0) {
      return null;
    }
    Object director = VectorElementSearchServiceModuleJNI.VectorElementSearchService_swigGetDirectorObject(cPtr, null);
    if (director != null) {
      return (VectorElementSearchService) director;
    }
    String name = VectorElementSearchServiceModuleJNI.VectorElementSearchService_swigGetClassName(cPtr, null);
    try {
      Class<?> c = Class.forName("com.rallevia.search." + name);
      java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor(new Class<?>[] { Long.TYPE, Boolean.TYPE });
      Object obj = ctor.newInstance(new Object[] { cPtr, bFutureUse });
      return (VectorElementSearchService)obj;
    } catch (Exception e) {
      Log.error("Carto Mobile SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
      return null;
    }
  }

  /**
   * Ownership is dropped before the native free, so repeated calls under the lock free the object
   * at most once. The pointer is zeroed either way.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VectorElementSearchServiceModuleJNI.delete_VectorElementSearchService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void finalize() {
    delete();
  }

  public VectorElementSearchService(VectorDataSource dataSource) {
    this(VectorElementSearchServiceModuleJNI.new_VectorElementSearchService(VectorDataSource.getCPtr(dataSource), dataSource), true);
    // Needs swigCPtr already set by the delegated constructor, so it cannot move above this(...).
    VectorElementSearchServiceModuleJNI.VectorElementSearchService_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public VectorElementVector findElements(SearchRequest request) {
    // Exact instances dispatch normally. Subclasses call the explicit base version, so an override
    // calling super.findElements reaches the base search rather than itself.
    long cPtr = (getClass() == VectorElementSearchService.class) ? VectorElementSearchServiceModuleJNI.VectorElementSearchService_findElements(swigCPtr, this, SearchRequest.getCPtr(request), request) : VectorElementSearchServiceModuleJNI.VectorElementSearchService_findElementsSwigExplicitVectorElementSearchService(swigCPtr, this, SearchRequest.getCPtr(request), request);
    // Unlike the getters, there is no zero check here: the pointer is always wrapped, and this
    // wrapper owns it.
    return new VectorElementVector(cPtr, true);
  }

  public VectorDataSource getDataSource() {
    long cPtr = VectorElementSearchServiceModuleJNI.VectorElementSearchService_getDataSource(swigCPtr, this);
    return (cPtr == 0) ? null: VectorDataSource.swigCreatePolymorphicInstance(cPtr, true);
  }

  /**
   * Ownership is cleared first, so delete forgets the pointer without freeing the native object.
   */
  public void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public String swigGetClassName() {
    return VectorElementSearchServiceModuleJNI.VectorElementSearchService_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return VectorElementSearchServiceModuleJNI.VectorElementSearchService_swigGetDirectorObject(swigCPtr, this);
  }

  public long swigGetRawPtr() {
    return VectorElementSearchServiceModuleJNI.VectorElementSearchService_swigGetRawPtr(swigCPtr, this);
  }

  public void swigReleaseOwnership() {
    // The flag stops delete from freeing the object, and change_ownership passes the same false to
    // the native side.
    swigCMemOwn = false;
    VectorElementSearchServiceModuleJNI.VectorElementSearchService_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    VectorElementSearchServiceModuleJNI.VectorElementSearchService_change_ownership(this, swigCPtr, true);
  }

}
