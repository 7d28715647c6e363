package unnamed;

/**
 * The race stopwatch. It advances only by the simulation steps it is given, so pause and replay
 * stop it.
 */
public final class Timer
{
	private int time;

	public final void reset(int startMillis)
	{
		time = startMillis;
	}

	public final void add(int ms)
	{
		time += ms;
	}

	public final int get()
	{
		return time;
	}
}
