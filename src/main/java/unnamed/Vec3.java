package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Fixed-point 3D vector (4096 = 1.0) with the in-place operations the physics and effects use.
 */
public final class Vec3 extends Vector3D
{
	public Vec3()
	{
		super();
	}

	public Vec3(int x, int y, int z)
	{
		super(x, y, z);
	}

	public final void copyFrom(Vector3D v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public final void add(Vector3D v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public final void add(int dx, int dy, int dz)
	{
		x += dx;
		y += dy;
		z += dz;
	}

	public final void subtract(Vector3D v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	/** The cross product a × b, over 4096 (two unit vectors give at most 4096). */
	public final void setCross(Vector3D a, Vector3D b)
	{
		int cx = (int)((long)a.y * b.z - (long)a.z * b.y >> 12);
		int cy = (int)((long)a.z * b.x - (long)a.x * b.z >> 12);
		z = (int)((long)a.x * b.y - (long)a.y * b.x >> 12);
		x = cx;
		y = cy;
	}

	/** Multiplies by s / 4096. */
	public final void scale(int s)
	{
		x = (int)((long)x * s >> 12);
		y = (int)((long)y * s >> 12);
		z = (int)((long)z * s >> 12);
	}

	/** Euclidean length, squared in long so large components cannot overflow. */
	public final int length()
	{
		return Engine.sqrt((long)x * x + (long)y * y + (long)z * z);
	}
}
