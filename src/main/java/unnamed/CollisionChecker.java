package unnamed;

/**
 * Tests one kart's cylinder against other cylinders. check keeps the push that moves the kart out
 * of the last cylinder it hit; the depth of the last test is also kept statically for lastResult.
 */
public final class CollisionChecker
{
	private static int lastDepth;

	private final Actor shape;
	private int pushX, pushZ;

	/** shape is the owner's own cylinder, kept up to date by the owner. */
	public CollisionChecker(Actor shape)
	{
		this.shape = shape;
	}

	/** Depth of the last check, 0 when it missed. */
	public static final int lastResult()
	{
		return lastDepth;
	}

	public static final boolean isColliding(int result)
	{
		return result > 0;
	}

	/**
	 * Tests the owner's cylinder against a. On a hit the push is the overlap along the line from
	 * a's axis to the owner's axis (along x when the axes coincide).
	 */
	public final void check(Actor a)
	{
		lastDepth = 0;
		if(shape.y >= a.y + a.height || shape.y + shape.height <= a.y)
			return;
		long dx = shape.x - a.x;
		long dz = shape.z - a.z;
		int reach = shape.radius + a.radius;
		long d2 = dx * dx + dz * dz;
		if(d2 >= (long)reach * reach)
			return;
		int d = Engine.sqrt(d2);
		int depth = reach - d;
		if(d == 0)
		{
			pushX = depth;
			pushZ = 0;
		}
		else
		{
			pushX = (int)(dx * depth / d);
			pushZ = (int)(dz * depth / d);
		}
		lastDepth = depth;
	}

	public final int getPushX()
	{
		return pushX;
	}

	public final int getPushZ()
	{
		return pushZ;
	}
}
