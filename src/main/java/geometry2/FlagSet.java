/*
 * Holds thirteen independent boolean flags as public fields. A new instance starts with every flag
 * false through reset. copyFrom copies all thirteen from another set, and both the copy
 * constructor and clone go through it, so the copy shares no state with its source. Mutators
 * return this so calls can be chained, and equals compares all thirteen flags.
 */
package geometry2;

public class FlagSet {
  public boolean flag8;
  public boolean flag7;
  public boolean flag6;
  public boolean flag5;
  public boolean flag4;
  public boolean flag3;
  public boolean flag2;
  public boolean flag1;
  public boolean flag13;
  public boolean flag12;
  public boolean flag11;
  public boolean flag10;
  public boolean flag9;

  public static FlagSet create() {
    return new FlagSet();
  }

  @Override
  public FlagSet clone() {
    return new FlagSet(this);
  }

  public FlagSet() {
    reset();
  }

  /**
   * Passing null throws NullPointerException on the first field read in copyFrom.
   */
  public FlagSet(FlagSet other) {
    copyFrom(other);
  }

  public FlagSet reset() {
    this.flag8 = false;
    this.flag7 = false;
    this.flag6 = false;
    this.flag5 = false;
    this.flag4 = false;
    this.flag3 = false;
    this.flag2 = false;
    this.flag1 = false;
    this.flag13 = false;
    this.flag12 = false;
    this.flag11 = false;
    this.flag10 = false;
    this.flag9 = false;
    return this;
  }

  public FlagSet copyFrom(FlagSet other) {
    this.flag8 = other.flag8;
    this.flag7 = other.flag7;
    this.flag6 = other.flag6;
    this.flag5 = other.flag5;
    this.flag4 = other.flag4;
    this.flag3 = other.flag3;
    this.flag2 = other.flag2;
    this.flag1 = other.flag1;
    this.flag13 = other.flag13;
    this.flag12 = other.flag12;
    this.flag11 = other.flag11;
    this.flag10 = other.flag10;
    this.flag9 = other.flag9;
    return this;
  }

  /**
   * Null or another type gives false before the identity shortcut, and the flags are then compared
   * one by one, so the order of the checks does not change the result.
   */
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof FlagSet)) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    FlagSet other = (FlagSet) obj;
    return ((this.flag8 == other.flag8) && (this.flag7 == other.flag7)
        && (this.flag6 == other.flag6) && (this.flag5 == other.flag5)
        && (this.flag4 == other.flag4) && (this.flag3 == other.flag3)
        && (this.flag2 == other.flag2) && (this.flag1 == other.flag1)
        && (this.flag9 == other.flag9)
        && (this.flag10 == other.flag10) && (this.flag11 == other.flag11)
        && (this.flag12 == other.flag12) && (this.flag13 == other.flag13));
  }
}
