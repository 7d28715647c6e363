package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator (headless, record stores in memory) and
 * drives its canvas with key codes, as the phone does.
 */
final class Phone
{
	static GameCanvas canvas;

	/** Starts the MIDlet once per test JVM and returns its canvas. */
	static GameCanvas start() throws Exception
	{
		File jad = File.createTempFile("game", ".jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Test Racer\nMIDlet-Version: 9.8.7\nMIDlet-Vendor: test\n");
		w.close();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), System.getProperty("midlet.class")});
		for(int i = 0; i < 200 && canvas == null; i++)
		{
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if(m != null && Display.getDisplay(m).getCurrent() instanceof GameCanvas)
				canvas = (GameCanvas) Display.getDisplay(m).getCurrent();
			Thread.sleep(50);
		}
		return canvas;
	}

	/** Presses and releases a key, holding it for two frames. */
	static void key(int code) throws Exception
	{
		canvas.keyPressed(code);
		Thread.sleep(160);
		canvas.keyReleased(code);
		Thread.sleep(160);
	}

	/** Presses the keys in turn. */
	static void keys(int[] codes) throws Exception
	{
		for(int i = 0; i < codes.length; i++)
			key(codes[i]);
	}

	/** A private field of the canvas, read as the game thread left it. */
	static Object get(String name) throws Exception
	{
		return field(GameCanvas.class, canvas, name);
	}

	/** A private field of o (null for a static field) of class c. */
	static Object field(Class c, Object o, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static GameMenu menu() throws Exception
	{
		return (GameMenu) get("menu");
	}

	/** Waits up to ten seconds for the menu to show a screen. */
	static boolean waitScreen(int mode) throws Exception
	{
		for(int i = 0; i < 200; i++)
		{
			GameMenu m = menu();
			if(m != null && m.mode() == mode)
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Waits up to ten seconds for the canvas to reach a mode (4 menu, 2 game, 5 replay). */
	static boolean waitMode(int mode) throws Exception
	{
		for(int i = 0; i < 200; i++)
		{
			if(((Integer) get("mode")).intValue() == mode)
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Boots to the main menu (English, sound prompt answered, splashes skipped). */
	static void toMenu() throws Exception
	{
		start();
		if(!waitScreen(13))
			throw new IllegalStateException("no language screen");
		key(-5);
		waitScreen(23);
		key(-5);
		waitMode(3);
		key(-5);
		key(-5);
		if(!waitMode(4) || !waitScreen(14))
			throw new IllegalStateException("no main menu");
	}

	/** From the main menu: Play, first cup, first level, first kart; the race is on (countdown). */
	static void toRace() throws Exception
	{
		keys(new int[] {-5, -5, -5, -5});
		if(!waitMode(2))
			throw new IllegalStateException("no race");
	}

	/** Waits up to ten seconds for the race clock to reach ms. */
	static boolean waitClock(int ms) throws Exception
	{
		for(int i = 0; i < 200 && Level.timer.get() < ms; i++)
			Thread.sleep(50);
		return Level.timer.get() >= ms;
	}
}
