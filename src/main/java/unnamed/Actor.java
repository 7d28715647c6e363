package unnamed;

/**
 * An upright collision cylinder standing on the ground: a gate post, or a kart's own shape that
 * other karts test against. y is the cylinder's base.
 */
public final class Actor
{
	int x, y, z;
	int radius;
	int height;

	public final void setRadius(int r)
	{
		radius = r;
	}

	public final void setHeight(int h)
	{
		height = h;
	}

	public final void setPosition(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void move(int dx, int dz)
	{
		x += dx;
		z += dz;
	}
}
