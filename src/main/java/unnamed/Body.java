package unnamed;

/**
 * A point mass: live position, the position at the last commit, and a velocity in units per
 * second. integrate moves it by the velocity over the last step, so a step of 0 moves nothing.
 */
public final class Body
{
	private final Vec3 position = new Vec3();
	private final Vec3 previous = new Vec3();
	public final Vec3 velocity = new Vec3();
	private int step;
	private int height;

	public Body()
	{
	}

	public Body(int x, int y, int z)
	{
		place(x, y, z);
	}

	/** Snapshot of another body's position, used as a rigid-joint anchor. */
	public Body(Body other)
	{
		this(other.position.x, other.position.y, other.position.z);
	}

	public final Vec3 getPosition()
	{
		return position;
	}

	/** Moves the body to (x, y, z) at rest. */
	public final void place(int x, int y, int z)
	{
		position.set(x, y, z);
		previous.set(x, y, z);
		velocity.set(0, 0, 0);
	}

	/** Clearance above the ground, as measured by the owner's last ground test. */
	public final int getHeight()
	{
		return height;
	}

	public final void setHeight(int h)
	{
		height = h;
	}

	/** The time step in ms used by the next integrate and commit. */
	public final void setStep(int ms)
	{
		step = ms;
	}

	public final void integrate()
	{
		position.x += velocity.x * step / 1000;
		position.y += velocity.y * step / 1000;
		position.z += velocity.z * step / 1000;
	}

	/**
	 * Takes the velocity from the real displacement since the last commit, corrections included,
	 * then makes the current position the previous one.
	 */
	public final void commit()
	{
		if(step > 0)
		{
			velocity.set((position.x - previous.x) * 1000 / step,
					(position.y - previous.y) * 1000 / step,
					(position.z - previous.z) * 1000 / step);
		}
		previous.copyFrom(position);
	}

	public final void translate(int dx, int dz)
	{
		position.add(dx, 0, dz);
		previous.add(dx, 0, dz);
	}
}
