package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the pause menu, Restart race (after a No) starts the same level with the same kart
 * again, and Quit race returns to the main menu.
 */
public class RestartQuitTest
{
	@Test
	public void restartKeepsLevelAndKartAndQuitGoesToTheMainMenu() throws Exception
	{
		Phone.toMenu();
		Phone.keys(new int[] {42, 35, 51, 42, 35, 50});
		Phone.keys(new int[] {-5, -5, -2, -2, -5, -2, -5});
		assertTrue("race", Phone.waitMode(2));
		assertSame(Level.byId(2), Level.current);
		assertEquals(1, ((Kart) Phone.get("playerCar")).getIndex());
		while(Level.timer.get() < 300)
			Thread.sleep(50);

		Phone.key(-6);
		assertTrue("pause", Phone.waitScreen(20));
		Phone.keys(new int[] {-2, -5, -5});
		assertTrue("No goes back", Phone.waitScreen(20));
		Phone.keys(new int[] {-5, -2, -5});
		assertTrue(Phone.waitMode(2));
		assertSame(Level.byId(2), Level.current);
		assertEquals(1, ((Kart) Phone.get("playerCar")).getIndex());
		assertTrue("countdown again", Level.timer.get() < 0);

		Phone.key(-6);
		assertTrue(Phone.waitScreen(20));
		Phone.keys(new int[] {-2, -2, -2, -2, -5, -2, -5});
		assertTrue("main menu", Phone.waitMode(4) && Phone.waitScreen(14));
	}
}
