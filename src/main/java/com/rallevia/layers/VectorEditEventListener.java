/*
 * Java side of a native edit-event listener whose callbacks can be overridden in Java subclasses.
 * The no-argument constructor creates the native object and connects it back to this Java
 * instance, so native calls can reach this object's methods. Each callback forwards to a native
 * entry, and several of them route subclass instances to an explicit variant. swigReleaseOwnership
 * and swigTakeOwnership move responsibility for the native object, and delete frees it only while
 * this wrapper owns it.
 */
package com.rallevia.layers;

import com.rallevia.geometry.Geometry;
import com.rallevia.styles.PointStyle;
import com.rallevia.ui.VectorElementDragInfo;
import com.rallevia.utils.Log;
import com.rallevia.vectorelements.VectorElement;

public class VectorEditEventListener {
  /**
   * True while delete must free the native object; delete, the ownership methods and
   * swigDirectorDisconnect change it.
   */
  public transient boolean swigCMemOwn;
  private transient long swigCPtr;

  public VectorEditEventListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(VectorEditEventListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  public static VectorEditEventListener swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    // A listener created in Java is connected to its native object, so this lookup returns that
    // original instance instead of building a new wrapper.
    Object director = VectorEditEventListenerModuleJNI.VectorEditEventListener_swigGetDirectorObject(cPtr, null);
    if (director != null) {
      return (VectorEditEventListener)director;
    }
    String swigClassName = VectorEditEventListenerModuleJNI.VectorEditEventListener_swigGetClassName(cPtr, null);
    try {
      Class<?> swigClass = Class.forName("com.rallevia.layers." + swigClassName);
      return (VectorEditEventListener)swigClass.getDeclaredConstructor(new Class[]{ Long.TYPE, Boolean.TYPE }).newInstance(new Object[]{ cPtr, cMemoryOwn });
    }
    catch (Exception ex) {
      Log.error("Carto Mobile SDK: Could not instantiate class: " + swigClassName + " error: " + ex.getMessage());
    }
    return null;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void finalize() {
    delete();
  }

  public synchronized void delete() {
    // swigCPtr is zeroed after the first call, so a later finalize or another delete does nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        VectorEditEventListenerModuleJNI.delete_VectorEditEventListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VectorElementDragResult onDragEnd(VectorElementDragInfo dragInfo) {
    // getClass() equals the base class only for a plain listener, which takes the ordinary native
    // entry; a subclass instance goes to the SwigExplicit entry instead. The native integer is
    // mapped by VectorElementDragResult.swigToEnum, which throws for an unknown code.
    return VectorElementDragResult.swigToEnum((getClass() == VectorEditEventListener.class) ? VectorEditEventListenerModuleJNI.VectorEditEventListener_onDragEnd(swigCPtr, this, VectorElementDragInfo.getCPtr(dragInfo), dragInfo) : VectorEditEventListenerModuleJNI.VectorEditEventListener_onDragEndSwigExplicitVectorEditEventListener(swigCPtr, this, VectorElementDragInfo.getCPtr(dragInfo), dragInfo));
  }

  public VectorElementDragResult onDragMove(VectorElementDragInfo dragInfo) {
    return VectorElementDragResult.swigToEnum((getClass() == VectorEditEventListener.class) ? VectorEditEventListenerModuleJNI.VectorEditEventListener_onDragMove(swigCPtr, this, VectorElementDragInfo.getCPtr(dragInfo), dragInfo) : VectorEditEventListenerModuleJNI.VectorEditEventListener_onDragMoveSwigExplicitVectorEditEventListener(swigCPtr, this, VectorElementDragInfo.getCPtr(dragInfo), dragInfo));
  }

  public VectorElementDragResult onDragStart(VectorElementDragInfo dragInfo) {
    return VectorElementDragResult.swigToEnum((getClass() == VectorEditEventListener.class) ? VectorEditEventListenerModuleJNI.VectorEditEventListener_onDragStart(swigCPtr, this, VectorElementDragInfo.getCPtr(dragInfo), dragInfo) : VectorEditEventListenerModuleJNI.VectorEditEventListener_onDragStartSwigExplicitVectorEditEventListener(swigCPtr, this, VectorElementDragInfo.getCPtr(dragInfo), dragInfo));
  }

  public void onElementDelete(VectorElement element) {
    // This callback has no class check, so every instance goes to the same native entry.
    VectorEditEventListenerModuleJNI.VectorEditEventListener_onElementDelete(swigCPtr, this, VectorElement.getCPtr(element), element);
  }

  public void onElementDeselected(VectorElement deselectedElement) {
    if (getClass() == VectorEditEventListener.class) VectorEditEventListenerModuleJNI.VectorEditEventListener_onElementDeselected(swigCPtr, this, VectorElement.getCPtr(deselectedElement), deselectedElement); else VectorEditEventListenerModuleJNI.VectorEditEventListener_onElementDeselectedSwigExplicitVectorEditEventListener(swigCPtr, this, VectorElement.getCPtr(deselectedElement), deselectedElement);
  }

  public void onElementModify(VectorElement element, Geometry modifiedGeometry) {
    // Like onElementDelete, this calls the plain native entry whatever the runtime class.
    VectorEditEventListenerModuleJNI.VectorEditEventListener_onElementModify(swigCPtr, this, VectorElement.getCPtr(element), element, Geometry.getCPtr(modifiedGeometry), modifiedGeometry);
  }

  public boolean onElementSelect(VectorElement element) {
    return (getClass() == VectorEditEventListener.class) ? VectorEditEventListenerModuleJNI.VectorEditEventListener_onElementSelect(swigCPtr, this, VectorElement.getCPtr(element), element) : VectorEditEventListenerModuleJNI.VectorEditEventListener_onElementSelectSwigExplicitVectorEditEventListener(swigCPtr, this, VectorElement.getCPtr(element), element);
  }

  public PointStyle onSelectDragPointStyle(VectorElement element, VectorElementDragPointStyle pointStyle) {
    // pointStyle must not be null, because its swigValue() is sent; a returned address of 0
    // becomes null, and any other address is wrapped as an owning PointStyle.
    long cPtr = VectorEditEventListenerModuleJNI.VectorEditEventListener_onSelectDragPointStyle(swigCPtr, this, VectorElement.getCPtr(element), element, pointStyle.swigValue());
    return (cPtr == 0) ? null : PointStyle.swigCreatePolymorphicInstance(cPtr, true);
  }

  public void swigDirectorDisconnect() {
    // Ownership is dropped before delete, so only the Java pointer is cleared and the native
    // object is not freed from here.
    swigCMemOwn = false;
    delete();
  }

  public String swigGetClassName() {
    return VectorEditEventListenerModuleJNI.VectorEditEventListener_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return VectorEditEventListenerModuleJNI.VectorEditEventListener_swigGetDirectorObject(swigCPtr, this);
  }

  public long swigGetRawPtr() {
    return VectorEditEventListenerModuleJNI.VectorEditEventListener_swigGetRawPtr(swigCPtr, this);
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    // The new ownership state is passed to the native side too, so that delete and native code see
    // the same setting.
    VectorEditEventListenerModuleJNI.VectorEditEventListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    VectorEditEventListenerModuleJNI.VectorEditEventListener_change_ownership(this, swigCPtr, true);
  }

  public VectorEditEventListener() {
    // this(...) runs first, so swigCPtr and swigCMemOwn are set before director_connect links the
    // native object to this Java instance.
    this(VectorEditEventListenerModuleJNI.new_VectorEditEventListener(), true);
    VectorEditEventListenerModuleJNI.VectorEditEventListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
