package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state for the whole game (one instance, static state). Key ids: 0 fire/select, 1 left,
 * 2 right, 3 up, 4 down, 5 key 0, 6 '*', 7 '#', 8 positive soft key, 9 back/pause. Presses
 * collect between polls; poll() makes them this frame's presses. Cheats are matched on presses.
 */
public final class KeyInput
{
	/** The game's key input. */
	static KeyInput instance;

	private static int held, latched, frame, pendingCheats, cheats;
	private static boolean anyLatched, anyFrame;
	/** Raw codes held down; a release of a code not held is ignored. */
	private static final int[] down = new int[8];
	private static int downCount;
	private static final int[] history = new int[3];

	public KeyInput()
	{
		instance = this;
	}

	/** The id of a key code, or -1. Digits come first: their game actions are unreliable. */
	private static int map(int code)
	{
		switch(code)
		{
			case Canvas.KEY_NUM5: case 10: return 0;
			case Canvas.KEY_NUM4: return 1;
			case Canvas.KEY_NUM6: return 2;
			case Canvas.KEY_NUM2: return 3;
			case Canvas.KEY_NUM8: return 4;
			case Canvas.KEY_NUM0: return 5;
			case Canvas.KEY_STAR: return 6;
			case Canvas.KEY_POUND: return 7;
			case -8: return 9;
		}
		if(code == (Engine.isSwapped() ? -6 : -7))
			return 8;
		if(code == (Engine.isSwapped() ? -7 : -6))
			return 9;
		try
		{
			switch(Engine.getCanvas().getGameAction(code))
			{
				case Canvas.FIRE: return 0;
				case Canvas.LEFT: return 1;
				case Canvas.RIGHT: return 2;
				case Canvas.UP: return 3;
				case Canvas.DOWN: return 4;
			}
		}
		catch(Exception e)
		{
		}
		return -1;
	}

	private static void updateHeld()
	{
		held = 0;
		for(int i = 0; i < downCount; i++)
		{
			int id = map(down[i]);
			if(id >= 0)
				held |= 1 << id;
		}
	}

	public final synchronized void press(int code)
	{
		anyLatched = true;
		// A cheat's digit is not also a key press (5 would select, 8 move down).
		if(repeat(code))
			return;
		int i = 0;
		while(i < downCount && down[i] != code)
			i++;
		if(i == downCount && downCount < down.length)
			down[downCount++] = code;
		int id = map(code);
		if(id >= 0)
			latched |= 1 << id;
		updateHeld();
	}

	/**
	 * A repeated key counts for the cheats only. MicroEmulator reports a press as a repeat while
	 * it takes the key as still down, as '*' and '#' whose releases arrive as other codes. True if
	 * the key completed a cheat.
	 */
	public final synchronized boolean repeat(int code)
	{
		history[0] = history[1];
		history[1] = history[2];
		history[2] = code;
		int cheat = Cheat.match(history);
		if(cheat >= 0)
		{
			pendingCheats |= 1 << cheat;
			history[2] = 0;
		}
		return cheat >= 0;
	}

	public final synchronized void release(int code)
	{
		for(int i = 0; i < downCount; i++)
		{
			if(down[i] == code)
			{
				down[i] = down[--downCount];
				updateHeld();
				return;
			}
		}
	}

	/** Makes the presses since the last poll this frame's presses. */
	public final synchronized void poll()
	{
		frame = latched;
		latched = 0;
		anyFrame = anyLatched;
		anyLatched = false;
	}

	/** Raises the cheats entered since the last call. */
	public final synchronized void process()
	{
		cheats |= pendingCheats;
		pendingCheats = 0;
	}

	/** Pressed this frame. */
	public final boolean wasPressed(int id)
	{
		return (frame & 1 << id) != 0;
	}

	/** Held now or pressed this frame. */
	public static final boolean isPressed(int id)
	{
		return ((held | frame) & 1 << id) != 0;
	}

	/** Any key, mapped or not, pressed this frame. */
	public final boolean anyPressed()
	{
		return anyFrame;
	}

	public final synchronized void clear()
	{
		downCount = 0;
		held = latched = frame = 0;
		anyLatched = anyFrame = false;
	}

	/** clear() plus the cheat key history. */
	public final synchronized void reset()
	{
		clear();
		history[0] = history[1] = history[2] = 0;
	}

	public static final boolean cheatEntered(int id)
	{
		return (cheats & 1 << id) != 0;
	}

	public static final void clearCheat(int id)
	{
		cheats &= ~(1 << id);
	}
}
