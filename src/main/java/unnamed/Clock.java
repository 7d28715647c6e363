package unnamed;

/**
 * Wall clock for frame pacing: the time of the last frame boundary.
 */
public final class Clock
{
	public static long last;

	public static final void init()
	{
		last = System.currentTimeMillis();
	}
}
