/*
 * Inverts a column-major 4x4 float matrix by cofactors (Cramer's rule). It first computes 2x2
 * products from one pair of rows and combines them with the other two rows to get the 16 adjugate
 * entries. It then expands the determinant along the first row and scales every entry by its
 * reciprocal. The output is written only when the determinant is non-zero.
 */
package graphics.matrix;

import android.opengl.Matrix;

public class MatrixInverter extends Matrix {

    public MatrixInverter() {}

    /**
     * Because this is static, it hides the invertM inherited from Matrix, so calls made through
     * this class use this version. Each array needs 16 readable or writable floats from its
     * offset.
     */
    public static boolean invertM(float[] mInv, int mInvOffset, float[] m, int mOffset) {
        // mInverse = Inverse(m)
        // Invert a 4 x 4 matrix using Cramer's Rule

        // Source elements
        float t0  = m[mOffset +  0];
        float t1  = m[mOffset +  1];
        float t2  = m[mOffset +  2];
        float t3  = m[mOffset +  3];

        float t4  = m[mOffset +  4];
        float t5  = m[mOffset +  5];
        float t6  = m[mOffset +  6];
        float t7  = m[mOffset +  7];

        float t8  = m[mOffset +  8];
        float t9  = m[mOffset +  9];
        float t10 = m[mOffset + 10];
        float t11 = m[mOffset + 11];

        float t12 = m[mOffset + 12];
        float t13 = m[mOffset + 13];
        float t14 = m[mOffset + 14];
        float t15 = m[mOffset + 15];

        // Calculate pairs for first 8 elements (cofactors)
        float p0  = t10 * t15;
        // The products p0 through p11 combine rows 2 and 3 (indexed column × 4 + row). A
        // difference such as p0 − p1 is the 2x2 minor of those rows in columns 2 and 3.
        float p1  = t14 * t11;
        float p2  = t6  * t15;
        float p3  = t14 * t7;
        float p4  = t6  * t11;
        float p5  = t10 * t7;
        float p6  = t2  * t15;
        float p7  = t14 * t3;
        float p8  = t2  * t11;
        float p9  = t10 * t3;
        float p10 = t2  * t7;
        float p11 = t6  * t3;

        // Calculate first 8 elements (cofactors)
        float n0  = p0 * t5 + p3 * t9 + p4  * t13 - (p1 * t5 + p2 * t9 + p5 * t13);
        // Each entry in n0 through n7 multiplies three of those minors by row-1 or row-0 elements
        // of the other columns, giving the adjugate entries for the first two output columns.
        float n1  = p1 * t1 + p6 * t9 + p9  * t13 - (p0 * t1 + p7 * t9 + p8 * t13);
        float n2  = p2 * t1 + p7 * t5 + p10 * t13 - (p3 * t1 + p6 * t5 + p11 * t13);
        float n3  = p5 * t1 + p8 * t5 + p11 * t9  - (p4 * t1 + p9 * t5 + p10 * t9);
        float n4  = p1 * t4 + p2 * t8 + p5 * t12  - (p0 * t4 + p3 * t8 + p4 *  t12);
        float n5  = p0 * t0 + p7 * t8 + p8  * t12 - (p1 * t0 + p6 * t8 + p9 *  t12);
        float n6  = p3 * t0 + p6 * t4 + p11 * t12 - (p2 * t0 + p7 * t4 + p10 * t12);
        float n7  = p4 * t0 + p9 * t4 + p10 * t8  - (p5 * t0 + p8 * t4 + p11 * t8);

        // Calculate pairs for second 8 elements (cofactors)
        p0  = t8  * t13;
        // The p variables are reused for minors of rows 0 and 1, which n8 through n15 combine with
        // row-3 and row-2 elements.
        p1  = t12 * t9;
        p2  = t4  * t13;
        p3  = t12 * t5;
        p4  = t4  * t9;
        p5  = t8  * t5;
        p6  = t0  * t13;
        p7  = t12 * t1;
        p8  = t0  * t9;
        p9  = t8  * t1;
        p10 = t0  * t5;
        p11 = t4  * t1;

        // Calculate second 8 elements (cofactors)
        float n8  = p0 * t7 + p3  * t11  + p4 * t15 - (p1 * t7 + p2 * t11 + p5 * t15);
        float n9  = p1 * t3 + p6  * t11  + p9 * t15 - (p0 * t3 + p7 * t11 + p8 * t15);
        float n10 = p2 * t3 + p7  * t7   + p10* t15 - (p3 * t3 + p6 * t7  + p11* t15);
        float n11 = p5 * t3 + p8  * t7   + p11* t11 - (p4 * t3 + p9 * t7  + p10* t11);
        float n12 = p2 * t10 + p5 * t14 + p1 * t6  - (p4 * t14+ p0 * t6  + p3 * t10);
        float n13 = p8 * t14 + p0 * t2  + p7 * t10 - (p6* t10 + p9 * t14 + p1 * t2);
        float n14 = p6 * t6  + p11* t14 + p3 * t2  - (p10* t14+ p2 * t2  + p7 * t6);
        float n15 = p10* t10 + p4 * t2  + p9 * t6  - (p8 * t6 + p11* t10 + p5 * t2);

        // Expands along row 0 (t0, t4, t8, t12) using the first four cofactors. For example, the
        // diagonal matrix diag(2,2,2,2) gives p0 = 4, n0 = 8 and det = 16.
        float det = t0 * n0 + t4 * n1 + t8 * n2 + t12 * n3;

        // Only an exact zero is rejected; a nearly singular matrix still produces very large
        // entries. On rejection, mInv is left untouched.
        if (det == 0.0f) {
            return false;
        }

        // Taking one reciprocal here replaces 16 divisions with multiplications. For
        // diag(2,2,2,2), each diagonal output is 8 × (1/16) = 0.5.
        det = 1.0f / det;

        // All 16 source values were copied into locals earlier, so mInv may be the same array as
        // m, even at the same offset.
        mInv[mInvOffset +  0] = n0 * det;
        mInv[mInvOffset +  1] = n1 * det;
        mInv[mInvOffset +  2] = n2 * det;
        mInv[mInvOffset +  3] = n3 * det;
        mInv[mInvOffset +  4] = n4 * det;
        mInv[mInvOffset +  5] = n5 * det;
        mInv[mInvOffset +  6] = n6 * det;
        mInv[mInvOffset +  7] = n7 * det;
        mInv[mInvOffset +  8] = n8 * det;
        mInv[mInvOffset +  9] = n9 * det;
        mInv[mInvOffset + 10] = n10 * det;
        mInv[mInvOffset + 11] = n11 * det;
        mInv[mInvOffset + 12] = n12 * det;
        mInv[mInvOffset + 13] = n13 * det;
        mInv[mInvOffset + 14] = n14 * det;
        mInv[mInvOffset + 15] = n15 * det;

        // Returns true once the inverse has been written.
        return true;
    }
}
