/*
 * Seven-parameter datum shift on 3D coordinates: three translations, three rotations in radians
 * and a scale factor. The constructor picks the descriptive Feature. A pure translation is chosen
 * when all rotations are zero and the scale is 1; otherwise the choice depends on the linearized
 * flag and kind (0 position vector, 1 frame rotation, other generic). transform applies the
 * first-order rotation matrix in place. inverse returns an anonymous subclass that solves that
 * matrix exactly, and whose own inverse rebuilds a plain instance. equals and hashCode cover every
 * parameter except precision.
 */
package transform;

import app.model3.Feature;
import app.model3.InvalidDimensionException;
import operation.AbstractTransform;
import operation.Transform;

public class SevenParamTransform extends AbstractTransform
{
  public static final Feature POSITION_VECTOR_LINEARIZED = new Feature("EPSG", "9606", "Position vector 7 parameter transformation (linearized)", "Bursa-Wolf (lin.)");
  public static final Feature POSITION_VECTOR = new Feature(SevenParamTransform.class, "Position vector 7 parameter transformation");
  public static final Feature FRAME_ROTATION_LINEARIZED = new Feature("EPSG", "9607", "Frame Rotation (lin.)", "Coordinate Frame rotation (linearized)");
  public static final Feature FRAME_ROTATION = new Feature(SevenParamTransform.class, "Coordinate Frame rotation");
  public static final Feature GEOCENTRIC_TRANSLATION = new Feature("EPSG", "9603", "Geocentric translation", "Translation");
  /**
   * Translations are added directly to the coordinates, and toString labels them in meters.
   */
  public final double translateX;
  public final double translateY;
  public final double translateZ;
  public final double rotateX;
  public final double rotateY;
  public final double rotateZ;
  /**
   * Scale is a factor, not a difference; for example, 2 ppm is stored as 1.000002.
   */
  public final double scale;
  /**
   * Kind 0 keeps the rotation signs in both transform methods, while any other value negates them.
   */
  public final int kind;
  public final boolean linearized;

  public static int getKind(final SevenParamTransform ab)
  {
    return ab.kind;
  }

  public static double getTranslateX(final SevenParamTransform ab)
  {
    return ab.translateX;
  }

  public static double getTranslateY(final SevenParamTransform ab)
  {
    return ab.translateY;
  }

  public static double getTranslateZ(final SevenParamTransform ab)
  {
    return ab.translateZ;
  }

  public static double getRotateX(final SevenParamTransform ab)
  {
    return ab.rotateX;
  }

  public static double getRotateY(final SevenParamTransform ab)
  {
    return ab.rotateY;
  }

  public static double getRotateZ(final SevenParamTransform ab)
  {
    return ab.rotateZ;
  }

  public static boolean isLinearized(final SevenParamTransform ab)
  {
    return ab.linearized;
  }

  public static double getScale(final SevenParamTransform ab)
  {
    return ab.scale;
  }

  // rotations are given in arc-seconds and the scale difference in ppm
  public static SevenParamTransform ofArcsecondRotations(double translateX, double translateY, double translateZ, double rotateX, double rotateY, double rotateZ, double scale)
  {
    // For example, a rotation of 1 arcsecond becomes π/648000 ≈ 4.848e-6 rad, and a scale of 2 ppm
    // becomes 1.000002. Results from this factory are always kind 0 and linearized.
    return new SevenParamTransform(translateX, translateY, translateZ, rotateX * Math.PI / 180 / 3600, rotateY * Math.PI / 180 / 3600, rotateZ * Math.PI / 180 / 3600, scale / 1000000 + 1, 0, true, 1e-9);
  }

  public SevenParamTransform(final double translateX, final double translateY, final double translateZ, final double rotateX, final double rotateY, final double rotateZ, final double scale, final int kind, final boolean linearized, final double precision)
  {
    // The super call receives a default Feature, which the branches below may replace.
    super(SevenParamTransform.GEOCENTRIC_TRANSLATION);
    // These are exact float comparisons, so any non-zero rotation, however tiny, selects one of
    // the rotation descriptors.
    if (rotateX == 0 && rotateY == 0 && rotateZ == 0 && scale == 1)
    {
      setFeature(GEOCENTRIC_TRANSLATION);
    }
    else if (linearized)
    {
      if (kind == 0)
      {
        setFeature(POSITION_VECTOR_LINEARIZED);
      }
      else if (kind == 1)
      {
        setFeature(FRAME_ROTATION_LINEARIZED);
      }
      else
      {
        setFeature(new Feature(SevenParamTransform.class));
      }
    }
    else if (kind == 0)
    {
      setFeature(POSITION_VECTOR);
    }
    else if (kind == 1)
    {
      setFeature(FRAME_ROTATION);
    }
    else
    {
      setFeature(new Feature(SevenParamTransform.class));
    }
    this.translateX = translateX;
    this.translateY = translateY;
    this.translateZ = translateZ;
    this.rotateX = rotateX;
    this.rotateY = rotateY;
    this.rotateZ = rotateZ;
    this.scale = scale;
    this.kind = kind;
    this.linearized = linearized;
    // precision is not declared in this class, so it is inherited from AbstractTransform.
    this.precision = precision;
  }

  @Override
  public double[] transform(final double[] array) throws InvalidDimensionException
  {
    // Only the first three elements are read and overwritten; any further elements are left
    // unchanged.
    if (array.length < 3)
    {
      throw new InvalidDimensionException(array, 3);
    }
    // kind 0 keeps the rotation signs, any other kind inverts them
    final int n = (this.kind == 0) ? 1 : -1;
    // The inputs are copied first because each of the three output lines reads all three original
    // values after the array is overwritten.
    final double x = array[0];
    final double y = array[1];
    final double z = array[2];
    double sx = this.rotateX * n;
    double sy = this.rotateY * n;
    double sz = this.rotateZ * n;
    // When not linearized, the sine of each angle replaces the angle itself, but the diagonal
    // stays 1, so the matrix keeps its first-order form.
    if (!this.linearized)
    {
      sx = Math.sin(sx);
    }
    if (!this.linearized)
    {
      sy = Math.sin(sy);
    }
    if (!this.linearized)
    {
      sz = Math.sin(sz);
    }
    // Example with kind 0, no translation, scale 1 and rotateZ 1e-6: the point (1000, 0, 0) maps
    // to (1000, 0.001, 0).
    array[0] = this.translateX + this.scale * (x + sy * z - sz * y);
    array[1] = this.translateY + this.scale * (y + sz * x - sx * z);
    array[2] = this.translateZ + this.scale * (z + sx * y - sy * x);
    return array;
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Comparing classes means the anonymous inverse never equals a plain instance, even when every
    // parameter matches.
    if (o == null || o.getClass() != this.getClass())
    {
      return false;
    }
    final SevenParamTransform sevenParamTransform = (SevenParamTransform) o;
    // Doubles are compared with ==, so -0.0 equals 0.0 and NaN never matches. precision is not
    // compared.
    return this.translateX == sevenParamTransform.translateX && this.translateY == sevenParamTransform.translateY && this.translateZ == sevenParamTransform.translateZ && this.rotateX == sevenParamTransform.rotateX && this.rotateY == sevenParamTransform.rotateY && this.rotateZ == sevenParamTransform.rotateZ && this.scale == sevenParamTransform.scale && this.kind == sevenParamTransform.kind && this.linearized == sevenParamTransform.linearized;
  }

  @Override
  public Transform inverse()
  {
    // Passing the same arguments makes the constructor choose the same Feature for the inverse.
    return new SevenParamTransform(this.translateX, this.translateY, this.translateZ, this.rotateX, this.rotateY, this.rotateZ, this.scale, this.kind, this.linearized, this.precision)
    {
      @Override
      public double[] transform(double[] array) throws InvalidDimensionException
      {
        if (array.length < 3)
        {
          throw new InvalidDimensionException(array, 3);
        }
        // The parameters come from the enclosing instance, which holds the same values as this
        // copy.
        final int n = (SevenParamTransform.getKind(SevenParamTransform.this) == 0) ? 1 : -1;
        // The translation is removed first, reversing the last step of the forward transform.
        final double x = array[0] - SevenParamTransform.getTranslateX(SevenParamTransform.this);
        final double y = array[1] - SevenParamTransform.getTranslateY(SevenParamTransform.this);
        final double z = array[2] - SevenParamTransform.getTranslateZ(SevenParamTransform.this);
        final double rx = SevenParamTransform.getRotateX(SevenParamTransform.this) * n;
        final double ry = SevenParamTransform.getRotateY(SevenParamTransform.this) * n;
        final double rz = SevenParamTransform.getRotateZ(SevenParamTransform.this) * n;
        final double sx = SevenParamTransform.isLinearized(SevenParamTransform.this) ? (-rx) : (-Math.sin(rx));
        final double sy = SevenParamTransform.isLinearized(SevenParamTransform.this) ? (-ry) : (-Math.sin(ry));
        final double sz = SevenParamTransform.isLinearized(SevenParamTransform.this) ? (-rz) : (-Math.sin(rz));
        // analytic inverse of the rotation matrix built from the negated rotations
        final double s = 1.0 / SevenParamTransform.getScale(SevenParamTransform.this);
        final double a00 = sx * sx + 1;
        final double sxsz = sx * sz;
        final double sxsy = sx * sy;
        final double sy2 = sy * sy;
        final double sz2 = sz * sz;
        // With a = (sx, sy, sz), the three lines below compute (I + A)⁻¹ = (I − A + aaᵀ) / (1 +
        // |a|²), where A is the skew matrix of a. Because the rotations are negated, forward
        // followed by inverse returns the input up to rounding. lambda is at least 1, so the
        // division is always defined.
        final double lambda = a00 + sy2 + sz2;
        array[0] = s * (x * a00 + (sy + sxsz) * z - (sz - sxsy) * y) / lambda;
        final double szsy = sz * sy;
        array[1] = s * ((sy2 + 1) * y + (sz + sxsy) * x - (sx - szsy) * z) / lambda;
        array[2] = s * (z * (sz2 + 1) + y * (sx + szsy) - x * (sy - sxsz)) / lambda;
        return array;
      }

      @Override
      public Transform inverse()
      {
        // Inverting the inverse gives a plain SevenParamTransform with the outer parameters, which
        // restores the forward mapping.
        return new SevenParamTransform(SevenParamTransform.getTranslateX(SevenParamTransform.this), SevenParamTransform.getTranslateY(SevenParamTransform.this), SevenParamTransform.getTranslateZ(SevenParamTransform.this), SevenParamTransform.getRotateX(SevenParamTransform.this), SevenParamTransform.getRotateY(SevenParamTransform.this), SevenParamTransform.getRotateZ(SevenParamTransform.this), SevenParamTransform.getScale(SevenParamTransform.this), SevenParamTransform.getKind(SevenParamTransform.this), SevenParamTransform.isLinearized(SevenParamTransform.this), this.precision);
      }
    };
  }

  @Override
  public int hashCode()
  {
    int n = 5;
    // Folds each double's 64 bits into an int by XORing the high and low halves; >>> binds tighter
    // than ^.
    n = n * 67 + (int) (Double.doubleToLongBits(this.translateX) ^ Double.doubleToLongBits(this.translateX) >>> 32);
    n = n * 67 + (int) (Double.doubleToLongBits(this.translateY) ^ Double.doubleToLongBits(this.translateY) >>> 32);
    n = n * 67 + (int) (Double.doubleToLongBits(this.translateZ) ^ Double.doubleToLongBits(this.translateZ) >>> 32);
    n = n * 67 + (int) (Double.doubleToLongBits(this.rotateX) ^ Double.doubleToLongBits(this.rotateX) >>> 32);
    n = n * 67 + (int) (Double.doubleToLongBits(this.rotateY) ^ Double.doubleToLongBits(this.rotateY) >>> 32);
    n = n * 67 + (int) (Double.doubleToLongBits(this.rotateZ) ^ Double.doubleToLongBits(this.rotateZ) >>> 32);
    n = n * 67 + (int) (Double.doubleToLongBits(this.scale) ^ Double.doubleToLongBits(this.scale) >>> 32);
    n = n * 67 + this.kind;
    // precision is left out, matching equals.
    n = n * 67 + (this.linearized ? 1 : 0);
    return n;
  }

  @Override
  public String toString()
  {
    // Rotations are converted back to arcseconds and the scale back to ppm; 1.000002, for
    // instance, prints as roughly +2ppm. Non-negative values get a leading "+", and negative ones
    // print their own sign.
    return this.getName() + " (dX=" + ((this.translateX < 0) ? "" : "+") + this.translateX + "m, dY=" + ((this.translateY < 0) ? "" : "+") + this.translateY + "m, dZ=" + ((this.translateZ < 0) ? "" : "+") + this.translateZ + "m, rX=" + ((this.rotateX < 0) ? "" : "+") + this.rotateX * 180 * 3600 / 3.141592653589793 + "\", rY=" + ((this.rotateY < 0) ? "" : "+") + this.rotateY * 180 * 3600 / 3.141592653589793 + "\", rZ=" + ((this.rotateZ < 0) ? "" : "+") + this.rotateZ * 180 * 3600 / 3.141592653589793 + "\", ds=" + ((this.scale < 1) ? "" : "+") + (this.scale - 1) * 1000000.0 + "ppm) " + "precision = " + this.precision;
  }
}
