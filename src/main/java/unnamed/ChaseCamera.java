package unnamed;

/**
 * The chase camera. The game sets the point to look at each frame (setTarget); follow puts the
 * eye behind and above it along the kart's heading, eases it there, keeps it above the ground
 * and builds the view matrix into the layout. The eye jumps instead of easing on a level start,
 * a kart reset (setSnap) and any large jump of the target.
 */
public final class ChaseCamera extends ViewBase
{
	private static final int BACK = 6144;
	private static final int ABOVE = 2048;
	private static final int CLEARANCE = 600;
	private static final long JUMP_SQ = 16384L * 16384L;
	private static final Vec3 UP = new Vec3(0, 4096, 0);

	private final Vec3 eye = new Vec3();
	private final Vec3 target = new Vec3();
	private final Vec3 lastTarget = new Vec3();
	private final Vec3 lookDir = new Vec3(4096, 0, 0);
	private final Vec3 origin = new Vec3();
	private final int[] projection = new int[3];
	private final int[] viewport = new int[4];
	private boolean snapping;

	public ChaseCamera(int w, int h)
	{
		setViewport(0, 0, w, h);
	}

	/** Kept for a renderer with a perspective; the stand-in layout has none. */
	public final void setProjection(int a, int b, int c)
	{
		projection[0] = a;
		projection[1] = b;
		projection[2] = c;
	}

	/** The rest point reset() puts the eye and target on. */
	public final void setOrigin(int x, int y, int z)
	{
		origin.set(x, y, z);
	}

	/** The screen area drawn into, as edges. */
	public final void setViewport(int left, int top, int right, int bottom)
	{
		viewport[0] = left;
		viewport[1] = top;
		viewport[2] = right;
		viewport[3] = bottom;
	}

	public final void reset()
	{
		eye.copyFrom(origin);
		target.copyFrom(origin);
		lastTarget.copyFrom(origin);
		snapping = false;
	}

	/** Copies p. */
	public final void setTarget(Vec3 p)
	{
		target.copyFrom(p);
	}

	public final Vec3 getTargetPos()
	{
		return target;
	}

	/** Unit (4096) direction from the eye to the target. */
	public final Vec3 getLookDir()
	{
		return lookDir;
	}

	public final void setSnap(boolean on)
	{
		snapping = on;
	}

	public final boolean isSnapping()
	{
		return snapping;
	}

	/**
	 * Moves the eye behind the kart and aims it at the target; returns the pitch (positive looking
	 * down) on the 4096 circle.
	 */
	public final int follow(Kart kart, Track track, boolean snap)
	{
		int h = kart.getHeading();
		int ex = target.x - (Engine.cos(h) * BACK >> 12);
		int ey = target.y + ABOVE;
		int ez = target.z - (Engine.sin(h) * BACK >> 12);
		int jx = target.x - lastTarget.x, jz = target.z - lastTarget.z;
		if(snap || snapping || (long)jx * jx + (long)jz * jz > JUMP_SQ)
			eye.set(ex, ey, ez);
		else
			eye.add((ex - eye.x) >> 1, (ey - eye.y) >> 1, (ez - eye.z) >> 1);
		lastTarget.copyFrom(target);
		int ground = track.heightAt(eye.x, eye.z) + CLEARANCE;
		if(eye.y < ground)
			eye.y = ground;
		lookDir.copyFrom(target);
		lookDir.subtract(eye);
		lookDir.unit();
		MatrixTransform t = getTransform();
		t.lookAt(eye, target, UP);
		setTransform(t);
		placeOverlay(t);
		int flat = Engine.sqrt((long)lookDir.x * lookDir.x + (long)lookDir.z * lookDir.z);
		return Engine.wrapAngle(Engine.getAngle(flat, -lookDir.y), -2048, 2048);
	}

	/** Puts Overlay.VIEW_QUAD 512 in front of the eye, 4096 wide and high, so it fills the view. */
	private void placeOverlay(MatrixTransform t)
	{
		// The rows of the view matrix are the eye's right, up and backward unit axes.
		int[][] m = t.getMatrix();
		for(int i = 0; i < 4; i++)
		{
			int right = i == 1 || i == 2 ? 2048 : -2048;
			int up = i < 2 ? 2048 : -2048;
			for(int c = 0; c < 3; c++)
				Overlay.VIEW_QUAD[i * 3 + c] = (c == 0 ? eye.x : c == 1 ? eye.y : eye.z)
						+ ((right * m[0][c] + up * m[1][c] - 512 * m[2][c]) >> 12);
		}
	}

	/** Follows an origin shift. */
	public final void translate(int dx, int dz)
	{
		eye.add(dx, 0, dz);
		target.add(dx, 0, dz);
		lastTarget.add(dx, 0, dz);
	}
}
