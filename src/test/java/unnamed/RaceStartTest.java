/*
 * Walks from the main menu through cups, levels and karts into a race, checking each screen's
 * disabled rows, then the race's starting state read from canvas fields. Level 0 is completed
 * first, so level 33's row is enabled and a badge can be shown. menuInt reads a menu field by
 * reflection and turns a ListView into its selected index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Play, a cup (locked ones disabled), a level (locked ones disabled, its badge shown), a
 * kart (locked ones disabled placeholders, the preview on the cursor) start a race after a countdown.
 */
public class RaceStartTest
{
	private static int menuInt(String name) throws Exception
	{
		Field f = GameMenu.class.getDeclaredField(name);
		f.setAccessible(true);
		Object v = f.get(Phone.menu());
		// A ListView gives its selected row, anything else is read as an Integer; for example,
		// listView yields the kart under the cursor.
		return v instanceof ListView ? ((ListView) v).getSelected() : ((Integer) v).intValue();
	}

	@Test
	public void playCupLevelAndKartStartTheRaceAfterACountdown() throws Exception
	{
		Phone.toMenu();
		Level.byId(0).complete(0);
		GameMenu m = Phone.menu();
		Phone.keys(new int[] {-5, -2});
		assertTrue("cups", Phone.waitScreen(21) && m.cursorCard() == m.cardAt(70));
		assertFalse("locked cups", BaseScreen.isHeader(m.cardAt(71)) || BaseScreen.isHeader(m.cardAt(72)));
		Phone.key(-5);
		assertTrue("levels", Phone.waitScreen(16) && BaseScreen.isHeader(m.cardAt(33)));
		assertFalse("locked level", BaseScreen.isHeader(m.cardAt(34)));
		assertEquals("badge of level 1", 0, menuInt("cardBadge"));
		Phone.key(-5);
		assertTrue("karts", Phone.waitScreen(26) && BaseScreen.typeOf(m.cardAt(100)) == Kart.idAt(0));
		for(int i = 101; i <= 104; i++)
			assertTrue("locked kart", BaseScreen.typeOf(m.cardAt(i)) == 152 && !BaseScreen.isHeader(m.cardAt(i)));
		// After these keys the cursor sits one kart down, and the preview index must follow it.
		Phone.keys(new int[] {42, 35, 50, -6, -5, -2});
		assertEquals("preview follows the cursor", 1, menuInt("listView"));
		Phone.key(-1);
		assertEquals(0, menuInt("listView"));

		Phone.key(-5);
		assertTrue("race", Phone.waitMode(2));
		Kart[] karts = (Kart[]) Phone.get("activeCars");
		assertSame(((Kart[]) Phone.get("allCars"))[0], karts[0]);
		// Active karts are the level's AI count plus the player, who is always allCars[0].
		assertEquals(Level.byId(0).aiCount + 1, ((Integer) Phone.get("activeCarCount")).intValue());
		assertTrue(karts[1] != null && karts[2] == null);
		Vec3 p = karts[1].getBody().getPosition(), start = new Vec3(p.x, p.y, p.z);
		// The kart rests 400 above the track height at its position, within 64.
		assertEquals("on the ground", ((Track) Phone.get("track")).heightAt(p.x, p.z) + 400, p.y, 64);
		assertSame(Level.race.getCurrent(karts[0]), Car.getActiveGates()[0]);
		assertSame(Level.race.getNext(karts[0]), Car.getActiveGates()[1]);
		// During the countdown the clock is negative and the player kart is not alive and blocked.
		assertTrue("countdown", Level.timer.get() < 0 && !karts[0].isAlive() && Level.race.getState(karts[0]).blocked);
		assertTrue(Phone.waitClock(1500));
		assertTrue("racing", karts[0].isAlive() && !Level.race.getState(karts[0]).blocked);
		// start becomes the AI kart's displacement, which must exceed 1000 once the race runs.
		start.subtract(p);
		assertTrue("the AI kart drives off", start.length() > 1000);
	}
}
