package unnamed;

/**
 * The trackside props (cones and crates, figure 7) as small bodies. A kart that runs into one is
 * pushed out and knocks it away; a knocked prop hops, slides, spins, slows down and settles on
 * the ground of Car.track. Drawing uses the gates' pattern: far props now, near ones in flush().
 */
public final class PhysicsWorld
{
	private static final int[] RADIUS = {400, 700};
	private static final long FAR_SQ = 32768L * 32768L;
	private static final int MARGIN = 3072;
	private static final int GRAVITY = 20000;
	private static final MatrixTransform transform = new MatrixTransform();

	private int[] start = new int[0];
	private Body[] bodies = new Body[0];
	private int[] heading;
	private int[] spin;
	private boolean[] moving;
	private boolean[] late;

	/** Takes the props as (type, x, z, heading) each and puts them at their start. */
	public final void load(int[] props)
	{
		start = props;
		int n = props.length >> 2;
		bodies = new Body[n];
		for(int i = 0; i < n; i++)
			bodies[i] = new Body();
		heading = new int[n];
		spin = new int[n];
		moving = new boolean[n];
		late = new boolean[n];
		reset();
	}

	public final void reset()
	{
		for(int i = 0; i < bodies.length; i++)
		{
			int x = start[i * 4 + 1], z = start[i * 4 + 2];
			bodies[i].place(x, Car.track.heightAt(x, z), z);
			heading[i] = start[i * 4 + 3];
			spin[i] = 0;
			moving[i] = false;
			late[i] = false;
		}
	}

	/** Moves knocked props by step ms; 0 moves nothing. */
	public final void update(int step)
	{
		if(step == 0)
			return;
		int keep = 4096 - step * 12;
		for(int i = 0; i < bodies.length; i++)
		{
			if(!moving[i])
				continue;
			Body b = bodies[i];
			Vec3 v = b.velocity;
			v.y -= GRAVITY * step / 1000;
			b.setStep(step);
			b.integrate();
			Vec3 p = b.getPosition();
			int ground = Car.track.heightAt(p.x, p.z);
			if(p.y <= ground)
			{
				p.y = ground;
				v.y = 0;
				v.x = v.x * keep >> 12;
				v.z = v.z * keep >> 12;
			}
			heading[i] += spin[i] * step / 1000;
			spin[i] = spin[i] * keep >> 12;
			if(v.y == 0 && Math.abs(v.x) + Math.abs(v.z) < 300)
			{
				v.set(0, 0, 0);
				moving[i] = false;
			}
		}
	}

	public final void translate(int dx, int dz)
	{
		for(int i = 0; i < bodies.length; i++)
			bodies[i].translate(dx, dz);
	}

	/**
	 * Pushes a kart circle (pos, radius) out of every prop it overlaps: the prop is knocked
	 * away, out gets the x/z move that frees the kart. True if any prop was hit.
	 */
	public final boolean push(Vec3 pos, int radius, Vec3 out)
	{
		boolean hit = false;
		for(int i = 0; i < bodies.length; i++)
		{
			Vec3 p = bodies[i].getPosition();
			int dx = p.x - pos.x, dz = p.z - pos.z;
			int reach = radius + RADIUS[start[i * 4] & 1];
			long d2 = (long)dx * dx + (long)dz * dz;
			if(d2 >= (long)reach * reach || pos.y > p.y + 2000 || pos.y < p.y - 2000)
				continue;
			int d = Engine.sqrt(d2);
			if(d == 0)
			{
				dx = 1;
				d = 1;
			}
			int overlap = reach - d;
			out.x -= dx * overlap / d;
			out.z -= dz * overlap / d;
			int speed = Math.min(30000, 4000 + overlap * 16);
			Vec3 v = bodies[i].velocity;
			v.set((int)((long)dx * speed / d), 3000, (int)((long)dz * speed / d));
			spin[i] = dx > 0 ? 3000 : -3000;
			moving[i] = true;
			hit = true;
		}
		return hit;
	}

	/**
	 * True when p is inside the draw cone: ahead of (ox, oz) along the camera's look direction,
	 * within 45 degrees of it (plus a margin) and nearer than 32768; anyDistance drops the distance test.
	 */
	public static final boolean isVisible(ChaseCamera cam, int ox, int oz, Vec3 p, boolean anyDistance)
	{
		long dx = p.x - ox, dz = p.z - oz;
		if(!anyDistance && dx * dx + dz * dz >= FAR_SQ)
			return false;
		Vec3 look = cam.getLookDir();
		long ahead = dx * look.x + dz * look.z;
		long side = Math.abs(dx * look.z - dz * look.x);
		return side <= ahead + ((long)MARGIN << 12);
	}

	/** First pass: draws the visible far props, marks the near ones for flush(). */
	public final void render(ChaseCamera cam, int ox, int oz, long limitSq)
	{
		for(int i = 0; i < bodies.length; i++)
		{
			late[i] = false;
			Vec3 p = bodies[i].getPosition();
			if(!isVisible(cam, ox, oz, p, false))
				continue;
			long dx = p.x - ox, dz = p.z - oz;
			if(dx * dx + dz * dz - (FAR_SQ >> 2) > limitSq)
				draw(i);
			else
				late[i] = true;
		}
	}

	/** Second pass: draws the props render() marked. */
	public final void flush()
	{
		for(int i = 0; i < bodies.length; i++)
		{
			if(late[i])
			{
				late[i] = false;
				draw(i);
			}
		}
	}

	/** The model's +x axis points along the prop's heading. */
	private void draw(int i)
	{
		Vec3 p = bodies[i].getPosition();
		transform.reset();
		transform.setRotation(0, -heading[i], 0);
		transform.setTranslation(p.x, p.y, p.z);
		Renderer3D.renderFigure(7, transform);
	}
}
