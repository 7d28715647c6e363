package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The cheats '*' '#' digit, typed into the canvas in the menu and in a race, each with its
 * toast and its effect; unlocks and gold are saved; the digit does not also act as a key.
 */
public class CheatTest
{
	private static boolean typed;

	/**
	 * Types a cheat as MicroEmulator hands over a keyboard's '*' and '#': their releases arrive as
	 * 8 and 3, so it takes them as still down and reports later presses as repeats. Returns the
	 * toast shown.
	 */
	private static String cheat(int digit) throws Exception
	{
		GameCanvas c = Phone.canvas;
		if(typed)
			c.keyRepeated('*');
		else
			c.keyPressed('*');
		c.keyReleased('8');
		if(typed)
			c.keyRepeated('#');
		else
			c.keyPressed('#');
		c.keyReleased('3');
		typed = true;
		c.keyPressed('0' + digit);
		c.keyReleased('0' + digit);
		Thread.sleep(250);
		Field f = Engine.class.getDeclaredField("toast");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	private static int field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void cheatsInTheMenuAndInARaceShowTheirToastsAndTakeEffect() throws Exception
	{
		Phone.toMenu();
		GameMenu menu = Phone.menu();
		assertEquals("Show pos on", cheat(5));
		assertTrue((Boolean) Phone.get("showPos"));
		assertEquals("5 did not select Play", 14, menu.mode());
		assertEquals("Acme-Internal", cheat(8));
		assertTrue("8 did not move down", menu.cursorCard() == menu.cardAt(29));
		assertEquals("FPS Counter", cheat(0));
		assertTrue(Engine.showFps);
		assertTrue("frames counted from the start", field(Engine.class, "fps") > 0);
		assertEquals("All vehicles", cheat(2));
		assertEquals("All levels", cheat(3));
		assertEquals("All gold", cheat(4));
		assertEquals(100000, field(Level.class, "gold"));

		// saved: the progress read back from the record store
		synchronized(Phone.canvas)
		{
			Engine.setSavedGame(null);
			Engine.loadSettings();
			Level.initAll();
		}
		assertTrue("kart 4 open", Level.isUnlocked(4));
		assertFalse("level 23 open", Level.byId(23).isLocked());
		assertEquals(100000, field(Level.class, "gold"));

		Phone.toRace();
		assertEquals("Dbg Checkpoints", cheat(9));
		assertTrue(Car.isDebug());
		TrailEffect nitro = ((Kart) Phone.get("playerCar")).getController().getNitro();
		assertEquals("no charges at the start", 0, nitro.getCharges());
		assertEquals("Unlimited nitro on", cheat(6));
		while(Level.timer.get() < 0)
			Thread.sleep(50);
		Phone.key(-5);
		assertTrue("boost without charges", nitro.isActive());
		assertEquals("Auto Win on", cheat(7));
		assertTrue(Race.autoWin);
		assertEquals("Auto Win off", cheat(7));
		assertFalse(Race.autoWin);

		assertEquals("Win race", cheat(1));
		assertFalse("the race took it", KeyInput.cheatEntered(1));
		assertTrue("player finished", Level.race.getState((Kart) Phone.get("playerCar")).finished);
	}
}
