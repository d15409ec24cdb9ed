/*
 * Wraps a native vector layer whose elements can be selected and edited, built over a
 * VectorDataSource. The Java side only forwards calls through EditableVectorLayerModuleJNI, using
 * the address in swigCPtr. Selection and the edit listener are set and read back, and each read
 * wraps the address the native side returns. Creating the wrapper, looking up the runtime class,
 * and releasing follow the same sequence as in CartoOfflineVectorTileLayer.
 */
package com.rallevia.layers;

import com.rallevia.datasources.VectorDataSource;
import com.rallevia.utils.Log;
import com.rallevia.vectorelements.VectorElement;

public class EditableVectorLayer extends VectorLayer {
  private transient long swigCPtr;

  public EditableVectorLayer(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(EditableVectorLayer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  public static EditableVectorLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    // A Java object already bound to the native layer is returned as is, and no new wrapper is
    // made.
    Object director = EditableVectorLayerModuleJNI.EditableVectorLayer_swigGetDirectorObject(cPtr, null);
    if (director != null) {
      return (EditableVectorLayer)director;
    }
    String swigClassName = EditableVectorLayerModuleJNI.EditableVectorLayer_swigGetClassName(cPtr, null);
    try {
      Class<?> swigClass = Class.forName("com.rallevia.layers." + swigClassName);
      return (EditableVectorLayer)swigClass.getDeclaredConstructor(new Class[]{ Long.TYPE, Boolean.TYPE }).newInstance(new Object[]{ cPtr, cMemoryOwn });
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

  @Override
  public synchronized void delete() {
    // Frees native memory only while owned. Zeroing swigCPtr makes repeated delete or finalize
    // calls harmless before the parent releases its own copy.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EditableVectorLayerModuleJNI.delete_EditableVectorLayer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public VectorElement getSelectedVectorElement() {
    long cPtr = EditableVectorLayerModuleJNI.EditableVectorLayer_getSelectedVectorElement(swigCPtr, this);
    // An address of 0 means nothing is selected and yields null; otherwise the wrapper is created
    // with its ownership flag set to true.
    return (cPtr == 0) ? null : VectorElement.swigCreatePolymorphicInstance(cPtr, true);
  }

  public VectorEditEventListener getVectorEditEventListener() {
    long cPtr = EditableVectorLayerModuleJNI.EditableVectorLayer_getVectorEditEventListener(swigCPtr, this);
    // When a Java listener was set, the director lookup in
    // VectorEditEventListener.swigCreatePolymorphicInstance returns that same Java object, with
    // its overrides, instead of a new wrapper.
    return (cPtr == 0) ? null : VectorEditEventListener.swigCreatePolymorphicInstance(cPtr, true);
  }

  public void setSelectedVectorElement(VectorElement element) {
    // VectorElement.getCPtr gives 0 for a null element, and the Java object is passed along with
    // its address.
    EditableVectorLayerModuleJNI.EditableVectorLayer_setSelectedVectorElement(swigCPtr, this, VectorElement.getCPtr(element), element);
  }

  public void setVectorEditEventListener(VectorEditEventListener editEventListener) {
    // A null listener is sent as address 0, because getCPtr returns 0 for null.
    EditableVectorLayerModuleJNI.EditableVectorLayer_setVectorEditEventListener(swigCPtr, this, VectorEditEventListener.getCPtr(editEventListener), editEventListener);
  }

  @Override
  public String swigGetClassName() {
    return EditableVectorLayerModuleJNI.EditableVectorLayer_swigGetClassName(swigCPtr, this);
  }

  @Override
  public Object swigGetDirectorObject() {
    return EditableVectorLayerModuleJNI.EditableVectorLayer_swigGetDirectorObject(swigCPtr, this);
  }

  @Override
  public long swigGetRawPtr() {
    return EditableVectorLayerModuleJNI.EditableVectorLayer_swigGetRawPtr(swigCPtr, this);
  }

  public EditableVectorLayer(VectorDataSource dataSource) {
    // The new native layer is owned by this wrapper, so delete or finalize frees it.
    this(EditableVectorLayerModuleJNI.new_EditableVectorLayer(VectorDataSource.getCPtr(dataSource), dataSource), true);
  }

}
