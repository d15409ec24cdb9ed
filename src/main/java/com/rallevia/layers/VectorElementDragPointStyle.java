/*
 * Lists the three drag-point kinds passed to onSelectDragPointStyle, each carrying the integer
 * code that crosses to native code. The constants use the no-argument constructor, which takes the
 * next value from the SwigNext counter, so NORMAL, VIRTUAL and SELECTED get 0, 1 and 2. swigToEnum
 * maps a code back to its constant.
 */
package com.rallevia.layers;

public enum VectorElementDragPointStyle {
  VECTOR_ELEMENT_DRAG_POINT_STYLE_NORMAL,
  VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL,
  VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED;

  public final int swigValue() {
    return swigValue;
  }

  public static VectorElementDragPointStyle swigToEnum(int swigValue) {
    VectorElementDragPointStyle[] swigValues = VectorElementDragPointStyle.class.getEnumConstants();
    // This is the fast path for a code equal to its position, so 1 finds VIRTUAL at once.
    // Otherwise a linear scan runs, and an unmatched code such as 5 throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (VectorElementDragPointStyle swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + VectorElementDragPointStyle.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private VectorElementDragPointStyle() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private VectorElementDragPointStyle(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private VectorElementDragPointStyle(VectorElementDragPointStyle swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  public static class SwigNext {
    /**
     * Shared counter read only while the constants are constructed, in declaration order.
     */
    private static int next = 0;

    private SwigNext() {}
  }
}
