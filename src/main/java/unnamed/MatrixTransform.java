/*
 * Wraps a micro3d AffineTrans, a 3x4 fixed-point matrix in which 4096 stands for 1.0 on the
 * diagonal. It adds helpers to transform points, to copy the matrix in and out as int[3][4] rows,
 * to compose matrices, and to set the translation, scale and rotation parts separately. Each
 * setter touches only the entries it names, so setRotation and setTranslation can be combined in
 * either order. The shared static scratch instance serves as a temporary inside setRotation.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class MatrixTransform
{
    /**
     * setRotation overwrites this instance's matrix whenever more than one angle is nonzero, so
     * any value left in it does not survive such a call.
     */
    public static final MatrixTransform scratch = new MatrixTransform();
    public AffineTrans matrix;
    /**
     * getMatrix reuses this array, so each call overwrites the rows returned by the previous one;
     * a caller that keeps them must copy them.
     */
    private int[][] matrixCache;
    
    public MatrixTransform() {
        this.matrixCache = new int[3][4];
        this.matrix = new AffineTrans();
    }
    
    /**
     * Allocates a new Vec3 on each call, while transformInto writes into a Vec3 the caller
     * supplies.
     */
    public final Vec3 transformPoint(final Vec3 point) {
        final Vector3D d = this.matrix.transform(point);
        return new Vec3(d.x, d.y, d.z);
    }
    
    public final void transformInto(final Vec3 in, final Vec3 out) {
        final Vector3D d = this.matrix.transform(in);
        out.set(d.x, d.y, d.z);
    }
    
    public final int[][] getMatrix() {
        this.matrixCache[0][0] = this.matrix.m00;
        this.matrixCache[0][1] = this.matrix.m01;
        this.matrixCache[0][2] = this.matrix.m02;
        this.matrixCache[0][3] = this.matrix.m03;
        this.matrixCache[1][0] = this.matrix.m10;
        this.matrixCache[1][1] = this.matrix.m11;
        this.matrixCache[1][2] = this.matrix.m12;
        this.matrixCache[1][3] = this.matrix.m13;
        this.matrixCache[2][0] = this.matrix.m20;
        this.matrixCache[2][1] = this.matrix.m21;
        this.matrixCache[2][2] = this.matrix.m22;
        this.matrixCache[2][3] = this.matrix.m23;
        return this.matrixCache;
    }
    
    /**
     * Reads m as three rows of four, with column 3 holding the translation.
     */
    public final void setMatrix(final int[][] m) {
        this.matrix.m00 = m[0][0];
        this.matrix.m01 = m[0][1];
        this.matrix.m02 = m[0][2];
        this.matrix.m03 = m[0][3];
        this.matrix.m10 = m[1][0];
        this.matrix.m11 = m[1][1];
        this.matrix.m12 = m[1][2];
        this.matrix.m13 = m[1][3];
        this.matrix.m20 = m[2][0];
        this.matrix.m21 = m[2][1];
        this.matrix.m22 = m[2][2];
        this.matrix.m23 = m[2][3];
    }
    
    public final void reset() {
        this.matrix.setIdentity();
    }
    
    public final void copyFrom(final MatrixTransform other) {
        this.matrix.set(other.matrix);
    }
    
    public final void multiply(final MatrixTransform other) {
        this.matrix.mul(other.matrix);
    }
    
    /**
     * Writes only the translation column and leaves rotation and scale untouched.
     */
    public final void setTranslation(final int tx, final int ty, final int tz) {
        this.matrix.m03 = tx;
        this.matrix.m13 = ty;
        this.matrix.m23 = tz;
    }
    
    public final void lookAt(final Vec3 eye, final Vec3 target, final Vec3 up) {
        this.matrix.lookAt(eye, target, up);
    }
    
    /**
     * Writes only the diagonal, so any values already in the off-diagonal entries stay, and the
     * result is then not a pure scale.
     */
    public final void setScale(final int sx, final int sy, final int sz) {
        this.matrix.m00 = sx;
        this.matrix.m11 = sy;
        this.matrix.m22 = sz;
    }
    
    /**
     * Resets the 3x3 part to identity but keeps the translation, then composes rotations about X,
     * Y and Z in that order, skipping zero angles. The first nonzero angle is applied directly to
     * the matrix; each later one is built in scratch from identity and multiplied in.
     */
    public final void setRotation(final int rx, final int ry, final int rz) {
        this.matrix.m00 = 4096;
        this.matrix.m11 = 4096;
        this.matrix.m22 = 4096;
        this.matrix.m10 = 0;
        this.matrix.m01 = 0;
        this.matrix.m20 = 0;
        this.matrix.m02 = 0;
        this.matrix.m12 = 0;
        this.matrix.m21 = 0;
        boolean rotated = false;
        if (rx != 0) {
            this.matrix.rotationX(rx);
            rotated = true;
        }
        if (ry != 0) {
            if (rotated) {
                final AffineTrans temp;
                (temp = scratch.matrix).setIdentity();
                temp.rotationY(ry);
                this.matrix.mul(temp);
            }
            else {
                this.matrix.rotationY(ry);
            }
            rotated = true;
        }
        if (rz != 0) {
            if (rotated) {
                final AffineTrans temp;
                (temp = scratch.matrix).setIdentity();
                temp.rotationZ(rz);
                this.matrix.mul(temp);
            }
            else {
                this.matrix.rotationZ(rz);
            }
        }
    }
    
    public final void getTranslation(final Vec3 out) {
        out.x = this.matrix.m03;
        out.y = this.matrix.m13;
        out.z = this.matrix.m23;
    }
    
    /**
     * Zeroes the translation column and leaves the 3x3 part as it is.
     */
    public final void clearTranslation(final int unusedX, final int unusedY, final int unusedZ) {
        this.matrix.m03 = 0;
        this.matrix.m13 = 0;
        this.matrix.m23 = 0;
    }
}
