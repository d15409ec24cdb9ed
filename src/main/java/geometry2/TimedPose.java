/*
 * Pairs a long timestamp with a position and a velocity, each a Point3 owned by this pose.
 */
package geometry2;

public class TimedPose {
  public long timestamp;
  public Point3 position;
  public Point3 velocity;

  public static TimedPose create(long timestamp) {
    return new TimedPose(timestamp);
  }

  @Override
  public TimedPose clone() {
    return new TimedPose(this);
  }

  public TimedPose() {
    this(0L);
  }

  public TimedPose(long timestamp) {
    this.timestamp = timestamp;
    this.position = Point3.create(0.0f, 0.0f, 0.0f);
    this.velocity = Point3.create(0.0f, 0.0f, 0.0f);
  }

  /**
   * Delegating to this(timestamp) allocates fresh Point3 objects before the values are copied in,
   * so the copy never shares its points with the source and changing one leaves the other alone.
   */
  public TimedPose(TimedPose other) {
    this(other.timestamp);
    this.position.copyFrom(other.position);
    this.velocity.copyFrom(other.velocity);
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof TimedPose)) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    TimedPose other = (TimedPose) obj;
    // Points are compared by value through Point3.equals, not by reference.
    return ((this.timestamp == other.timestamp) && (this.position.equals(other.position))
        && (this.velocity.equals(other.velocity)));
  }

  @Override
  public void finalize() throws Throwable {
    this.position = null;
    this.velocity = null;
    super.finalize();
  }
}
