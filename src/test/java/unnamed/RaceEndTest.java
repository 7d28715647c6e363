package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The "Win race" cheat finishes the first level; the replay cycles the camera and the back
 * key leaves it; the results list the karts with their times and the badge; Continue selects the
 * next level, now open; the progress read back from the record store as at a restart.
 */
public class RaceEndTest
{
	@Test
	public void winningReplaysListsResultsOpensTheNextLevelAndSaves() throws Exception
	{
		Phone.toMenu();
		Phone.toRace();
		while(Level.timer.get() < 500)
			Thread.sleep(50);
		Phone.keys(new int[] {42, 35, 49});
		assertTrue("replay", Phone.waitMode(5));
		for(int i = 0; i < 100 && ((Integer) Phone.get("focusIndex")).intValue() == 0; i++)
			Thread.sleep(50);
		assertEquals("camera on the other kart", 1, ((Integer) Phone.get("focusIndex")).intValue());
		Phone.key(-6);
		assertTrue("back to the game", Phone.waitMode(2));
		boolean results = false;
		for(int i = 0; i < 4 && !results; i++)
			results = Phone.waitScreen(22);
		assertTrue("results", results && Phone.waitMode(4));
		assertEquals(0, ((Integer) Phone.get("focusIndex")).intValue());

		Kart player = (Kart) Phone.get("playerCar");
		String time = Engine.getLabel(Level.race.getState(player).finishTime);
		assertEquals(Engine.strings[39], Engine.strings[41]);
		assertTrue(Engine.strings[3], Engine.strings[3].startsWith("1. Comet") && Engine.strings[3].endsWith(time));
		assertTrue(Engine.strings[4], Engine.strings[4].startsWith("2. Viper"));
		assertEquals("badge", 0, Level.byId(0).getBadge());
		Phone.key(-5);
		assertTrue(Phone.waitScreen(16));
		GameMenu menu = Phone.menu();
		assertSame("next level selected", menu.cardAt(33), menu.cursorCard());

		Engine.setSavedGame(null);
		Engine.loadSettings();
		Level.initAll();
		assertTrue(Level.hasSave());
		assertEquals(0, Level.byId(0).getBadge());
		assertFalse(Level.byId(1).isLocked());
		assertTrue(Level.byId(2).isLocked());
	}
}
