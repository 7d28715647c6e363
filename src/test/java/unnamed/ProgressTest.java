package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The progress rules a finished race rests on: a badge opens the next level of the cup, eight
 * badges open the next cup, a level opens its kart once, the best badge is kept, no badge opens
 * nothing; the saved bytes bring all of it back.
 */
public class ProgressTest
{
	@Test
	public void badgesOpenLevelsCupsAndKartsAndComeBackFromTheSave() throws Exception
	{
		Assets.files = new ResourceFile[5];
		Assets.files[0] = new ResourceFile("/levels.dat");
		Level.initAll();
		assertFalse(Level.hasSave());
		for(int i = 0; i < 7; i++)
		{
			assertTrue("level " + (i + 1) + " locked", Level.byId(i + 1).isLocked());
			assertEquals(i == 4 ? 1 : -1, Level.byId(i).complete(i % 3));
			assertFalse(Level.byId(i + 1).isLocked());
		}
		assertTrue("cup 2 locked before all eight badges", Level.byId(8).isLocked());
		assertEquals("level 8 opens kart 2", 2, Level.byId(7).complete(2));
		assertFalse(Level.byId(8).isLocked());
		assertTrue(Level.byId(16).isLocked());
		assertEquals("kart 2 opens once", -1, Level.byId(7).complete(0));
		Level.byId(7).complete(1);
		assertEquals("best badge kept", 0, Level.byId(7).getBadge());
		assertEquals("no badge", -1, Level.byId(8).complete(-1));
		assertEquals(-1, Level.byId(8).getBadge());
		assertTrue(Level.byId(9).isLocked());

		Level.initAll();
		assertTrue(Level.hasSave());
		assertEquals(0, Level.byId(7).getBadge());
		assertEquals(2, Level.byId(5).getBadge());
		assertFalse(Level.byId(8).isLocked());
		assertTrue(Level.byId(9).isLocked());
		assertTrue(Level.isUnlocked(2) && !Level.isUnlocked(3));
		Level.resetAll();
		assertFalse(Level.hasSave());
		assertTrue(Level.byId(1).isLocked() && !Level.isUnlocked(1) && Level.byId(7).getBadge() < 0);
	}
}
