/*
 * Drives the game's menus on the emulated phone by pressing key codes on the canvas and reading
 * back the current screen, cursor slot and row labels, some of them through reflection. The class
 * setup walks the start screens once to reach the main menu. Before each test, back is pressed
 * until the main menu shows. Tests move around with choose, which finds an item's slot on the
 * current card and steps the cursor to it. Settings, language and level progress are read and
 * written through Engine and Level to check what the menu changed and what a reload brings back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu, keys into GameCanvas: options and language kept in RMS, help pages,
 * About, reset progress, more games, and the back key. Each test starts and ends on the main menu.
 */
public class MenuTest
{
	/**
	 * Key codes handed to Phone.key: cursor up and down, select, and back.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -6;

	/** Boots in English with sound on; back does nothing on the boot screens. */
	@BeforeClass
	public static void boot() throws Exception
	{
		assertNotNull(Phone.start());
		assertTrue(Phone.waitScreen(13));
		Phone.key(BACK);
		assertEquals("back ignored on the language screen", 13, Phone.menu().mode());
		Phone.key(FIRE);
		assertTrue(Phone.waitScreen(23));
		// Back is pressed first and must not answer the sound prompt; up then fire picks sound on,
		// which the next line checks as setting 2 == 2.
		Phone.keys(new int[] {BACK, UP, FIRE});
		assertEquals(2, Engine.getSetting(2));
		assertTrue(Phone.waitMode(3));
		// Two fire presses skip the splashes of mode 3, ending in menu mode 4 on main menu screen
		// 14.
		Phone.keys(new int[] {FIRE, FIRE});
		assertTrue(Phone.waitMode(4) && Phone.waitScreen(14));
	}

	/** Back to the main menu, should a test have stopped elsewhere. */
	@Before
	public void mainMenu() throws Exception
	{
		// Capped at five presses so a screen that ignores back cannot hang the suite; if the main
		// menu is still not reached, the test's own waits fail.
		for(int i = 0; i < 5 && Phone.menu().mode() != 14; i++)
			Phone.key(BACK);
	}

	/** Moves the cursor to the row holding item with up/down and selects it. */
	static void choose(int item) throws Exception
	{
		GameMenu m = Phone.menu();
		byte[] s = m.currentCard();
		// Item ids on a card begin at index 12, and cursorSlot indexes the same array, so the slot
		// found here can be compared with it directly.
		int to = 12;
		// If the item is missing, to ends at s.length and the assertion below fails rather than
		// selecting a wrong row.
		while(to < s.length && s[to] != item)
			to++;
		// One press per row, at most ten; with the cursor at 12 and the item at 14, two DOWN
		// presses are made.
		for(int i = 0; i < 10 && m.cursorSlot() != to; i++)
			Phone.key(m.cursorSlot() < to ? DOWN : UP);
		assertEquals("cursor on " + item, to, m.cursorSlot());
		Phone.key(FIRE);
	}

	static String label(int item) throws Exception
	{
		// Text of the card for the given item on the current screen.
		return BaseScreen.getLabel(Phone.menu().cardAt(item));
	}

	/**
	 * Reads a private int of the live menu by reflection, such as scrollPos or maxScroll.
	 */
	static int menuField(String name) throws Exception
	{
		Field f = GameMenu.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(Phone.menu());
	}

	@Test
	public void optionsToggleAndLanguageAreKeptInTheRecordStore() throws Exception
	{
		choose(30);
		assertTrue(Phone.waitScreen(19));
		int sound = Engine.getSetting(2);
		choose(62);
		// Sound toggles between 0 and 2, so 2 - sound is the flipped value: 0 becomes 2 and 2
		// becomes 0.
		assertEquals(2 - sound, Engine.getSetting(2));
		// The label takes string 21 when sound was 0 before the toggle and string 22 otherwise.
		assertEquals(Engine.formatText(135, Engine.strings[sound == 0 ? 21 : 22]), label(62));
		int second = Engine.getSetting(3);
		choose(63);
		// The second option toggles between 0 and 1.
		assertEquals(1 - second, Engine.getSetting(3));
		assertEquals(Engine.formatText(133, Engine.strings[second == 0 ? 21 : 22]), label(63));

		choose(60);
		assertTrue(Phone.waitScreen(13));
		// The row of the language in use is disabled, so it cannot be chosen again.
		assertFalse("current language disabled", BaseScreen.isHeader(Phone.menu().cardAt(19)));
		choose(21);
		assertEquals(3, Engine.language);
		Phone.key(BACK);
		assertTrue(Phone.waitScreen(19));
		// The options labels were rebuilt in the newly chosen language.
		assertEquals("Lingua", label(60));
		assertEquals(Engine.formatText(135, Engine.strings[sound == 0 ? 21 : 22]), label(62));

		// what Engine.loadSettings reads at the next start
		Engine.setSetting(2, sound);
		Engine.setSetting(3, second);
		Engine.setLanguage(0);
		// Memory is overwritten first, so these checks pass only if the toggles and the language
		// were written to the record store.
		Engine.loadSettings();
		assertEquals(2 - sound, Engine.getSetting(2));
		assertEquals(1 - second, Engine.getSetting(3));
		assertEquals(3, Engine.language);
		assertEquals("Lingua", Engine.strings[170]);
		Phone.key(BACK);
		assertTrue(Phone.waitScreen(14));
	}

	@Test
	public void helpPagesOpenAndTheLongOneScrolls() throws Exception
	{
		choose(13);
		for(int page = 0; page < 4; page++)
		{
			assertTrue(Phone.waitScreen(15));
			// Page n is item 82 + n and opens screen 9 + n; page 2, for example, is item 84 on
			// screen 11.
			choose(82 + page);
			assertTrue(Phone.waitScreen(9 + page));
			// Gives the game thread frames to lay out the page before the scroll fields are read.
			Thread.sleep(150);
			if(page == 1)
			{
				assertTrue("more below: down arrow", menuField("maxScroll") > 0);
				Phone.key(DOWN);
				assertTrue("scrolled: up arrow", menuField("scrollPos") > 0);
				// Up to four presses bring the page back to the top.
				for(int i = 0; i < 4 && menuField("scrollPos") > 0; i++)
					Phone.key(UP);
				assertEquals(0, menuField("scrollPos"));
			}
			Phone.key(BACK);
		}
		assertTrue(Phone.waitScreen(15));
		Phone.key(BACK);
		assertTrue(Phone.waitScreen(14));
	}

	@Test
	public void aboutShowsNameVersionAndRightsTwice() throws Exception
	{
		// Visited twice, so the About text must be built the same way on the second visit.
		for(int visit = 0; visit < 2; visit++)
		{
			choose(12);
			assertTrue(Phone.waitScreen(0));
			String about = label(90);
			// The name and version come from the JAD that Phone.start writes.
			assertTrue(about, about.startsWith("Test Racer\n") && about.endsWith(" 9.8.7\n" + Engine.strings[155]));
			Phone.key(BACK);
			assertTrue(Phone.waitScreen(14));
		}
	}

	@Test
	public void resetProgressAsksAndClearsLevelsAndCards() throws Exception
	{
		Phone.keys(new int[] {'*', '#', '3'});
		// Records badge 0 on level 0, so the reset has progress to clear.
		Level.byId(0).complete(0);
		choose(29);
		choose(70);
		assertTrue(Phone.waitScreen(16));
		GameMenu m = Phone.menu();
		assertTrue(BaseScreen.isDone(m.cardAt(32)) && BaseScreen.isHeader(m.cardAt(33)));
		Phone.keys(new int[] {BACK, BACK});
		choose(30);
		choose(61);
		assertTrue(Phone.waitScreen(4));
		// On confirm screen 4, item 6 keeps the progress (the badge stays 0); item 7 below clears
		// it.
		choose(6);
		assertTrue(Phone.waitScreen(19));
		assertEquals(0, Level.byId(0).getBadge());
		choose(61);
		choose(7);
		assertTrue(Phone.waitScreen(19));
		assertEquals(-1, Level.byId(0).getBadge());
		// The reset also drops the saved game and the level's done mark.
		assertEquals(null, Engine.getSavedGame());
		assertFalse(BaseScreen.isDone(m.cardAt(32)));
		Phone.key(BACK);
		choose(29);
		assertTrue(Phone.waitScreen(21));
		// After the reset, cup 71 and level 33 are disabled again.
		assertFalse("cup 2 locked", BaseScreen.isHeader(m.cardAt(71)));
		choose(70);
		assertFalse("level 2 locked", BaseScreen.isHeader(m.cardAt(33)));
		Phone.keys(new int[] {BACK, BACK});
		assertTrue(Phone.waitScreen(14));
	}

	@Test
	public void moreGamesShowsTheStandInAndAKeyBringsTheMenuBack() throws Exception
	{
		choose(14);
		assertTrue(Phone.waitScreen(5));
		choose(4);
		assertTrue("No goes back", Phone.waitScreen(14));
		choose(14);
		// Item 5 replaces the canvas with a GameLoop screen; the loop polls for it for up to two
		// seconds.
		choose(5);
		Display d = Display.getDisplay(Engine.midlet);
		for(int i = 0; i < 40 && !(d.getCurrent() instanceof GameLoop); i++)
			Thread.sleep(50);
		GameLoop loop = (GameLoop) d.getCurrent();
		// One key press on that screen must bring Phone.canvas back.
		loop.keyPressed(FIRE);
		for(int i = 0; i < 40 && d.getCurrent() != Phone.canvas; i++)
			Thread.sleep(50);
		assertSame(Phone.canvas, d.getCurrent());
		choose(15);
		assertTrue("the menu works again", Phone.waitScreen(2));
		Phone.key(BACK);
		assertTrue(Phone.waitScreen(14));
	}

	@Test
	public void backReturnsFromEverySubScreenToWhereItCameFrom() throws Exception
	{
		// (help pages and About: in their own tests)
		int[][] paths = {{30, 19, 60, 13}, {30, 19, 61, 4}, {14, 5}, {15, 2}, {29, 21, 70, 16, 32, 26}};
		for(int p = 0; p < paths.length; p++)
		{
			int[] path = paths[p];
			for(int k = 0; k < path.length; k += 2)
			{
				choose(path[k]);
				assertTrue("screen " + path[k + 1], Phone.waitScreen(path[k + 1]));
			}
			// Walks back pair by pair: each back lands on the screen before, or on 14 for the
			// first pair, with the cursor on the item chosen there.
			for(int k = path.length - 2; k >= 0; k -= 2)
			{
				Phone.key(BACK);
				assertTrue("back to " + (k > 0 ? path[k - 1] : 14), Phone.waitScreen(k > 0 ? path[k - 1] : 14));
				assertEquals("on row " + path[k], path[k], Phone.menu().currentCard()[Phone.menu().cursorSlot()]);
			}
		}
	}

	/** Sound switched on in the pause menu leaves the second option as it was. */
	@Test
	public void soundOnInPauseKeepsTheSecondOption() throws Exception
	{
		// Cup 70, level 32 and kart 100 start a race.
		choose(29);
		choose(70);
		choose(32);
		choose(100);
		assertTrue(Phone.waitMode(2));
		// Back pauses the race in pause menu screen 20.
		Phone.key(BACK);
		assertTrue(Phone.waitScreen(20));
		choose(30);
		assertTrue(Phone.waitScreen(19));
		// Forces the second option to 1 and sound to 0, so the single toggle below tests off to
		// on.
		if(Engine.getSetting(3) == 0)
			choose(63);
		if(Engine.getSetting(2) != 0)
			choose(62);
		choose(62);
		assertEquals(2, Engine.getSetting(2));
		assertEquals(1, Engine.getSetting(3));
		Phone.key(BACK);
		// Items 17 then 3 leave the race and return to the main menu.
		choose(17);
		choose(3);
		assertTrue(Phone.waitScreen(14));
	}
}
