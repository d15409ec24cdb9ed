/*
 * Four-component float vector with cloning and exact equality but no setters, so its public fields
 * are written directly.
 */
package geometry2;

public class Vector4 {
  public float x;
  public float y;
  public float z;
  public float w;

  public static Vector4 create(float x, float y, float z, float w) {
    return new Vector4(x, y, z, w);
  }

  @Override
  public Vector4 clone() {
    return new Vector4(x, y, z, w);
  }

  /**
   * The default is (0, 0, 0, 1): w starts at 1 while the other components start at 0.
   */
  public Vector4() {
    this(0.0f, 0.0f, 0.0f, 1.0f);
  }

  public Vector4(float x, float y, float z, float w) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.w = w;
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof Vector4)) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    Vector4 other = (Vector4) obj;
    return ((this.x == other.x) && (this.y == other.y) && (this.z == other.z)
        && (this.w == other.w));
  }
}
