/*
 * Walks the exit confirmation: choice 15 opens screen 2, where 10 returns to screen 14 and 11 ends
 * the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks; No goes back, Yes ends the run loop and the MIDlet. */
public class ExitTest
{
	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception
	{
		MenuTest.boot();
		MenuTest.choose(15);
		assertTrue(Phone.waitScreen(2));
		MenuTest.choose(10);
		assertTrue("No goes back", Phone.waitScreen(14));
		assertTrue(Engine.canContinue());

		MenuTest.choose(15);
		MenuTest.choose(11);
		assertFalse(Engine.canContinue());
		// Waits up to 40 × 50 ms, two seconds, for the thread field to clear.
		for(int i = 0; i < 40 && Phone.get("thread") != null; i++)
			Thread.sleep(50);
		assertEquals("the run loop ended", null, Phone.get("thread"));
		assertNotSame("destroyed: the launcher runs", Engine.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
