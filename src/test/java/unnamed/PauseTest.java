package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The back key, another screen or minimising pauses a race in the pause menu with the race
 * clock stopped; Resume (or back) goes on with the same race. Each test starts and ends racing.
 */
public class PauseTest
{
	@BeforeClass
	public static void race() throws Exception
	{
		Phone.toMenu();
		Phone.toRace();
	}

	/** Waits for the pause menu, then checks that the clock stands still in it. */
	private static int pausedClock() throws Exception
	{
		assertTrue("pause menu", Phone.waitMode(4) && Phone.waitScreen(20));
		int stopped = Level.timer.get();
		Thread.sleep(400);
		assertEquals("clock stopped", stopped, Level.timer.get());
		return stopped;
	}

	/** Resume goes on with the same race from the stopped clock. */
	private static void resume(int stopped) throws Exception
	{
		Phone.key(-5);
		assertTrue("racing again", Phone.waitMode(2));
		Thread.sleep(300);
		int now = Level.timer.get();
		assertTrue("clock goes on from " + stopped + ": " + now, now > stopped && now < stopped + 1500);
	}

	@Test
	public void backKeyPausesAndResumeOrBackGoesOnWithTheRace() throws Exception
	{
		Phone.key(-6);
		int stopped = pausedClock();
		GameMenu menu = Phone.menu();
		assertTrue("cursor on Resume", menu.cursorCard() == menu.cardAt(64));
		int[] rows = {64, 16, 30, 13, 17};
		for(int i = 0; i < rows.length; i++)
			assertTrue("row " + rows[i], BaseScreen.typeOf(menu.cardAt(rows[i])) != 2);
		resume(stopped);

		Phone.key(-6);
		pausedClock();
		Phone.key(-6);
		assertTrue("back resumes", Phone.waitMode(2));
	}

	@Test
	public void anotherScreenOrMinimisingPausesAndTheMenuWaitsWhenShownAgain() throws Exception
	{
		Display display = Display.getDisplay(Engine.midlet);
		display.setCurrent(new Form("Incoming call"));
		int stopped = pausedClock();
		display.setCurrent(Phone.canvas);
		for(int i = 0; i < 100 && !Phone.canvas.isShown(); i++)
			Thread.sleep(50);
		assertEquals("still paused", 20, Phone.menu().mode());
		resume(stopped);

		MIDletAccess midlet = MIDletBridge.getMIDletAccess(Engine.midlet);
		midlet.pauseApp();
		stopped = pausedClock();
		midlet.startApp();
		resume(stopped);
	}
}
