/*
 * Keeps a stack of 4x4 column-major float matrices in one flat array, with offset pointing at the
 * current top. Each transform changes the top matrix in place through android.opengl.Matrix. push
 * copies the top into the next slot and advances; pop steps back. The Fixed variants first convert
 * 16.16 fixed-point ints. Multiplications stage their operands in a two-matrix scratch array.
 */
package graphics.matrix;

import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class MatrixStack {

    /**
     * Slot 0 (elements 0–15) and slot 16 (elements 16–31). multiply overwrites slot 0 with the
     * current top, so its operand must not live in slot 0.
     */
    public float[] scratch;

    public float[] stack;

    /**
     * The index of the top matrix's first element, always a multiple of 16.
     */
    public int offset = 0;

    public MatrixStack() {
        allocate(32); // default stack-size
    }

    /**
     * The parameter shadows the field; this.offset selects the source and offset selects the
     * destination.
     */
    public void getMatrix(float[] dest, int offset) {
        System.arraycopy(stack, this.offset, dest, offset, 16);
    }

    public void frustum(float left, float right, float bottom, float top,
                        float near, float far)
    {
        // Replaces the top matrix rather than multiplying into it; ortho does the same.
        Matrix.frustumM(stack, offset, left, right, bottom, top, near, far);
    }

    public void frustumFixed(int left, int right, int bottom, int top,
                             int near, int far)
    {
        frustum(
                fixedToFloat(left),
                fixedToFloat(right),
                fixedToFloat(bottom),
                fixedToFloat(top),
                fixedToFloat(near),
                fixedToFloat(far));
    }

    public void loadIdentity() {
        Matrix.setIdentityM(stack, offset);
    }

    public void loadBuffer(FloatBuffer matrix) {
        // A relative bulk get: it reads 16 floats from the buffer's position and advances it, and
        // throws BufferUnderflowException if fewer remain.
        matrix.get(stack, offset, 16);
    }

    public void loadArray(float[] matrix, int offset) {
        System.arraycopy(matrix, offset, stack, this.offset, 16);
    }

    public void loadFixedBuffer(IntBuffer matrix) {
        for (int i = 0; i < 16; ++i)
            stack[offset + i] = fixedToFloat(matrix.get());
    }

    public void loadFixedArray(int[] matrix, int offset) {
        for (int i = 0; i < 16; ++i)
            stack[this.offset + i] = fixedToFloat(matrix[offset + i]);
    }

    public void multiplyBuffer(FloatBuffer matrix) {
        // The operand is placed in slot 16, because multiply will overwrite slot 0.
        matrix.get(scratch, 16, 16);
        multiply(scratch, 16);
    }

    public void multiply(float[] matrix, int offset) {
        // The top is copied out first because multiplyMM's result is undefined when it overlaps an
        // input. The new top is old top × matrix, so the operand is applied to vectors before the
        // existing transform.
        System.arraycopy(stack, this.offset, scratch, 0, 16);
        Matrix.multiplyMM(stack, this.offset, scratch, 0, matrix, offset);
    }

    public void multiplyFixedBuffer(IntBuffer matrix) {
        // Reads 16 fixed-point ints from the buffer's position, advancing it, into slot 16.
        for (int i = 0; i < 16; ++i)
            scratch[i + 16] = fixedToFloat(matrix.get());
        multiply(scratch, 16);
    }

    public void multiplyFixedArray(int[] matrix, int offset) {
        for (int i = 0; i < 16; ++i)
            scratch[i + 16] = fixedToFloat(matrix[offset + i]);
        multiply(scratch, 16);
    }

    public void ortho(float left, float right, float bottom, float top,
                      float near, float far)
    {
        Matrix.orthoM(stack, offset, left, right, bottom, top, near, far);
    }

    public void orthoFixed(int left, int right, int bottom, int top,
                           int near, int far)
    {
        ortho(fixedToFloat(left),
                fixedToFloat(right),
                fixedToFloat(bottom),
                fixedToFloat(top),
                fixedToFloat(near),
                fixedToFloat(far));
    }

    public void pop() {
        // At offset 0, the target index is −16, so this throws instead of moving. The popped
        // matrix's values stay in the array.
        checkStack(-1);
        moveOffset(-1);
    }

    public void push() {
        // The copy into the next slot makes the new top start equal to the old one. With the
        // default 32 slots (512 floats), a push from offset 496 gives 528 > 512 and throws
        // overflow.
        checkStack(1);
        System.arraycopy(stack, offset, stack, offset + 16, 16);
        moveOffset(1);
    }

    public void rotate(float deg, float x, float y, float z) {
        // The rotation is built in slot 0 and the top is copied to slot 16, so the result is top ×
        // rotation, the same order multiply uses.
        Matrix.setRotateM(scratch, 0, deg, x, y, z);
        System.arraycopy(stack, offset, scratch, 16, 16);
        Matrix.multiplyMM(stack, offset, scratch, 16, scratch, 0);
    }

    public void rotateFixed(int deg, int x, int y, int z) {
        rotate(fixedToFloat(deg),
                fixedToFloat(x),
                fixedToFloat(y),
                fixedToFloat(z));
    }

    public void scale(float x, float y, float z) {
        // scaleM and translateM modify the top in place, post-multiplying it.
        Matrix.scaleM(stack, offset, x, y, z);
    }

    public void scaleFixed(int x, int y, int z) {
        scale(fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(stack, offset, x, y, z);
    }

    public void translateFixed(int x, int y, int z) {
        translate(fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
    }

    public final void allocate(int size) {
        stack = new float[size * 16];
        // Room for exactly two matrices: slots 0 and 16.
        scratch = new float[32]; // matrix-math, scratch
        // Writes the identity at the current offset, which is 0 when allocate is called from the
        // constructor.
        loadIdentity();
    }

    public final void checkStack(int value) {
        // The index where the top would start after moving value slots; the new top must fit
        // entirely within stack.
        int i = offset + value * 16;
        if (i < 0) throw new IllegalArgumentException("stack underflow");
        else if (i + 16 > stack.length) throw new IllegalArgumentException("stack overflow");
    }

    public final float fixedToFloat(int value) {
        // Converts 16.16 fixed point: 65536 becomes 1.0, 98304 becomes 1.5 and −32768 becomes
        // −0.5.
        return (float) value / 65536.0f; // 1<<16
    }

    public final void moveOffset(int num) {
        offset += num * 16;
    }
}
