/*
 * Extends GL10 with a call that sets the current matrix from a float array starting at an offset.
 */
package graphics.matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL10 that also loads a whole matrix into the current matrix mode from an array.
 */
public interface MatrixGl extends GL10 {

    void loadMatrix(float[] matrix, int offset);
}
