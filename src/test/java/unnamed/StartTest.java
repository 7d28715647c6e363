package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet boots to the language screen, the chosen language loads, the sound prompt
 * counts down, loading and the splashes pass, and the main menu shows its rows.
 */
public class StartTest
{
	@Test
	public void bootsThroughLanguageSoundPromptAndSplashesToTheMainMenu() throws Exception
	{
		assertNotNull(Phone.start());
		assertTrue("language screen", Phone.waitScreen(13));
		Phone.keys(new int[] {-2, -5});
		assertEquals(1, Engine.language);
		assertEquals("Deutsch", Engine.strings[194]);

		assertTrue("sound prompt", Phone.waitScreen(23));
		assertTrue(Engine.strings[3], Engine.strings[3].endsWith("10") || Engine.strings[3].endsWith("9"));
		Phone.keys(new int[] {-1, -5});
		assertEquals("sound on", 2, Engine.getSetting(2));

		assertTrue("splash", Phone.waitMode(3));
		Phone.key(-5);
		Phone.key(-5);
		assertTrue("main menu", Phone.waitMode(4) && Phone.waitScreen(14));
		GameMenu menu = Phone.menu();
		assertTrue("cursor on Play", menu.cursorCard() == menu.cardAt(29));
		int[] rows = {29, 30, 13, 12, 14, 15};
		for(int i = 0; i < rows.length; i++)
			assertTrue("row " + rows[i], BaseScreen.typeOf(menu.cardAt(rows[i])) != 2);
		assertEquals("no Continue without a save", 2, BaseScreen.typeOf(menu.cardAt(27)));

		// The phone hides a canvas whose game thread has not made its key input yet.
		new GameCanvas().hideNotify();
	}
}
