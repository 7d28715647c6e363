package unnamed;

/**
 * One kart: a chassis Body with rigid points placed by Joint.apply (four wheel mounts, the exhaust
 * at the rear, the camera's view target) and four wheel bodies held on the ground by attached
 * joints, which lift the chassis out of the ground. The controller (keys or AI) sets throttle,
 * brake and steering each frame; the chassis tilts with the ground under its wheels. Model space:
 * +x forward, +y up, +z to the right, so heading h drives along (cos h, sin h) on x, z.
 */
public final class Kart
{
	/** Chassis centre above the ground at rest. */
	private static final int RIDE = 400;
	private static final int WHEEL_RADIUS = 200;
	/** Wheel mounts ahead of and behind the centre, and to either side of it. */
	private static final int AXLE = 700;
	private static final int HALF_TRACK = 550;
	private static final int RADIUS = 900;
	private static final int HEIGHT = 800;
	/** A wheel this close to the ground touches it. */
	private static final int CONTACT = 160;
	/** A wheel this close presses on the ground: no speed into it. */
	private static final int PRESS = 48;
	private static final int GRAVITY = 20000;
	private static final int DRAG = 2500;
	private static final int STEP = 75;
	/** Trying to drive for this long without moving asks to be put back on the track. */
	private static final int STUCK_MS = 4000;

	/** Handling per kart index: top speed and acceleration (units/s, units/s²), turn rate (per s), grip. */
	private static final int[] MAX_SPEED = {17000, 18500, 20000, 21000, 23000};
	private static final int[] ACCEL = {6000, 6400, 6800, 7400, 8000};
	private static final int[] TURN = {1500, 1450, 1400, 1350, 1300};
	private static final int[] GRIP = {2800, 2700, 2600, 2500, 2400};

	private final int index;
	private final KartController controller;
	private final Body chassis = new Body();
	private final Body[] mounts = new Body[4];
	private final Body[] wheels = new Body[4];
	private final Body rear = new Body();
	private final Body view = new Body();
	/** Mounts 0-3 (front left, front right, rear left, rear right), then rear and view point. */
	private final Joint[] rigid = new Joint[6];
	private final Joint[] suspension = new Joint[4];
	/** Orientation only (no translation), for the rigid joints; model adds the position. */
	private final MatrixTransform rotation = new MatrixTransform();
	private final MatrixTransform model = new MatrixTransform();
	private final int[][] axes = new int[3][4];
	private final Actor shape = new Actor();
	private final CollisionChecker checker = new CollisionChecker(shape);
	private final Vec3 push = new Vec3();
	/** This frame's moves apart from other karts (position only; the speeds are shared in collide). */
	private final Vec3 shove = new Vec3();
	private Track track;
	private int heading;
	private int steer, throttle;
	private boolean brake;
	private boolean grounded = true, frozen, hit, touchingProp, marked;
	private int step;
	private int stuck;

	/** Builds kart index 0-4 in its rest frame (chassis at the origin, heading 0). */
	public Kart(int index)
	{
		this.index = index;
		controller = new KartController(this);
		for(int i = 0; i < 4; i++)
		{
			int x = i < 2 ? AXLE : -AXLE;
			int z = (i & 1) == 0 ? -HALF_TRACK : HALF_TRACK;
			mounts[i] = new Body(x, WHEEL_RADIUS - RIDE, z);
			wheels[i] = new Body(x, WHEEL_RADIUS - RIDE, z);
			rigid[i] = Joint.createRigid(chassis, mounts[i]);
			suspension[i] = Joint.createAttached(chassis, wheels[i], mounts[i], 0);
		}
		rear.place(-AXLE - 300, 100, 0);
		view.place(300, 600, 0);
		rigid[4] = Joint.createRigid(chassis, rear);
		rigid[5] = Joint.createRigid(chassis, view);
		shape.setRadius(RADIUS);
		shape.setHeight(HEIGHT);
	}

	/** The menu row and name string id of kart index i. */
	public static final int idAt(int i)
	{
		return 198 + i;
	}

	public final KartController getController()
	{
		return controller;
	}

	public final Body getBody()
	{
		return chassis;
	}

	public final int getHeading()
	{
		return heading;
	}

	final int getIndex()
	{
		return index;
	}

	public final Vec3 getViewTarget()
	{
		return view.getPosition();
	}

	public final Vec3 getRearPosition()
	{
		return rear.getPosition();
	}

	/** Ground speed in km/h-like display units (1 unit = 1 mm), 0-999. */
	public final int getSpeed()
	{
		Vec3 v = chassis.velocity;
		int s = (int)((long)Engine.sqrt((long)v.x * v.x + (long)v.z * v.z) * 36 / 10000);
		return s > 999 ? 999 : s;
	}

	/** Racing: false while held on the grid. */
	public final boolean isAlive()
	{
		return !frozen;
	}

	public final boolean isAirborne()
	{
		return !grounded;
	}

	final void setFrozen(boolean on)
	{
		frozen = on;
		if(on)
			chassis.velocity.set(0, 0, 0);
	}

	final void setAI(boolean ai, int skill)
	{
		controller.setAI(ai, skill);
	}

	/** steer -4096 (left) to 4096 (right); throttle 0-4096 is the share of top speed wanted. */
	final void setInput(int steer, int throttle, boolean brake)
	{
		this.steer = steer;
		this.throttle = throttle;
		this.brake = brake;
	}

	/** Puts the kart at rest on the ground at (x, z), facing h. */
	final void place(Track t, int x, int z, int h)
	{
		track = t;
		heading = h & 4095;
		chassis.place(x, t.heightAt(x, z) + RIDE, z);
		settle();
		grounded = true;
		stuck = 0;
		push.set(0, 0, 0);
		shove.set(0, 0, 0);
		hit = false;
		touchingProp = false;
	}

	/** Put back on the track: at pos (on the ground) facing heading, everything at rest. */
	public final void respawn(Vec3 pos, int heading)
	{
		place(track, pos.x, pos.z, heading);
	}

	/** True when the player presses key 0 (id 5) or the kart has been stuck for a while. */
	public final boolean wantsRespawn(KeyInput keys)
	{
		return (!controller.isAI() && keys.wasPressed(5)) || stuck >= STUCK_MS;
	}

	/** Writes x, y, z and heading at out[at..at+3]. */
	final void writePose(int[] out, int at)
	{
		Vec3 p = chassis.getPosition();
		out[at] = p.x;
		out[at + 1] = p.y;
		out[at + 2] = p.z;
		out[at + 3] = heading;
	}

	/**
	 * Replay: moves to a recorded pose. The velocity is the move from the last pose over one
	 * frame (for the speed display and trail); nothing integrates it while the replay runs.
	 */
	final void setPose(int[] in, int at)
	{
		Vec3 p = chassis.getPosition();
		int dx = in[at] - p.x, dy = in[at + 1] - p.y, dz = in[at + 2] - p.z;
		if(Math.abs(dx) + Math.abs(dz) < 4096)
			chassis.velocity.set(dx * 1000 / STEP, dy * 1000 / STEP, dz * 1000 / STEP);
		else
			chassis.velocity.set(0, 0, 0);
		p.set(in[at], in[at + 1], in[at + 2]);
		heading = in[at + 3];
		settle();
	}

	/** Back to a saved pose with its velocity, ready to drive on. */
	final void restore(int[] in, int at, Vec3 velocity)
	{
		chassis.place(in[at], in[at + 1], in[at + 2]);
		heading = in[at + 3];
		settle();
		chassis.velocity.copyFrom(velocity);
	}

	/** Tilts to the ground under the kart and puts every point and wheel in place. */
	private void settle()
	{
		orient();
		placePoints();
		for(int i = 0; i < 4; i++)
			wheels[i].place(mounts[i].getPosition().x, mounts[i].getPosition().y, mounts[i].getPosition().z);
		chassis.setHeight(0);
	}

	/**
	 * Builds the rotation from the heading and the ground heights under the four wheel
	 * positions: forward and right follow the slopes, up is right × forward.
	 */
	private void orient()
	{
		int c = Engine.cos(heading), s = Engine.sin(heading);
		Vec3 p = chassis.getPosition();
		int fx = c * AXLE >> 12, fz = s * AXLE >> 12;
		int rx = -s * HALF_TRACK >> 12, rz = c * HALF_TRACK >> 12;
		int fl = track.heightAt(p.x + fx - rx, p.z + fz - rz);
		int fr = track.heightAt(p.x + fx + rx, p.z + fz + rz);
		int rl = track.heightAt(p.x - fx - rx, p.z - fz - rz);
		int rr = track.heightAt(p.x - fx + rx, p.z - fz + rz);
		Vec3 f = Engine.obtainVec3(fx << 1, (fl + fr - rl - rr) >> 1, fz << 1);
		Vec3 r = Engine.obtainVec3(rx << 1, (fr + rr - fl - rl) >> 1, rz << 1);
		f.unit();
		r.unit();
		Vec3 u = Engine.obtainVec3((int)(((long)r.y * f.z - (long)r.z * f.y) >> 12),
				(int)(((long)r.z * f.x - (long)r.x * f.z) >> 12),
				(int)(((long)r.x * f.y - (long)r.y * f.x) >> 12));
		u.unit();
		r.set((int)(((long)f.y * u.z - (long)f.z * u.y) >> 12),
				(int)(((long)f.z * u.x - (long)f.x * u.z) >> 12),
				(int)(((long)f.x * u.y - (long)f.y * u.x) >> 12));
		// The columns are the images of the model axes x (forward), y (up) and z (right).
		axes[0][0] = f.x;
		axes[1][0] = f.y;
		axes[2][0] = f.z;
		axes[0][1] = u.x;
		axes[1][1] = u.y;
		axes[2][1] = u.z;
		axes[0][2] = r.x;
		axes[1][2] = r.y;
		axes[2][2] = r.z;
		rotation.setMatrix(axes);
		Engine.freeVec(u);
		Engine.freeVec(r);
		Engine.freeVec(f);
	}

	/** Pre-step: clears last frame's inputs and pulls the chassis down. */
	public final void updatePhysics()
	{
		steer = 0;
		throttle = 0;
		brake = false;
		chassis.velocity.y -= GRAVITY * STEP / 1000;
	}

	/**
	 * Grip: on the ground the sideways part of the velocity is mostly taken away (a skid keeps
	 * the rest). Also counts how long the kart has been trying to drive without moving.
	 */
	public final void updateSkid()
	{
		Vec3 v = chassis.velocity;
		if((throttle > 0 || brake) && Math.abs(along(v, 0)) < 800)
			stuck += STEP;
		else
			stuck = 0;
		if(!grounded)
			return;
		int slip = along(v, 2) * GRIP[index] >> 12;
		v.x -= axes[0][2] * slip >> 12;
		v.y -= axes[1][2] * slip >> 12;
		v.z -= axes[2][2] * slip >> 12;
	}

	/** The velocity along model axis 0 (forward), 1 (up) or 2 (right). */
	private int along(Vec3 v, int axis)
	{
		return (int)(((long)v.x * axes[0][axis] + (long)v.y * axes[1][axis] + (long)v.z * axes[2][axis]) >> 12);
	}

	/**
	 * Main step: steering and engine (on the ground), then the wheels are put on the ground and
	 * the suspension joints lift the chassis out of it. A wheel pressed on the ground stops any
	 * speed into it. Step 0 moves nothing.
	 */
	public final void update(int step, Track track, ChaseCamera cam)
	{
		this.track = track;
		this.step = step;
		chassis.setStep(step);
		if(step == 0)
			return;
		Vec3 v = chassis.velocity;
		if(frozen)
		{
			v.set(0, 0, 0);
			return;
		}
		if(grounded)
			drive(step);
		boolean touch = false, pressed = false, lifted = false;
		for(int pass = 0; pass < 2; pass++)
		{
			for(int i = 0; i < 4; i++)
			{
				rigid[i].apply(rotation);
				Vec3 w = wheels[i].getPosition();
				w.copyFrom(mounts[i].getPosition());
				int ground = track.heightAt(w.x, w.z) + WHEEL_RADIUS;
				touch |= w.y < ground + CONTACT;
				pressed |= w.y < ground + PRESS;
				if(w.y < ground)
				{
					w.y = ground;
					suspension[i].solve();
					lifted = true;
				}
			}
		}
		grounded = touch;
		if(lifted)
			settleInPlace();
		int into = along(v, 1);
		if(pressed && into < 0)
		{
			v.x -= axes[0][1] * into >> 12;
			v.y -= axes[1][1] * into >> 12;
			v.z -= axes[2][1] * into >> 12;
		}
		Vec3 p = chassis.getPosition();
		int clearance = p.y - RIDE - track.heightAt(p.x, p.z);
		chassis.setHeight(clearance > 0 ? clearance : 0);
	}

	/**
	 * Makes the chassis' corrected position its previous one as well, so the next commit does
	 * not take a correction (out of the ground or an obstacle) for motion. The velocity is kept.
	 */
	private void settleInPlace()
	{
		Vec3 p = chassis.getPosition();
		Vec3 v = Engine.copyVec(chassis.velocity);
		chassis.place(p.x, p.y, p.z);
		chassis.velocity.copyFrom(v);
		Engine.freeVec(v);
	}

	/**
	 * Engine, brake and steering act in the kart's own frame: the velocity is split along the
	 * old axes, the forward part changed, the heading turned, and it is put back together along
	 * the new axes. Gravity (added to the velocity before) slows the kart uphill.
	 */
	private void drive(int step)
	{
		Vec3 v = chassis.velocity;
		int forward = along(v, 0), up = along(v, 1), side = along(v, 2);
		// Turning needs the wheels to roll; reversing turns the other way.
		int roll = Math.min(Math.abs(forward), 4000);
		int turn = (int)((long)TURN[index] * step / 1000 * steer / 4096 * roll / 4000);
		heading = (heading + (forward < 0 ? -turn : turn)) & 4095;
		TrailEffect nitro = controller.getNitro();
		int top = nitro.scaleByActivity(MAX_SPEED[index], MAX_SPEED[index]);
		int accel = nitro.scaleByActivity(ACCEL[index], ACCEL[index]) * step / 1000;
		int wanted = (int)((long)top * throttle >> 12);
		if(brake)
		{
			if(forward > 0)
				forward = Math.max(0, forward - (accel << 1));
			else
				forward = Math.max(-(top >> 2), forward - (accel >> 1));
		}
		else if(forward < wanted)
			forward = Math.min(wanted, forward + accel);
		else if(forward > wanted)
			forward = Math.max(wanted, forward - DRAG * step / 1000);
		orient();
		v.set(compose(0, forward, up, side), compose(1, forward, up, side), compose(2, forward, up, side));
	}

	/** World component row of forward, up and side speeds along the model axes. */
	private int compose(int row, int forward, int up, int side)
	{
		return (int)(((long)axes[row][0] * forward + (long)axes[row][1] * up + (long)axes[row][2] * side) >> 12);
	}

	/** Places the rigid points (mounts, exhaust, view target) and the collision cylinder. */
	public final void placePoints()
	{
		for(int i = 0; i < rigid.length; i++)
			rigid[i].apply(rotation);
		Vec3 p = chassis.getPosition();
		shape.setPosition(p.x, p.y - (HEIGHT >> 1), p.z);
	}

	/** Props: pushed out and knocked away; the first knock of a run of contact earns a nitro charge. */
	public final void collide(PhysicsWorld world)
	{
		if(step == 0)
			return;
		boolean knocked = world.push(chassis.getPosition(), RADIUS, push);
		if(knocked)
		{
			hit = true;
			if(!touchingProp)
				controller.getNitro().addCharge();
		}
		touchingProp = knocked;
	}

	/** The posts of the active gates (null slots are free). */
	public final void collide(Car[] gates)
	{
		if(step == 0)
			return;
		for(int i = 0; i < gates.length; i++)
		{
			if(gates[i] != null && gates[i].collidesWith(checker))
			{
				push.add(checker.getPushX(), 0, checker.getPushZ());
				hit = true;
			}
		}
	}

	/**
	 * Another kart: each is moved half the overlap apart (recorded on both), and the two share
	 * their closing speed along the line between them, so a kart that runs into a slower one
	 * slows to its speed and pushes it on, instead of bouncing off it as off a post.
	 */
	public final void collide(Kart other)
	{
		if(step == 0)
			return;
		checker.check(other.shape);
		int depth = CollisionChecker.lastResult();
		if(CollisionChecker.isColliding(depth))
		{
			int px = checker.getPushX() >> 1, pz = checker.getPushZ() >> 1;
			shove.add(px, 0, pz);
			other.shove.add(-px, 0, -pz);
			hit = true;
			other.hit = true;
			Vec3 v = chassis.velocity, w = other.chassis.velocity;
			long closing = ((long)(v.x - w.x) * checker.getPushX() + (long)(v.z - w.z) * checker.getPushZ()) / depth;
			if(closing < 0)
			{
				int dx = (int)(-closing * checker.getPushX() / depth >> 1), dz = (int)(-closing * checker.getPushZ() / depth >> 1);
				v.add(dx, 0, dz);
				w.add(-dx, 0, -dz);
			}
		}
	}

	public final boolean hasCollision()
	{
		return hit;
	}

	/**
	 * Moves the chassis out by this frame's pushes (not counted as motion) and takes away, with a
	 * little bounce, the velocity into the posts and props.
	 */
	public final void resolveCollision()
	{
		Vec3 p = chassis.getPosition();
		p.x += push.x + shove.x;
		p.z += push.z + shove.z;
		shove.set(0, 0, 0);
		settleInPlace();
		int len = Engine.sqrt((long)push.x * push.x + (long)push.z * push.z);
		if(len > 0)
		{
			Vec3 v = chassis.velocity;
			long into = ((long)v.x * push.x + (long)v.z * push.z) / len;
			if(into < 0)
			{
				v.x -= (int)(into * push.x / len * 5 / 4);
				v.z -= (int)(into * push.z / len * 5 / 4);
			}
		}
		push.set(0, 0, 0);
		hit = false;
	}

	/** Origin shift: every body and the cylinder move; the joints' rest anchors stay local. */
	public final void translate(int dx, int dz)
	{
		chassis.translate(dx, dz);
		for(int i = 0; i < 4; i++)
		{
			mounts[i].translate(dx, dz);
			wheels[i].translate(dx, dz);
		}
		rear.translate(dx, dz);
		view.translate(dx, dz);
		shape.move(dx, dz);
	}

	/** The model matrix: orientation plus the chassis position. */
	public final void prepareDraw()
	{
		model.copyFrom(rotation);
		Vec3 p = chassis.getPosition();
		model.setTranslation(p.x, p.y, p.z);
	}

	/** Draws model index (figures 0-4). The three flags are passed by the canvas but select nothing here. */
	public final void draw(boolean a, boolean b, boolean c)
	{
		Renderer3D.setTransparent(false);
		Renderer3D.renderFigure(index, model);
	}

	/**
	 * Like the gates: beyond 32768 from (ox, oz) nothing is drawn; far karts draw now, near ones
	 * are marked for drawMarked.
	 */
	public final void drawCulled(boolean a, boolean b, boolean c, int ox, int oz, long limitSq)
	{
		Vec3 p = chassis.getPosition();
		long dx = p.x - ox, dz = p.z - oz;
		long d2 = dx * dx + dz * dz;
		marked = false;
		if(d2 >= 1L << 30)
			return;
		if(d2 - (1L << 28) > limitSq)
			draw(a, b, c);
		else
			marked = true;
	}

	public final void drawMarked(boolean a, boolean b, boolean c)
	{
		if(marked)
		{
			marked = false;
			draw(a, b, c);
		}
	}
}
