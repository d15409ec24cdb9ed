/*
 * SweepCallback that keeps its own copy of the input points and a constraint list it creates
 * lazily. prepare must run before addConstraint or addConstraints, because the list stays null
 * until then. Each later prepare empties the list before handing the points to the task.
 */
package constraints;

import sweep.Coordinate3D;
import sweep.SweepCallback;
import sweep.SweepTask;
import elements.Constraint;

import java.util.ArrayList;
import java.util.List;

public class ConstraintBase implements SweepCallback
{
  public List<Coordinate3D> points;
  public List<Constraint> constraints;

  public ConstraintBase(final List<Coordinate3D> points)
  {
    // Copying the points means later changes to the caller's list do not reach this object.
    this.points = new ArrayList<Coordinate3D>();
    this.points.addAll(points);
  }

  @Override
  public void addConstraint(final Constraint constraint)
  {
    this.constraints.add(constraint);
  }

  @Override
  public void addConstraints(final List<Constraint> constraints)
  {
    this.constraints.addAll(constraints);
  }

  @Override
  public List<Constraint> getConstraints()
  {
    return this.constraints;
  }

  @Override
  public void prepare(final SweepTask<?> task)
  {
    if (this.constraints == null)
    {
      // The initial capacity matches the point count.
      this.constraints = new ArrayList<Constraint>(this.points.size());
    }
    else
    {
      this.constraints.clear();
    }
    task.addPoints(this.points);
  }
}
