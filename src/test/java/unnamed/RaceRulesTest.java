/*
 * Checks race rules directly on the objects of a race that was started once through the menu, with
 * the karts, track and race read from the canvas by reflection. Most cases hold the canvas
 * monitor, so the game thread runs no frame while karts are placed by hand. They call restart to
 * put everyone back on the grid, then step the race with update or call the physics parts
 * themselves. The origin-shift case instead lets the game thread run between two locked sections
 * and compares what it moved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under a race started from the menu: gates in order, laps, places, collisions, the
 * nitro trail, springs and the origin shift. Each case sets the race up again, holding the game
 * thread while it moves karts.
 */
public class RaceRulesTest
{
	/**
	 * Set once in startRace and shared by every case, so each case that places karts begins with
	 * restart.
	 */
	private static Kart[] k;
	private static Track track;
	private static Race race;

	@BeforeClass
	public static void startRace() throws Exception
	{
		Phone.toMenu();
		Phone.toRace();
		k = (Kart[]) Phone.get("activeCars");
		track = (Track) Phone.get("track");
		race = Level.race;
	}

	/** Back on the grid in the track file's frame, counting down. */
	private static void restart() throws Exception
	{
		// setup rebuilds the grid from the canvas's karts, track and camera, then reset starts the
		// countdown again.
		race.setup(0, k, (Kart[]) Phone.get("allCars"), track, (ChaseCamera) Phone.get("camera"));
		race.reset();
	}

	/** Kart i ahead of gate g (side to the right), then a race frame. */
	private static void pass(int i, int g, int ahead, int side) throws Exception
	{
		// gates holds three ints per gate: x, z and heading. c and s are scaled by 4096, so >> 12
		// rescales; ahead runs along the heading and side across it. With c = 4096 and s = 0, the
		// kart lands at (x + ahead, z + side).
		int a = track.gates[g * 3 + 2], c = Engine.cos(a), s = Engine.sin(a);
		k[i].respawn(new Vec3(track.gates[g * 3] + (c * ahead - s * side >> 12), 0, track.gates[g * 3 + 1] + (s * ahead + c * side >> 12)), a);
		// One race step of 75, so the race registers the gate the kart now stands past.
		race.update(75, (KeyInput) Phone.get("keyInput"));
	}

	private static int place(int i)
	{
		return race.getState(k[i]).place;
	}

	@Test
	public void gatesInOrderLapsAndPlaces() throws Exception
	{
		synchronized(Phone.canvas)
		{
			restart();
			Race.State st = race.getState(k[0]);
			// Gate 2 comes out of order and gate 1 is passed 14000 to the side, so neither counts
			// and gate stays 0.
			pass(0, 2, 1000, 0);
			pass(0, 1, 1000, 14000);
			assertEquals("gate 2 before 1, beside 1", 0, st.gate);
			int n = track.gates.length / 3;
			// g % n visits gates 1 to n - 1 and then 0, closing the lap; with n = 5, that is 1, 2,
			// 3, 4, 0.
			for(int g = 1; g <= n; g++)
				pass(0, g % n, 1000, 0);
			assertTrue("lap 2", st.lap == 2 && st.gate == 0 && place(0) == 1 && place(1) == 2);
			assertTrue(Car.getActiveGates()[0] == race.getCurrent(k[0]) || Car.getActiveGates()[1] == race.getCurrent(k[0]));
			// Kart 1 passes one gate more than kart 0, so it leads.
			for(int g = 1; g <= n + 1; g++)
				pass(1, g % n, 1000, 0);
			assertEquals("a gate ahead", 1, place(1));
			// Both karts now have the same gate count, and kart 0 stands 3000 ahead against 1000,
			// so it is nearer the next gate.
			pass(0, 1, 3000, 0);
			assertTrue("nearer the next gate", place(0) == 1 && place(1) == 2);
		}
	}

	@Test
	public void kartsShareTheirClosingSpeedAndPostsStopThem() throws Exception
	{
		synchronized(Phone.canvas)
		{
			restart();
			Vec3 at = new Vec3(track.gates[9], 0, track.gates[10]);
			k[0].respawn(at, 2048);
			at.x -= 1500;
			k[1].respawn(at, 2048);
			// Closing speeds of -15000 and -5000 must both end near their mean, -10000.
			k[0].getBody().velocity.x = -15000;
			k[1].getBody().velocity.x = -5000;
			k[0].placePoints();
			k[1].placePoints();
			k[0].collide(k[1]);
			k[0].resolveCollision();
			k[1].resolveCollision();
			assertEquals("rear kart slowed", -10000, k[0].getBody().velocity.x, 100);
			assertEquals("front kart pushed on", -10000, k[1].getBody().velocity.x, 100);
			// The karts start 1500 apart and the collision pushes them to about 1800.
			assertEquals(1800, k[0].getBody().getPosition().x - k[1].getBody().getPosition().x, 50);
			// a post of gate 0
			int a = track.gates[2], x = track.gates[0] + (Engine.sin(a) * 4600 >> 12), z = track.gates[1] - (Engine.cos(a) * 4600 >> 12);
			// The kart starts 1500 short of the post and moves toward it; it must end at least
			// 1900 short and no longer moving on.
			k[0].respawn(new Vec3(x - 1500, 0, z), 0);
			k[0].getBody().velocity.x = 8000;
			k[0].placePoints();
			k[0].collide(Car.getActiveGates());
			k[0].resolveCollision();
			assertTrue("post", k[0].getBody().getPosition().x <= x - 1900 && k[0].getBody().velocity.x <= 0);
		}
	}

	@Test
	public void aLongBoostFillsTheTrailWhichDrawsAcrossItAndEffectsLeaveTheRendererAsBefore() throws Exception
	{
		synchronized(Phone.canvas)
		{
			restart();
			TrailEffect nitro = k[0].getController().getNitro();
			Object effect = Renderer3D.getEffect().effect;
			ChaseCamera cam = (ChaseCamera) Phone.get("camera");
			Vec3 rear = k[0].getRearPosition();
			nitro.update(false, false, 75, k[0]);
			// Lets the trail fill over the 24 steps below; switched back at 709.
			TrailEffect.unlimited = true;
			k[0].getBody().velocity.set(20000, 0, 0);
			nitro.update(true, true, 75, k[0]);
			Renderer3D.setTransparent(false);
			nitro.render(k[0], cam);
			assertEquals("one point: no ribbon, opaque", Boolean.FALSE, Phone.field(effect.getClass(), effect, "transparency"));
			// The rear point moves 1000 along x per step, so 24 points are offered and the ring
			// keeps 20.
			for(int i = 0; i < 24; i++)
			{
				rear.x += 1000;
				nitro.update(false, true, 75, k[0]);
			}
			TrailEffect.unlimited = false;
			assertEquals("ring full", 20, Phone.field(TrailEffect.class, null, "trailCount"));
			assertEquals("records full", 6, Phone.field(TrailEffect.class, null, "trailUsed"));
			cam.setTarget(new Vec3(rear.x - 2000, rear.y + 2000, rear.z));
			nitro.render(k[0], cam);
			int[] v = (int[]) Phone.field(TrailEffect.class, null, "vertexBuffer");
			// Compares differences between vertex buffer entries: -1000 along x, and 0 0 120
			// between the entries checked.
			assertEquals("ribbon across the trail", "-1000 0 0 120", (v[3] - v[0]) + " " + (v[0] - v[9]) + " " + (v[1] - v[10]) + " " + (v[2] - v[11]));
			assertEquals(Boolean.FALSE, Phone.field(effect.getClass(), effect, "transparency"));
			// Drawing the shadow must leave command colour 0 at 0.
			Track.drawShadow();
			assertEquals("colour after the shadow", 0, ((int[]) Phone.field(Renderer3D.class, null, "commandColor"))[0]);
		}
	}

	@Test
	public void aSpringBetweenCloseBodiesPullsThemBackToItsLength() throws Exception
	{
		synchronized(Phone.canvas)
		{
			// Bodies start 100 apart; the spring is stretched to 300, and a single solve must
			// return it near 100.
			Body a = new Body(0, 0, 0), b = new Body(0, 0, 100);
			Joint spring = Joint.createSpring(a, b, 2048);
			b.getPosition().z = 300;
			spring.solve();
			assertEquals(100, b.getPosition().z - a.getPosition().z, 5);
		}
	}

	@Test
	public void theOriginShiftMovesEverythingByOnePeriod() throws Exception
	{
		// Starts 600 short of size / 2 and drives on in +x; the shift subtracts size, and the wait
		// ends once x drops to 0 or below.
		int size = track.getSize(), speed;
		Vec3 p = new Vec3(size / 2 - 600, 0, 0), ai = new Vec3();
		Point gate = new Point();
		synchronized(Phone.canvas)
		{
			restart();
			k[0].respawn(p, 0);
			k[0].setFrozen(false);
			k[0].getBody().velocity.x = 15000;
			p.copyFrom(k[0].getBody().getPosition());
			ai.copyFrom(k[1].getBody().getPosition());
			gate.copy(race.getNext(k[0]).getPosition());
			speed = k[0].getSpeed();
		}
		Vec3 q = k[0].getBody().getPosition();
		for(int i = 0; i < 100 && q.x > 0; i++)
			Thread.sleep(20);
		synchronized(Phone.canvas)
		{
			Point g = race.getNext(k[0]).getPosition();
			assertTrue("gates shifted", g.x == gate.x - size && g.y == gate.y);
			Vec3 b = k[1].getBody().getPosition();
			// The AI kart must be shifted by exactly size, and the player must have moved on less
			// than 6000 in the shifted frame.
			assertTrue("karts too", b.x == ai.x - size && b.z == ai.z && q.x - (p.x - size) > 0 && q.x - (p.x - size) < 6000);
			assertEquals("on the ground", track.heightAt(q.x, q.z) + 400, q.y, 150);
			assertEquals("no speed jump", speed, k[0].getSpeed(), 6);
			assertEquals("camera too", q.x, ((ChaseCamera) Phone.get("camera")).getTargetPos().x, 3000);
		}
	}
}
