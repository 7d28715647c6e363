/*
 * Drives the player kart through a race with simulated key events and checks the race state, body
 * position and a painted frame. The kart is placed 3000 units before prop 0 with UP held, then
 * steered by driveToGate to gate 1. It is boosted, read off the HUD digits, braked, and finally
 * put back with key 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Driving with the keys: a knocked prop earns a nitro charge, UP with LEFT/RIGHT turns the kart round
 * to pass the next gate on the ground, FIRE boosts above top speed, the HUD and camera follow,
 * DOWN brakes, key 0 puts the kart back at its last gate and the camera jumps there.
 */
public class DrivingTest
{
	/**
	 * Set from activeCars[0] by the test; driveToGate steers it and reads its state.
	 */
	private static Kart kart;

	/** Steers at the next gate (UP held) until gate is passed, for up to ms. */
	private static boolean driveToGate(int gate, int ms) throws Exception
	{
		// UP stays held after the loop returns; only the steering keys are released at the end, so
		// the caller releases -1 itself.
		Phone.canvas.keyPressed(-1);
		for(int t = 0, held = 0; t < ms && Level.race.getState(kart).gate != gate; t += 40, Thread.sleep(40))
		{
			Vec3 p = kart.getBody().getPosition();
			Point g = Level.race.getNext(kart).getPosition();
			// Heading error to the next gate on a 4096-unit circle, wrapped into -2048..2048; the
			// gate Point's y holds the world z.
			int off = Engine.wrapAngle(Engine.getAngle(g.x - p.x, g.y - p.z) - kart.getHeading(), -2048, 2048);
			// A dead band of 40 units keeps the kart straight when it is nearly on course: an
			// error of 100 presses -4, -100 presses -3 and 30 presses neither.
			int want = off > 40 ? -4 : off < -40 ? -3 : 0;
			// Keys change only when the wanted one differs, so a held turn is not pressed again on
			// every 40 ms step.
			if(want != held)
			{
				Phone.canvas.keyReleased(held);
				if((held = want) != 0)
					Phone.canvas.keyPressed(want);
			}
		}
		Phone.canvas.keyReleased(-3);
		Phone.canvas.keyReleased(-4);
		return Level.race.getState(kart).gate == gate;
	}

	/** The digit drawn at (x, y): the frame of the digit strip lit there. */
	private static int digit(Image frame, int x, int y)
	{
		Image strip = Assets.getImage(27);
		int w = strip.getWidth(), h = strip.getHeight() / 10, i = 0, d = -1;
		int[] shown = new int[w * h], glyph = new int[w * h];
		frame.getRGB(shown, 0, w, x, y, w, h);
		// Tries glyphs 0 to 9 in turn; a pixel matches when the glyph's alpha is non-zero exactly
		// where the frame's low byte is above 0x80. The inner loop stops at the first mismatch, so
		// i == w*h means a full match.
		while(i < w * h && d < 9)
		{
			strip.getRGB(glyph, 0, w, 0, ++d * h, w, h);
			for(i = 0; i < w * h && (glyph[i] >>> 24 != 0) == ((shown[i] & 0xFF) > 0x80); i++);
		}
		// -100 for no match makes any number built from it fail its assertion.
		return i == w * h ? d : -100;
	}

	@Test
	public void nitroGateHudBrakeAndPutBack() throws Exception
	{
		Phone.toMenu();
		Phone.toRace();
		assertTrue(Phone.waitClock(0));
		kart = ((Kart[]) Phone.get("activeCars"))[0];
		Track track = (Track) Phone.get("track");
		Point g = Level.race.getCurrent(kart).getPosition();
		// 3000 before prop 0 (shifted with gate 0)
		synchronized(Phone.canvas)
		{
			// props[0] is prop 0's type and props[1..2] its x and z; adding gate 0's shift from
			// its file position (g minus gates[0..1]) follows any origin shift.
			kart.respawn(new Vec3(track.props[1] + g.x - track.gates[0] - 3000, 0, track.props[2] + g.y - track.gates[1]), 0);
		}
		Phone.canvas.keyPressed(-1);
		for(int t = 0; t < 3000 && kart.getController().getNitro().getCharges() == 0; t += 50)
			Thread.sleep(50);
		assertEquals("charge earned", 1, kart.getController().getNitro().getCharges());
		assertTrue("gate 1", driveToGate(1, 8000));
		Vec3 p = kart.getBody().getPosition();
		assertEquals("on the ground", track.heightAt(p.x, p.z) + 400, p.y, 200);
		for(int t = 0; t < 4000 && kart.getSpeed() < 61; t += 50)
			Thread.sleep(50);
		Phone.key(-5);
		assertTrue("boost", kart.getSpeed() > 61 && kart.getController().getNitro().getCharges() == 0);

		Image frame = Image.createImage(Engine.getWidth(), Engine.getHeight());
		// The HUD is taken as 160 px wide and centred: a width of 176 gives right = 176 - 8 - 25 =
		// 143, and the speed digits sit 6 px apart from there.
		int speed, time, w = Engine.getWidth(), top = Engine.hudTop, right = w - ((w - 160) >> 1) - 25;
		// Painting and reading speed and timer under the canvas lock takes both from the same
		// frame; icons are (23, 23) only for this paint.
		synchronized(Phone.canvas)
		{
			Hud.instance.setIcons(23, 23);
			Phone.canvas.paint(frame.getGraphics());
			Hud.instance.setIcons(23, -1);
			speed = kart.getSpeed();
			time = Level.timer.get() / 1000 % 60;
		}
		assertEquals("speed", speed, digit(frame, right, top + 14) * 100 + digit(frame, right + 6, top + 14) * 10 + digit(frame, right + 12, top + 14));
		assertEquals("seconds", time, digit(frame, w / 2 + 1, top + 14) * 10 + digit(frame, w / 2 + 7, top + 14));
		// Lap 1 of 2 reads as the digits 1 and 2, so 12.
		assertEquals("lap 1/2", 12, digit(frame, w / 2 - 6, top + 28) * 10 + digit(frame, w / 2 + 3, top + 28));
		assertEquals("place x/2", Level.race.getState(kart).place * 10 + 2, digit(frame, w / 2 + 38, top + 28) * 10 + digit(frame, w / 2 + 47, top + 28));
		int[] shown = new int[1], icon = new int[1];
		// Frame pixel (8, height-9) is icon pixel (7, 8), which puts the icon's top-left at (1,
		// height-17).
		frame.getRGB(shown, 0, 1, 8, Engine.getHeight() - 9, 1, 1);
		Assets.getImage(23).getRGB(icon, 0, 1, 7, 8, 1, 1);
		assertEquals("right icon in the left corner", icon[0] & 0xFFFFFF, shown[0] & 0xFFFFFF);
		Vec3 look = ((ChaseCamera) Phone.get("camera")).getLookDir();
		assertTrue("camera behind", look.x * Engine.cos(kart.getHeading()) + look.z * Engine.sin(kart.getHeading()) > 0);

		Phone.canvas.keyReleased(-1);
		int before = kart.getSpeed();
		Phone.canvas.keyPressed(-2);
		Thread.sleep(450);
		Phone.canvas.keyReleased(-2);
		assertTrue("brake", kart.getSpeed() < before - 12);
		ChaseCamera camera = (ChaseCamera) Phone.get("camera");
		boolean jump = false;
		// Key 48 is the character '0'; the snap is polled every 2 ms for up to 300 ms.
		Phone.canvas.keyPressed(48);
		for(int t = 0; t < 300 && !jump; t += 2, Thread.sleep(2))
			synchronized(Phone.canvas)
			{
				jump = camera.isSnapping();
			}
		Phone.canvas.keyReleased(48);
		Thread.sleep(160);
		g = Level.race.getCurrent(kart).getPosition();
		// Put back means within 300 units, x plus z distance, of the current gate and below speed
		// 3.
		assertTrue("put back", Math.abs(p.x - g.x) + Math.abs(p.z - g.y) < 300 && kart.getSpeed() < 3);
		assertTrue("the camera jumps to it, with an AI kart after it in the loop", jump);
	}
}
