/*
 * Mutable three-component float point with chaining setters, copying from another Point3 or from a
 * Vector3, and exact component equality.
 */
package geometry2;

public class Point3 {
  public float x;
  public float y;
  public float z;

  public static Point3 create(float x, float y, float z) {
    return new Point3(x, y, z);
  }

  @Override
  public Point3 clone() {
    return new Point3(x, y, z);
  }

  public Point3() {
    this(0.0f, 0.0f, 0.0f);
  }

  public Point3(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Point3 set(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
    return this;
  }

  public Point3 setFromVector(Vector3 vector) {
    this.x = vector.x;
    this.y = vector.y;
    this.z = vector.z;
    return this;
  }

  public Point3 copyFrom(Point3 other) {
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
    return this;
  }

  /**
   * Components are compared with float ==, so 0.0f equals -0.0f and a point holding NaN differs
   * from its own clone, though the same object still compares equal.
   */
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof Point3)) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    Point3 other = (Point3) obj;
    return ((this.x == other.x) && (this.y == other.y) && (this.z == other.z));
  }
}
