/*
 * Mutable two-component float vector with chaining setters, copying and exact equality.
 */
package geometry2;

public class Vector2 {
  public float x;
  public float y;

  public static Vector2 create(float x, float y) {
    return new Vector2(x, y);
  }

  @Override
  public Vector2 clone() {
    return new Vector2(x, y);
  }

  public Vector2() {
    this(0.0f, 0.0f);
  }

  public Vector2(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public Vector2 set(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public Vector2 copyFrom(Vector2 other) {
    this.x = other.x;
    this.y = other.y;
    return this;
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof Vector2)) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    Vector2 other = (Vector2) obj;
    // Float == means 0.0f and -0.0f match while NaN never matches NaN, unless both sides are the
    // same object.
    return ((this.x == other.x) && (this.y == other.y));
  }
}
