// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3), written for this project from the
// way the game calls it. It does the fixed-point math the game relies on (4096 = 1.0).
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public int x;
	public int y;
	public int z;

	public Vector3D() {
	}

	public Vector3D(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Scales this vector to length 4096; a zero vector is left unchanged. */
	public void unit() {
		int[] r = new int[3];
		if(unit(x, y, z, r)) {
			x = r[0];
			y = r[1];
			z = r[2];
		}
	}

	/** Writes (x, y, z) scaled to length 4096 into out; returns false (out untouched) for a zero vector. */
	static boolean unit(long x, long y, long z, int[] out) {
		// Keep the squares and their sum inside a long.
		while(Math.abs(x) >= 0x40000000L || Math.abs(y) >= 0x40000000L || Math.abs(z) >= 0x40000000L) {
			x >>= 1;
			y >>= 1;
			z >>= 1;
		}
		long len = sqrt(x * x + y * y + z * z);
		if(len == 0) {
			return false;
		}
		out[0] = (int) (x * 4096 / len);
		out[1] = (int) (y * 4096 / len);
		out[2] = (int) (z * 4096 / len);
		return true;
	}

	/** Integer square root: the largest r with r * r <= n (n >= 0). */
	static long sqrt(long n) {
		if(n <= 0) {
			return 0;
		}
		long r = (long) Math.sqrt((double) n);
		while(r * r > n) {
			r--;
		}
		while((r + 1) * (r + 1) <= n) {
			r++;
		}
		return r;
	}
}
