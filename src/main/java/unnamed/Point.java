package unnamed;

/**
 * 2D integer point on the ground plane; y holds the world z.
 */
public final class Point
{
	public static final Point ZERO = new Point();

	public int x, y;

	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void copy(Point p)
	{
		x = p.x;
		y = p.y;
	}

	public final boolean equalTo(Point p)
	{
		return x == p.x && y == p.y;
	}

	public final void add(Point p)
	{
		x += p.x;
		y += p.y;
	}

	public final void sub(int dx, int dy)
	{
		x -= dx;
		y -= dy;
	}

	public final long dot(Point p)
	{
		return (long)x * p.x + (long)y * p.y;
	}
}
