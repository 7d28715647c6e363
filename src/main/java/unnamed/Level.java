package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One of the 24 levels (three cups of eight, ids 0-23) from /levels.dat, and the player's progress
 * over all of them: the best badge per level, unlocked levels and karts, and gold. Progress lives
 * in Engine's saved-game bytes: version u8 (1), unlocked-level mask s32, unlocked-kart mask u8,
 * gold s32, then 24 badges s8 (-1 none, 0 gold, 1 silver, 2 bronze).
 * <p>
 * levels.dat is text: '#' starts a comment line, and each level is 13 integers: id, track (0-2,
 * also the theme), laps (1-9), AI karts (0-3), sky tint flag (0/1), red, green, blue (0-255),
 * gate scale, gold reward, kart unlocked (-1 none), random seed, AI skill (0-4096).
 */
public final class Level
{
	private static final int COUNT = 24;
	private static final int ALL_LEVELS = (1 << COUNT) - 1;
	private static final int ALL_KARTS = 31;
	private static final int VERSION = 1;
	private static final int GOLD_CHEAT = 100000;
	private static final int GOLD_MAX = 9999999;

	/** The race, set by its constructor. */
	public static Race race;
	/** The race clock. */
	static Timer timer;
	/** The level loaded last. */
	static Level current;
	private static Track track;
	private static PhysicsWorld world;
	private static final Level[] levels = new Level[COUNT];
	private static int levelMask, kartMask, gold;

	/** The level id, 0-23 (the menu writes it back into its cards). */
	public int levelIndex;
	public boolean hasSkyColor;
	public int skyRed, skyGreen, skyBlue;
	int laps, aiCount, skill;
	private int trackNo, scale, reward, unlockKart, seed;
	private int badge = -1;

	public static final void init(Timer t, Track tr, PhysicsWorld w)
	{
		timer = t;
		track = tr;
		world = w;
	}

	/** Reads the level table and the saved progress (defaults when there is none). */
	public static final void initAll()
	{
		byte[] data = Assets.files[0].data;
		int[] at = new int[1];
		for(int n = 0; n < COUNT; n++)
		{
			Level l = new Level();
			int id = readInt(data, at);
			l.levelIndex = id;
			l.trackNo = readInt(data, at);
			l.laps = readInt(data, at);
			l.aiCount = readInt(data, at);
			l.hasSkyColor = readInt(data, at) != 0;
			l.skyRed = readInt(data, at);
			l.skyGreen = readInt(data, at);
			l.skyBlue = readInt(data, at);
			l.scale = readInt(data, at);
			l.reward = readInt(data, at);
			l.unlockKart = readInt(data, at);
			l.seed = readInt(data, at);
			l.skill = readInt(data, at);
			levels[id] = l;
		}
		readProgress();
	}

	/** The next integer in text data from at[0] on, skipping blanks and '#' comment lines. */
	private static int readInt(byte[] data, int[] at)
	{
		int i = at[0];
		while(i < data.length && (data[i] <= ' ' || data[i] == '#'))
		{
			if(data[i] == '#')
				while(i < data.length && data[i] != '\n')
					i++;
			else
				i++;
		}
		boolean negative = i < data.length && data[i] == '-';
		if(negative)
			i++;
		if(i >= data.length || data[i] < '0' || data[i] > '9')
			throw new IllegalStateException("levels.dat at " + i);
		int v = 0;
		while(i < data.length && data[i] >= '0' && data[i] <= '9')
			v = v * 10 + data[i++] - '0';
		at[0] = i;
		return negative ? -v : v;
	}

	private static void defaults()
	{
		levelMask = 1;
		kartMask = 1;
		gold = 0;
		for(int i = 0; i < COUNT; i++)
			levels[i].badge = -1;
	}

	private static void readProgress()
	{
		defaults();
		byte[] save = Engine.getSavedGame();
		if(save == null)
			return;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
			if(in.readUnsignedByte() != VERSION)
				return;
			levelMask = in.readInt() | 1;
			kartMask = in.readUnsignedByte() | 1;
			gold = in.readInt();
			for(int i = 0; i < COUNT; i++)
				levels[i].badge = in.readByte();
		}
		catch(IOException e)
		{
			defaults();
		}
	}

	/** Writes the progress into Engine's saved game and stores it. */
	public static final void commit()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(VERSION);
			out.writeInt(levelMask);
			out.writeByte(kartMask);
			out.writeInt(gold);
			for(int i = 0; i < COUNT; i++)
				out.writeByte(levels[i].badge);
			out.flush();
			Engine.setSavedGame(bytes.toByteArray());
		}
		catch(IOException e)
		{
			return;
		}
		Engine.commit();
	}

	/** Back to a fresh start: only level 0 and kart 0 open; the saved progress is deleted. */
	public static final void resetAll()
	{
		defaults();
		Engine.setSavedGame(null);
		Engine.commit();
	}

	public static final Level byId(int id)
	{
		return id >= 0 && id < COUNT ? levels[id] : null;
	}

	public static final boolean hasSave()
	{
		return Engine.getSavedGame() != null;
	}

	/** Everything is open: every level and every kart. */
	public static final boolean isUnlocked()
	{
		return levelMask == ALL_LEVELS && kartMask == ALL_KARTS;
	}

	public static final boolean isUnlocked(int kart)
	{
		return kart >= 0 && kart < 5 && (kartMask >> kart & 1) != 0;
	}

	/** Every level has a badge. */
	public static final boolean isComplete()
	{
		for(int i = 0; i < COUNT; i++)
			if(levels[i].badge < 0)
				return false;
		return true;
	}

	public static final void unlockLevels()
	{
		levelMask = ALL_LEVELS;
		commit();
	}

	public static final void unlockVehicles()
	{
		kartMask = ALL_KARTS;
		commit();
	}

	public static final void addGold()
	{
		gold = Math.min(GOLD_MAX, gold + GOLD_CHEAT);
		commit();
	}

	/** The current level's debug-column radius at each gate (0 hides it). */
	public static final int getScale()
	{
		return current != null ? current.scale : 0;
	}

	/**
	 * Makes this the current level: fills the shared track and props from its track file and
	 * seeds the gates' random. The theme's textures are loaded again unless the old level (kept,
	 * not deleted) used the same track.
	 */
	public final void load(Level old, boolean deleteFirst)
	{
		track.load(trackNo);
		if(deleteFirst || old == null || old.trackNo != trackNo)
			Track.loadTheme(track.getTheme());
		world.load(track.props);
		Car.setRandomSeed(seed);
		current = this;
	}

	public final boolean isLocked()
	{
		return (levelMask >> levelIndex & 1) == 0;
	}

	/** Completed (has a badge): the menu marks the level's row done. */
	public final boolean hasBadge()
	{
		return badge >= 0;
	}

	public final int getBadge()
	{
		return badge;
	}

	/**
	 * Records a finish with badge 0-2 (or -1 for none): keeps the best badge, pays the reward
	 * (halved per place below first), opens the next level of the cup, the next cup once all
	 * eight have badges, and this level's kart. Saves, and returns the kart newly opened or -1.
	 */
	final int complete(int newBadge)
	{
		int opened = -1;
		if(newBadge >= 0)
		{
			if(badge < 0 || newBadge < badge)
				badge = newBadge;
			gold = Math.min(GOLD_MAX, gold + (reward >> newBadge));
			int cup = levelIndex >> 3;
			if((levelIndex & 7) != 7)
				levelMask |= 1 << levelIndex + 1;
			boolean cupDone = true;
			for(int i = cup << 3; i < (cup + 1) << 3; i++)
				if(levels[i].badge < 0)
					cupDone = false;
			if(cupDone && cup < 2)
				levelMask |= 1 << ((cup + 1) << 3);
			if(unlockKart >= 0 && !isUnlocked(unlockKart))
			{
				kartMask |= 1 << unlockKart;
				opened = unlockKart;
			}
		}
		commit();
		return opened;
	}
}
