/*
 * Adds explicit point-to-point constraints on top of ConstraintBase's preparation. Without
 * pairedPoints, pairIndices is read two entries at a time as indexes into points. With
 * pairedPoints, consecutive points in that list are connected, after both lists pass through
 * Coordinate3D.mergeDuplicates with one shared map.
 */
package constraints;

import sweep.Coordinate3D;
import sweep.ConstraintType;
import sweep.SweepTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PairedConstraints extends ConstraintBase
{
  public List<Coordinate3D> pairedPoints = null;
  public int[] pairIndices;

  public PairedConstraints(final List<Coordinate3D> points, int[] pairs)
  {
    super(points);
    pairIndices = pairs;
  }

  @Override
  public ConstraintType getType()
  {
    return ConstraintType.CONSTRAINED;
  }

  @Override
  public void prepare(final SweepTask<?> task)
  {
    super.prepare(task);
    if (pairedPoints == null)
    {
      // For example, pairIndices {0, 3, 3, 5} connects point 0 to point 3 and point 3 to point 5.
      // An odd-length array throws ArrayIndexOutOfBoundsException at i + 1.
      for (int i = 0; i < pairIndices.length; i += 2)
        task.connect(this.points.get(pairIndices[i]), this.points.get(pairIndices[i + 1]));
    }
    else
    {
      final HashMap<Coordinate3D, Coordinate3D> allPoints = new HashMap<Coordinate3D, Coordinate3D>(this.points.size());
      Coordinate3D.mergeDuplicates(allPoints, this.points);
      Coordinate3D.mergeDuplicates(allPoints, this.pairedPoints);
      // consecutive points form one constraint
      final Iterator<Coordinate3D> it = this.pairedPoints.iterator();
      // Each loop takes two points, so an odd-length pairedPoints list throws
      // NoSuchElementException on the second next().
      while (it.hasNext())
      {
        task.connect(it.next(), it.next());
      }
    }
  }
}
