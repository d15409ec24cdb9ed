/*
 * Mutable three-component float vector with chaining setters and copying, whose components
 * Point3.setFromVector reads.
 */
package geometry2;

public class Vector3 {
  public float x;
  public float y;
  public float z;

  public static Vector3 create(float x, float y, float z) {
    return new Vector3(x, y, z);
  }

  @Override
  public Vector3 clone() {
    return new Vector3(x, y, z);
  }

  public Vector3() {
    this(0.0f, 0.0f, 0.0f);
  }

  public Vector3(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Vector3 set(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
    return this;
  }

  public Vector3 copyFrom(Vector3 other) {
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
    return this;
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof Vector3)) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    Vector3 other = (Vector3) obj;
    // Exact float comparison: (0, 0, -0.0f) equals (0, 0, 0.0f), while any NaN component makes a
    // distinct object unequal even to an identical copy.
    return ((this.x == other.x) && (this.y == other.y) && (this.z == other.z));
  }
}
