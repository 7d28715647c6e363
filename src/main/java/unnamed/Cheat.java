package unnamed;

/**
 * Cheat codes: '*', '#', then the cheat's digit. Only registered cheats can be entered; the race
 * they act on is kept as their listener.
 */
public final class Cheat
{
	private static int registered;
	/** The race the cheats act on (cheat 1, "Win race", is consumed by it). */
	public static Race listener;

	/** Enables cheat id (0-9); registering twice changes nothing. */
	public static final void register(int id, Race race)
	{
		registered |= 1 << id;
		listener = race;
	}

	/** The cheat the last three pressed key codes enter, or -1. */
	public static final int match(int[] codes)
	{
		int id = codes[2] - '0';
		if(codes[0] == '*' && codes[1] == '#' && id >= 0 && id <= 9 && (registered & 1 << id) != 0)
			return id;
		return -1;
	}
}
