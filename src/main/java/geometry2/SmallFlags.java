/*
 * Holds five independent boolean flags. Construction clears them through reset, while the copy
 * constructor and clone copy every flag through copyFrom, and setters return this for chaining.
 */
package geometry2;

public class SmallFlags {
  public boolean flag5;
  public boolean flag4;
  public boolean flag3;
  public boolean flag2;
  public boolean flag1;

  public static SmallFlags create() {
    return new SmallFlags();
  }

  @Override
  public SmallFlags clone() {
    return new SmallFlags(this);
  }

  public SmallFlags() {
    reset();
  }

  /**
   * Unlike the no-argument constructor this skips reset, since copyFrom assigns every field, and a
   * null argument throws NullPointerException.
   */
  public SmallFlags(SmallFlags other) {
    copyFrom(other);
  }

  public SmallFlags reset() {
    this.flag5 = false;
    this.flag4 = false;
    this.flag3 = false;
    this.flag2 = false;
    this.flag1 = false;
    return this;
  }

  public SmallFlags copyFrom(SmallFlags other) {
    this.flag5 = other.flag5;
    this.flag4 = other.flag4;
    this.flag3 = other.flag3;
    this.flag2 = other.flag2;
    this.flag1 = other.flag1;
    return this;
  }

  /**
   * Two sets are equal only when all five flags match.
   */
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof SmallFlags)) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    SmallFlags other = (SmallFlags) obj;
    return ((this.flag5 == other.flag5) && (this.flag4 == other.flag4)
        && (this.flag3 == other.flag3) && (this.flag2 == other.flag2)
        && (this.flag1 == other.flag1));
  }
}
