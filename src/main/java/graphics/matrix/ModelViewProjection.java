/*
 * Holds separate model-view and projection arrays, zero-filled at construction, and loads either
 * one into a GL context. It first selects the matching matrix mode, then loads all 16 values from
 * offset 0.
 */
package graphics.matrix;

import javax.microedition.khronos.opengles.GL10;

public class ModelViewProjection {

    public float[] modelView;

    public float[] projection;

    public ModelViewProjection() {
        modelView = new float[16];
        projection = new float[16];
    }

    public void applyModelView(GL10 gl) {
        applyMatrix(gl, GL10.GL_MODELVIEW, modelView);
    }

    public void applyProjection(GL10 gl) {
        applyMatrix(gl, GL10.GL_PROJECTION, projection);
    }

    public final void applyMatrix(GL10 gl, int mode, float[] matrix) {
        // The gl argument must also be a MatrixGl, or this cast throws ClassCastException.
        MatrixGl matrixGl = (MatrixGl) gl;
        // The mode is selected first because GL matrix loads act on the current matrix mode.
        matrixGl.glMatrixMode(mode);
        matrixGl.loadMatrix(matrix, 0);
    }
}
