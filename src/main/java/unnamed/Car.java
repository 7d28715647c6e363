/*
 * Cars keep a 2D position on the ground plane, where y is used as world z, and lift it onto the
 * terrain through Track.heightAt whenever they draw or fill a Vec3. All cars share the track, a
 * hexagonal column mesh built once by initStatics, a scratch transform and a two-slot activeGates
 * table that setActive fills and clears. spawn and createAt make cars, steer gives one a random
 * velocity, and advance applies that velocity while boostTimer lasts. Each frame, updateWithCull
 * either draws a car at once or marks it for a later updateRender, so initStatics must run and
 * track must be set before any drawing.
 */
package unnamed;

import java.util.Random;

public final class Car{
	/**
	 * A single shared generator, so setRandomSeed makes the angle offsets from steer and spawn
	 * repeatable.
	 */
	private static Random random = new Random();
	public static Track track;
	private static int[] baseVertices = null;
	private static int[] texCoordsLow = null;
	private static int[] texCoordsHigh = null;
	private static int[] texCoords = null;
	private static int[] renderVertices = null;
	private static final MatrixTransform tmpTransform = new MatrixTransform();
	private static boolean debugMode = false;
	private Point position;
	private Point prevPosition;
	private Point direction;
	/**
	 * Set to 1 by updateWithCull for a deferred draw, and cleared again by updateRender.
	 */
	private byte marked;
	/**
	 * Bounces between -1000 and 1000 in steps of swayStep, and changes only while the car is
	 * inactive.
	 */
	private short swayAngle = 0;
	private short swayStep = 200;
	private int heading;
	private byte active;
	private Actor[] posts;
	private static Car[] activeGates = new Car[2];
	private int boostTimer;
	private Point velocity;
	private static MatrixTransform cachedTransform = null;

	
	public Car() {
		this.position = new Point();
		this.prevPosition = new Point();
		this.direction = new Point();
		this.heading = -1;
		this.posts = new Actor[2];
		this.velocity = new Point();
	}
	
	public static void setRandomSeed(int seed) {
		random.setSeed(seed);
	}
	
	public final void setDirection(Point dir) {
		this.direction.copy(dir);
	}
	
	public final boolean isPassedBy(int x, int y) {
		// A zero direction or an inactive car always counts as passed.
		if(this.direction.equalTo(Point.ZERO)) {
			return true;
		}
		if(!this.isActive()) {
			return true;
		}
		// A pooled temporary from Engine, released before returning. For example, with direction
		// (1,0), position (10,0) and x=20, tmp is (-10,0) and the dot product is -10, so the
		// result is true.
		Point tmp = Engine.obtainPoint(this.position);
		tmp.sub(x, y);
		// True when the offset from (x, y) to this car points against the direction.
		boolean result = tmp.dot(this.direction) < 0;
		Engine.releasePoint(tmp);
		return result;
	}
	
	/**
	 * Stores one (a, b, c) triple and returns the index just past it.
	 */
	private static final int writeVertex(int[] out, int idx, int a, int b, int c) {
		out[idx++] = a;
		out[idx++] = b;
		out[idx++] = c;
		return idx;
	}
	
	private static final int writeUV(int[] out, int idx, int a, int b) {
		out[idx++] = a;
		out[idx++] = b;
		return idx;
	}
	
	public static void initStatics() {
		if(renderVertices == null) {
			// 72 ints hold 6 sides × 4 vertices × 3 coordinates. Each 48-int UV array holds 6 × 4
			// × 2 values.
			renderVertices = new int[72];
		}
		if(baseVertices == null) {
			baseVertices = new int[renderVertices.length];
			texCoordsLow = new int[48];
			texCoordsHigh = new int[48];
			texCoords = new int[48];
			int angle = 0;
			int vi = 0;
			int ti = 0;
			// six side quads of a hexagonal column, the three texture sets share one index
			for(int i = 0; i < 6; ++i) {
				int cos0 = Engine.cos(angle);
				int sin0 = Engine.sin(angle);
				vi = writeVertex(baseVertices, vi, cos0, 0, sin0);
				// The three UV arrays advance in step, so only the return value from texCoordsHigh
				// is kept in ti.
				writeUV(texCoordsLow, ti, 80, 63);
				writeUV(texCoords, ti, 88, 63);
				ti = writeUV(texCoordsHigh, ti, 88, 63);
				vi = writeVertex(baseVertices, vi, cos0, 6000, sin0);
				writeUV(texCoordsLow, ti, 80, 28);
				writeUV(texCoords, ti, 88, 28);
				ti = writeUV(texCoordsHigh, ti, 88, 28);
				int nextAngle = angle + 682;
				// On the last side, nextAngle becomes 0 instead of 6 × 682 = 4092, so the ring
				// closes on its first vertex.
				if(i == 5) {
					nextAngle = 0;
				}
				int cos1 = Engine.cos(nextAngle);
				int sin1 = Engine.sin(nextAngle);
				vi = writeVertex(baseVertices, vi, cos1, 6000, sin1);
				writeUV(texCoordsLow, ti, 87, 28);
				writeUV(texCoords, ti, 95, 28);
				ti = writeUV(texCoordsHigh, ti, 95, 28);
				vi = writeVertex(baseVertices, vi, cos1, 0, sin1);
				writeUV(texCoordsLow, ti, 87, 63);
				writeUV(texCoords, ti, 95, 63);
				ti = writeUV(texCoordsHigh, ti, 95, 63);
				angle += 682;
			}
		}
		// Fetches figure 5, the model that renderBody draws.
		Assets.getFigure(5);
	}
	
	public final void steer(int angle0) {
		// The angle is offset by randomInt(random, 1024) - 512, and the velocity is a quarter of
		// the cos/sin vector.
		int angle1 = angle0 + Engine.randomInt(random, 1024) - 512;
		this.boostTimer = 3500;
		this.velocity.x = Engine.cos(angle1) >> 2;
		this.velocity.y = Engine.sin(angle1) >> 2;
	}
	
	public final void advance(int dt) {
		// Each call adds the whole velocity and ignores dt, which only drains the timer. With dt
		// 100, a fresh 3500 boost lasts 35 calls.
		if(this.boostTimer > 0) {
			this.boostTimer -= dt;
			this.position.add(this.velocity);
		}
	}
	
	public final void setPosition(int x, int y) {
		this.position.x = x;
		this.position.y = y;
	}
	
	public static final Car spawn(Point center, Point dir, int distance, boolean scatter) {
		// dir is rebuilt in place from acos of dir.x, negated when y < 0, so the caller's dir ends
		// up holding the final direction.
		int angle = Engine.acos(dir.x);
		if(dir.y < 0) {
			angle = -angle;
		}
		if(scatter) {
			angle += Engine.randomInt(random, 1024) - 512;
		}
		dir.x = Engine.cos(angle);
		dir.y = Engine.sin(angle);
		Car car = new Car();
		// The >>12 undoes the 12-bit fixed-point scale of the cos/sin values.
		car.position.x = center.x + (dir.x * distance >> 12);
		car.position.y = center.y + (dir.y * distance >> 12);
		// prevPosition starts equal so that restorePrevious does not jump.
		car.prevPosition.copy(car.position);
		return car;
	}
	
	public static final Car createAt(int x, int y) {
		Car car = new Car();
		car.position.set(x, y);
		car.prevPosition.copy(car.position);
		return car;
	}
	
	public final void setHeading(int angle) {
		this.heading = angle;
	}
	
	public final Point getPosition() {
		return this.position;
	}
	
	public final void fillPrevPosition(Vec3 out) {
		int x = this.prevPosition.x;
		int y = this.prevPosition.y;
		// The plane's y becomes the 3D z, and the terrain height becomes the 3D y.
		out.set(x, track.heightAt(x, y), y);
	}
	
	public final void fillPosition(Vec3 out) {
		int x = this.position.x;
		int y = this.position.y;
		out.set(x, track.heightAt(x, y), y);
	}
	
	private void renderBody() {
		tmpTransform.reset();
		tmpTransform.setTranslation(this.position.x, track.heightAt(this.position.x, this.position.y), this.position.y);
		// Rotates about the vertical axis only, and is offset by 2048 from the stored heading.
		tmpTransform.setRotation(0, this.heading + 2048, 0);
		Renderer3D.setTransparent(false);
		Renderer3D.renderFigure(5, tmpTransform);
	}
	
	public final void setActive(boolean value) {
		this.active = (byte)(value ? 1 : 0);
		if(value) {
			// Posts are built once and kept until the car is deactivated.
			if(this.posts[0] == null) {
				for(int i = 0; i < 2; ++i) {
					this.posts[i] = new Actor();
					this.posts[i].setRadius(1000);
					this.posts[i].setHeight(3000);
				}
			}
			// The posts sit 4600 ahead and behind along the rotated heading, at the ground
			// height of the car centre.
			Vec3 front = Engine.obtainVec3(0, 0, -4600);
			Vec3 rear = Engine.obtainVec3(0, 0, 4600);
			tmpTransform.reset();
			tmpTransform.setRotation(0, this.heading + 2048, 0);
			int groundY = track.heightAt(this.position.x, this.position.y);
			Vec3 frontWorld = tmpTransform.transformPoint(front);
			frontWorld.add(this.position.x, groundY, this.position.y);
			Vec3 rearWorld = tmpTransform.transformPoint(rear);
			rearWorld.add(this.position.x, groundY, this.position.y);
			this.posts[0].setPosition(frontWorld.x, frontWorld.y, frontWorld.z);
			this.posts[1].setPosition(rearWorld.x, rearWorld.y, rearWorld.z);
			Engine.freeVec(rear);
			Engine.freeVec(front);
		} else {
			this.posts[0] = null;
			this.posts[1] = null;
		}
		// Activation needs a free slot in activeGates unless this car already holds one. Only two
		// slots exist.
		int activeSlot = -1;
		int freeSlot = -1;
		for(int i = 0; i < 2; ++i) {
			if(activeGates[i] == this) {
				activeSlot = i;
			}
			if(activeGates[i] == null && freeSlot == -1) {
				freeSlot = i;
			}
		}
		if(value && activeSlot == -1) {
			activeGates[freeSlot] = this;
		}
		if(!value && activeSlot != -1) {
			activeGates[activeSlot] = null;
		}
	}
	
	public final boolean isActive() {
		return this.active == 1;
	}
	
	public static void toggleDebug() {
		debugMode = !debugMode;
	}
	
	public static boolean isDebug() {
		return debugMode;
	}
	
	private void renderDebugColumn(boolean debug) {
		if(debugMode && debug) {
			// A non-positive scale draws nothing.
			int scale = Level.getScale();
			if(scale > 0) {
				int size = 500;
				int currentSlot = 0;
				// scale the unit column (fixed point, 12 bits) by the current scale
				for(int i0 = 0; i0 < renderVertices.length; ++i0) {
					// For example, a top vertex with y 6000 and scale 2048 becomes 3000.
					renderVertices[i0] = baseVertices[i0] * scale >> 12;
				}
				if(currentSlot != 0) {
					int mask = -1;
					for(int i0 = 0; i0 < renderVertices.length; i0 += 6) {
						mask = -mask;
						renderVertices[i0 + 1] += 500 + mask * (baseVertices[i0 + 1] == 0 ? 0 : size);
						renderVertices[i0 + 4] += 500 + mask * (baseVertices[i0 + 4] == 0 ? 0 : size);
					}
				} else {
					// Each 6-int stride holds two vertices, with y at i0+1 and i0+4. Bottom
					// vertices rise by 500, and top vertices rise by 500 plus size.
					for(int i0 = 0; i0 < renderVertices.length; i0 += 6) {
						renderVertices[i0 + 1] += 500 + (baseVertices[i0 + 1] == 0 ? 0 : size);
						renderVertices[i0 + 4] += 500 + (baseVertices[i0 + 4] == 0 ? 0 : size);
					}
				}
				// move to the car's position and lift onto the ground
				for(int i0 = 0; i0 < renderVertices.length; i0 += 6) {
					renderVertices[i0] += this.position.x;
					renderVertices[i0 + 2] += this.position.y;
					// Each vertex takes the terrain height at its own x/z, so the column follows
					// the slope.
					renderVertices[i0 + 1] += track.heightAt(renderVertices[i0], renderVertices[i0 + 2]);
					renderVertices[i0 + 3] += this.position.x;
					renderVertices[i0 + 5] += this.position.y;
					renderVertices[i0 + 4] += track.heightAt(renderVertices[i0 + 3], renderVertices[i0 + 5]);
				}
				int[] coords = currentSlot != 0 ? texCoordsHigh : texCoordsLow;
				Renderer3D.setTransparent(true);
				// Draws 6 quads with no normals and colour -1, which takes the textured path in
				// Renderer3D.
				Renderer3D.renderPrimitives(6, renderVertices, null, coords, 0, 64, null, -1);
				Renderer3D.setTransparent(false);
			}
		}
	}
	
	public final void updateRender(boolean debugMode) {
		// Only cars marked by updateWithCull are drawn here.
		if(this.marked == 0) {
			return;
		}
		this.marked = 0;
		this.renderDebugColumn(debugMode);
		if(this.isActive()) {
			this.renderBody();
		}
	}
	
	public final void updateWithCull(boolean debugMode, int camX, int camY, long renderLimitSq) {
		if(track == null) {
			return;
		}
		if(!this.isActive()) {
			this.swayAngle += this.swayStep;
			if(this.swayAngle >= 1000) {
				this.swayAngle = 1000;
				this.swayStep = (short)(-this.swayStep);
			} else if(this.swayAngle <= -1000) {
				this.swayAngle = -1000;
				this.swayStep = (short)(-this.swayStep);
			}
		}
		// long keeps the squared differences from overflowing int.
		long dx = this.position.x - camX;
		long dz = this.position.y - camY;
		long drawDistanceSq = dx * dx + dz * dz;
		this.marked = 0;
		// farDistSq is 2^30, a distance of 32768. With renderLimitSq 0, a distance of 20000 gives
		// 4e8 − 2^28 > 0, so the car is drawn now. A distance of 10000 gives a negative result, so
		// the car is only marked.
		int farDistSq = 1073741824;
		if(drawDistanceSq < farDistSq) {
			// far enough: draw now; otherwise mark for a later updateRender pass
			if(drawDistanceSq - farDistSq / 4 > renderLimitSq) {
				this.renderDebugColumn(debugMode);
				if(this.isActive()) {
					this.renderBody();
				}
			} else {
				this.marked = 1;
			}
		}
	}
	
	public final void translate(int dx, int dy) {
		this.position.x += dx;
		this.position.y += dy;
		// Posts exist only while the car is active, and they move with it.
		if(this.posts[0] != null) {
			this.posts[0].move(dx, dy);
			this.posts[1].move(dx, dy);
		}
	}
	
	public final void restorePrevious() {
		// Only the position is restored; the posts stay where they are.
		this.position.copy(this.prevPosition);
	}
	
	public static final void resetActive() {
		for(int i = 0; i < 2; ++i) {
			activeGates[i] = null;
		}
	}
	
	public static final Car[] getActiveGates() {
		// Returns the live shared array itself.
		return activeGates;
	}
	
	public final boolean collidesWith(CollisionChecker checker) {
		// Posts exist only while the car is active, so this expects an active car.
		for(int i = 0; i < this.posts.length; ++i) {
			checker.check(this.posts[i]);
			// Stops at the first post that collides.
			if(CollisionChecker.isColliding(CollisionChecker.lastResult())) {
				return true;
			}
		}
		return false;
	}
}
