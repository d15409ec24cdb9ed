/*
 * Holds the parameters of a search in a native object: filter expression, regex filter, geometry
 * with its projection, and search radius. Each is read and written straight through JNI, with
 * nothing cached in Java. The no-argument constructor creates and owns the native request, and
 * equality and hashing follow the native address.
 */
package com.rallevia.search;

import com.rallevia.geometry.Geometry;
import com.rallevia.projections.Projection;

public class SearchRequest {
  private transient long swigCPtr;
  public transient boolean swigCMemOwn;

  /**
   * Adopts an existing native pointer; cMemoryOwn decides whether delete or finalize frees it.
   */
  public SearchRequest(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(SearchRequest obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * After the first call the pointer is 0, so later calls, including the one from finalize, do
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SearchRequestModuleJNI.delete_SearchRequest(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void finalize() {
    delete();
  }

  public SearchRequest() {
    this(SearchRequestModuleJNI.new_SearchRequest(), true);
  }

  public String getFilterExpression() {
    return SearchRequestModuleJNI.SearchRequest_getFilterExpression(swigCPtr, this);
  }

  public Geometry getGeometry() {
    long cPtr = SearchRequestModuleJNI.SearchRequest_getGeometry(swigCPtr, this);
    // Each call builds a new wrapper that owns its reference, or returns null when the request
    // holds no geometry.
    return (cPtr == 0) ? null : Geometry.swigCreatePolymorphicInstance(cPtr, true);
  }

  public Projection getProjection() {
    long cPtr = SearchRequestModuleJNI.SearchRequest_getProjection(swigCPtr, this);
    return (cPtr == 0) ? null : Projection.swigCreatePolymorphicInstance(cPtr, true);
  }

  public String getRegexFilter() {
    return SearchRequestModuleJNI.SearchRequest_getRegexFilter(swigCPtr, this);
  }

  public float getSearchRadius() {
    return SearchRequestModuleJNI.SearchRequest_getSearchRadius(swigCPtr, this);
  }

  public void setFilterExpression(String expression) {
    SearchRequestModuleJNI.SearchRequest_setFilterExpression(swigCPtr, this, expression);
  }

  public void setGeometry(Geometry geometry) {
    // A null geometry is passed as pointer 0 through getCPtr.
    SearchRequestModuleJNI.SearchRequest_setGeometry(swigCPtr, this, Geometry.getCPtr(geometry), geometry);
  }

  public void setProjection(Projection projection) {
    SearchRequestModuleJNI.SearchRequest_setProjection(swigCPtr, this, Projection.getCPtr(projection), projection);
  }

  public void setRegexFilter(String regex) {
    SearchRequestModuleJNI.SearchRequest_setRegexFilter(swigCPtr, this, regex);
  }

  public void setSearchRadius(float meters) {
    SearchRequestModuleJNI.SearchRequest_setSearchRadius(swigCPtr, this, meters);
  }

  public long swigGetRawPtr() {
    return SearchRequestModuleJNI.SearchRequest_swigGetRawPtr(swigCPtr, this);
  }

  public String toString() {
    return SearchRequestModuleJNI.SearchRequest_toString(swigCPtr, this);
  }

  public boolean equals(Object obj) {
    if (obj instanceof SearchRequest) {
        SearchRequest other = (SearchRequest)obj;
        return other.swigGetRawPtr() == swigGetRawPtr();
    } else {
        return false;
    }
  }

  public int hashCode() {
    // Truncates the 64-bit address to its low 32 bits.
    return (int) swigGetRawPtr();
  }

}
