// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3), written for this project from the
// way the game calls it. It does the fixed-point math: a 3x4 matrix with 4096 = 1.0, angles on a
// 4096 circle.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public AffineTrans() {
		setIdentity();
	}

	public void setIdentity() {
		m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
		m10 = 0; m11 = 4096; m12 = 0; m13 = 0;
		m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
	}

	public void set(AffineTrans a) {
		m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
		m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
		m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
	}

	/** this = this x b: b acts first. */
	public void mul(AffineTrans b) {
		long a00 = m00, a01 = m01, a02 = m02, a03 = m03;
		long a10 = m10, a11 = m11, a12 = m12, a13 = m13;
		long a20 = m20, a21 = m21, a22 = m22, a23 = m23;
		m00 = (int) ((a00 * b.m00 + a01 * b.m10 + a02 * b.m20) >> 12);
		m01 = (int) ((a00 * b.m01 + a01 * b.m11 + a02 * b.m21) >> 12);
		m02 = (int) ((a00 * b.m02 + a01 * b.m12 + a02 * b.m22) >> 12);
		m03 = (int) (((a00 * b.m03 + a01 * b.m13 + a02 * b.m23) >> 12) + a03);
		m10 = (int) ((a10 * b.m00 + a11 * b.m10 + a12 * b.m20) >> 12);
		m11 = (int) ((a10 * b.m01 + a11 * b.m11 + a12 * b.m21) >> 12);
		m12 = (int) ((a10 * b.m02 + a11 * b.m12 + a12 * b.m22) >> 12);
		m13 = (int) (((a10 * b.m03 + a11 * b.m13 + a12 * b.m23) >> 12) + a13);
		m20 = (int) ((a20 * b.m00 + a21 * b.m10 + a22 * b.m20) >> 12);
		m21 = (int) ((a20 * b.m01 + a21 * b.m11 + a22 * b.m21) >> 12);
		m22 = (int) ((a20 * b.m02 + a21 * b.m12 + a22 * b.m22) >> 12);
		m23 = (int) (((a20 * b.m03 + a21 * b.m13 + a22 * b.m23) >> 12) + a23);
	}

	/** Returns a new vector M * v + t; v is left untouched. */
	public Vector3D transform(Vector3D v) {
		long x = v.x, y = v.y, z = v.z;
		return new Vector3D(
				(int) (((m00 * x + m01 * y + m02 * z) >> 12) + m03),
				(int) (((m10 * x + m11 * y + m12 * z) >> 12) + m13),
				(int) (((m20 * x + m21 * y + m22 * z) >> 12) + m23));
	}

	/** Overwrites the 3x3 part with a rotation about X; the translation is kept. */
	public void rotationX(int a) {
		int c = cos(a), s = sin(a);
		m00 = 4096; m01 = 0; m02 = 0;
		m10 = 0; m11 = c; m12 = -s;
		m20 = 0; m21 = s; m22 = c;
	}

	/** Overwrites the 3x3 part with a rotation about Y; the translation is kept. */
	public void rotationY(int a) {
		int c = cos(a), s = sin(a);
		m00 = c; m01 = 0; m02 = s;
		m10 = 0; m11 = 4096; m12 = 0;
		m20 = -s; m21 = 0; m22 = c;
	}

	/** Overwrites the 3x3 part with a rotation about Z; the translation is kept. */
	public void rotationZ(int a) {
		int c = cos(a), s = sin(a);
		m00 = c; m01 = -s; m02 = 0;
		m10 = s; m11 = c; m12 = 0;
		m20 = 0; m21 = 0; m22 = 4096;
	}

	/**
	 * World-to-camera matrix for an eye at pos looking at the point look: f = unit(look - pos),
	 * s = unit(f x up), u = s x f; the rows are s, u, -f and the translation is -R * pos. A
	 * degenerate input (look == pos, or up along f) leaves this matrix unchanged.
	 */
	public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
		int[] f = new int[3];
		int[] s = new int[3];
		if(!Vector3D.unit((long) look.x - pos.x, (long) look.y - pos.y, (long) look.z - pos.z, f)) {
			return;
		}
		long sx = (long) f[1] * up.z - (long) f[2] * up.y;
		long sy = (long) f[2] * up.x - (long) f[0] * up.z;
		long sz = (long) f[0] * up.y - (long) f[1] * up.x;
		if(!Vector3D.unit(sx, sy, sz, s)) {
			return;
		}
		int ux = (int) (((long) s[1] * f[2] - (long) s[2] * f[1]) >> 12);
		int uy = (int) (((long) s[2] * f[0] - (long) s[0] * f[2]) >> 12);
		int uz = (int) (((long) s[0] * f[1] - (long) s[1] * f[0]) >> 12);
		m00 = s[0]; m01 = s[1]; m02 = s[2];
		m10 = ux; m11 = uy; m12 = uz;
		m20 = -f[0]; m21 = -f[1]; m22 = -f[2];
		long px = pos.x, py = pos.y, pz = pos.z;
		m03 = (int) (-((m00 * px + m01 * py + m02 * pz) >> 12));
		m13 = (int) (-((m10 * px + m11 * py + m12 * pz) >> 12));
		m23 = (int) (-((m20 * px + m21 * py + m22 * pz) >> 12));
	}

	/** Sine of an angle on the 4096 circle, scaled to +-4096. */
	private static int sin(int a) {
		return (int) Math.floor(Math.sin((a & 4095) * Math.PI / 2048.0) * 4096.0 + 0.5);
	}

	private static int cos(int a) {
		return sin(a + 1024);
	}
}
