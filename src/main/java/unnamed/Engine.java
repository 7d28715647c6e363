package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The platform layer, all static: screen and frame pacing over a back buffer, drawing helpers,
 * strings, settings and the saved game in RMS, the sound front, fixed-point math (4096 = 1.0,
 * angles on a 4096 circle), random numbers, vector pools and the MIDlet lifecycle.
 */
public final class Engine
{
	/** One update step and one frame last 75 ms. */
	private static final int FRAME_MS = 75;
	private static final String STORE = "settings";

	// lifecycle
	public static MIDlet midlet;
	/** What the follow-up screen (GameLoop) shows; the MIDlet drops it once the loop has it. */
	public static Object cache;
	/** App state: 0 means quitting, 1 running. */
	private static int appMode = 1;

	// display
	private static Canvas canvas;
	private static int width, height;
	public static boolean hasTopBar, hasBottomBar;
	public static int barHeight, clipTop, clipBottom, screenHeight, hudTop;
	private static Buffer back;
	private static Graphics screen;
	private static Font font;
	private static boolean swapped;
	private static int softKeys;
	/** Frames drawn so far. */
	public static int revision;

	// overlays
	public static boolean showFps;
	private static String toast;
	private static long toastEnd;
	private static int fps, fpsRevision;
	private static long fpsTime;
	private static int debugColor = 0xFFFFFF, glyphColor = 0xFFFFFF;

	// strings and settings
	public static String[] strings;
	/** The current language, 0-4. */
	public static int language;
	private static final int[] settings = new int[6];
	private static byte[] savedGame;
	private static boolean saved;

	// math, random, pools
	private static final int[] SIN = new int[4096];
	private static final Random rng = new Random();
	private static final Vec3[] vecPool = new Vec3[16];
	private static int vecCount;
	private static final Point[] pointPool = new Point[4];
	private static int pointCount;

	static
	{
		for(int i = 0; i < 4096; i++)
			SIN[i] = (int)Math.floor(Math.sin(i * Math.PI / 2048) * 4096 + 0.5);
	}

	// ---- lifecycle

	public static final void init(MIDlet m, GameCanvas c)
	{
		midlet = m;
		canvas = c;
		appMode = 1;
	}

	public static final void setMode(int mode)
	{
		appMode = mode;
	}

	/** Quitting needs the MIDlet, which ends itself. */
	public static final boolean isSupported()
	{
		return midlet != null;
	}

	/** False once quitting was chosen, so the MIDlet ends instead of showing the GameLoop. */
	public static final boolean canContinue()
	{
		return appMode != 0;
	}

	public static final void pauseGame()
	{
		stopAllCues();
	}

	public static final void resumeGame()
	{
		resetFrame();
	}

	// ---- display and frame

	public static final void setupDisplay(int w, int h, Canvas c)
	{
		width = w;
		height = h;
		canvas = c;
		hasTopBar = hasBottomBar = false;
		barHeight = 0;
		clipTop = hasTopBar ? barHeight : 0;
		clipBottom = h - 1 - (hasBottomBar ? barHeight : 0);
		screenHeight = clipBottom - clipTop;
		hudTop = clipTop;
	}

	/** The back buffer every frame is drawn into, and the system font for text. */
	public static final void setupRenderer()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		back = new Buffer(width, height);
		back.graphics.setFont(font);
	}

	/** The game canvas (KeyInput reads its game actions). */
	static final Canvas getCanvas()
	{
		return canvas;
	}

	public static final int getWidth()
	{
		return width;
	}

	public static final int getHeight()
	{
		return height;
	}

	public static final Graphics getGraphics()
	{
		return back != null ? back.graphics : null;
	}

	/** Starts a frame in paint: remembers the screen and resets the back buffer's clip. */
	public static final void drawFrame(Graphics g)
	{
		screen = g;
		Graphics b = getGraphics();
		b.translate(-b.getTranslateX(), -b.getTranslateY());
		b.setClip(0, 0, width, height);
	}

	public static final void beginFrame()
	{
		Graphics g = getGraphics();
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.setFont(font);
	}

	/** Draws the toast and the FPS counter over the frame. */
	public static final void endFrame()
	{
		Graphics g = getGraphics();
		long now = System.currentTimeMillis();
		if(toast != null && now < toastEnd)
		{
			int w = font.stringWidth(toast) + 8, h = font.getHeight() + 4;
			int y = height / 3;
			g.setColor(0x202020);
			g.fillRect((width - w) >> 1, y, w, h);
			g.setColor(0xFFFFFF);
			g.drawString(toast, width >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
		// Measured while hidden too, so the counter is right from the frame it is turned on.
		if(now - fpsTime >= 1000)
		{
			fps = (int)((revision - fpsRevision) * 1000L / (now - fpsTime));
			fpsRevision = revision;
			fpsTime = now;
		}
		if(showFps)
		{
			g.setColor(0xFFFF00);
			g.drawString("FPS " + fps, width - 2, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/** Copies the back buffer to the screen of the current paint; outside paint it does nothing. */
	public static final void flushBuffer()
	{
		if(screen != null && back != null)
		{
			screen.drawImage(back.image, 0, 0, Graphics.TOP | Graphics.LEFT);
			screen = null;
		}
	}

	public static final void resetFrame()
	{
		Clock.last = System.currentTimeMillis();
	}

	/** Sleeps what is left of the 75 ms frame (at least 1 ms). */
	public static final void sleepFrame()
	{
		long wait = FRAME_MS - (System.currentTimeMillis() - Clock.last);
		try
		{
			Thread.sleep(wait < 1 ? 1 : wait);
		}
		catch(InterruptedException e)
		{
		}
		Clock.last = System.currentTimeMillis();
	}

	// ---- drawing

	public static final void drawImage(Image img, int x, int y, int anchor)
	{
		if(img != null)
			getGraphics().drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws frame f of a vertical strip of n equal frames; frames outside the strip are skipped. */
	public static final void drawImage(Image img, int x, int y, int anchor, int f, int n)
	{
		if(img == null || f < 0 || f >= n)
			return;
		int h = img.getHeight() / n;
		getGraphics().drawRegion(img, 0, f * h, img.getWidth(), h, Sprite.TRANS_NONE, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws splash image id centred on black. */
	public static final void drawSplashImage(int id)
	{
		Graphics g = getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		drawImage(Assets.getImage(id), width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static final void drawCenteredText(String text, int argb, int y)
	{
		if(text == null)
			return;
		Graphics g = getGraphics();
		g.setFont(font);
		g.setColor(argb & 0xFFFFFF);
		g.drawString(text, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
	}

	/** The loading bar, filled by Assets.getProgress(). */
	public static final void showLoading()
	{
		Graphics g = getGraphics();
		int w = width - 40, y = height - 30;
		g.setColor(0xFFFFFF);
		g.drawRect(20, y, w, 6);
		g.fillRect(22, y + 2, (w - 3) * Assets.getProgress() / 100, 3);
	}

	public static final void setGlyph(int id, int argb)
	{
		glyphColor = argb & 0xFFFFFF;
	}

	/** Draws the label of glyph id (its string) in the glyph colour; style 10 is dimmed. */
	public static final int drawCell(int id, int x, int w, int y, int rowHeight, int style)
	{
		String s = id >= 0 && id < strings.length ? strings[id] : String.valueOf(id);
		Graphics g = getGraphics();
		g.setFont(font);
		g.setColor(style == 10 ? (glyphColor >> 1) & 0x7F7F7F : glyphColor);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		return y + rowHeight;
	}

	public static final void setDebugColor(int argb)
	{
		debugColor = argb & 0xFFFFFF;
	}

	public static final void drawText(int x, int y, String s)
	{
		Graphics g = getGraphics();
		g.setFont(font);
		g.setColor(debugColor);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void showToast(String s)
	{
		toast = s;
		toastEnd = System.currentTimeMillis() + 2000;
	}

	// ---- text

	public static final String formatText(int id, String a)
	{
		return replace(strings[id], "%1", a);
	}

	public static final String formatEntry(int id, String a, String b, String c, String d)
	{
		return replace(replace(replace(replace(strings[id], "%1", a), "%2", b), "%3", c), "%4", d);
	}

	private static String replace(String s, String key, String value)
	{
		int i = s.indexOf(key);
		while(i >= 0)
		{
			s = s.substring(0, i) + value + s.substring(i + key.length());
			i = s.indexOf(key, i + value.length());
		}
		return s;
	}

	/** String id split at real and literal "\n" breaks, then wrapped to width pixels. */
	public static final String[] wrapText(int id, int width)
	{
		String s = strings[id];
		Vector lines = new Vector();
		int start = 0;
		for(int i = 0; i <= s.length(); i++)
		{
			boolean literal = i + 1 < s.length() && s.charAt(i) == '\\' && s.charAt(i + 1) == 'n';
			if(i == s.length() || s.charAt(i) == '\n' || literal)
			{
				wrapLine(s.substring(start, i), width, lines);
				if(literal)
					i++;
				start = i + 1;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	private static void wrapLine(String s, int width, Vector lines)
	{
		while(width > 0 && TextRenderer.width(s) > width)
		{
			// the longest head that fits, cut at its last space when there is one
			int w = 0, end = 0, cut = -1;
			while(end < s.length() && (w += TextRenderer.charWidth(s.charAt(end))) <= width)
			{
				if(s.charAt(end) == ' ')
					cut = end;
				end++;
			}
			if(cut > 0)
				end = cut;
			else if(end == 0)
				end = 1;
			lines.addElement(s.substring(0, end));
			s = s.substring(cut > 0 ? end + 1 : end);
		}
		lines.addElement(s);
	}

	/** A time in ms as MM:SS.hh, minutes capped at 99. */
	public static final String getLabel(int ms)
	{
		if(ms < 0)
			ms = 0;
		int m = ms / 60000;
		if(m > 99)
			m = 99;
		int s = ms / 1000 % 60, h = ms / 10 % 100;
		return new StringBuffer().append(m / 10).append(m % 10).append(':').append(s / 10).append(s % 10)
				.append('.').append(h / 10).append(h % 10).toString();
	}

	/** Selects language lang and loads its strings (one per line, UTF-8); a missing file keeps the old table. */
	public static final void setLanguage(int lang)
	{
		language = lang;
		try
		{
			String text = new String(ResourceFile.read("/lang" + lang + ".txt"), "UTF-8");
			Vector v = new Vector();
			int start = text.length() > 0 && text.charAt(0) == '\uFEFF' ? 1 : 0;
			for(int i = start; i <= text.length(); i++)
			{
				if(i == text.length() || text.charAt(i) == '\n')
				{
					int end = i > start && text.charAt(i - 1) == '\r' ? i - 1 : i;
					v.addElement(text.substring(start, end));
					start = i + 1;
				}
			}
			// ids are stored in bytes, so every id up to 255 exists
			String[] table = new String[Math.max(256, v.size())];
			for(int i = 0; i < table.length; i++)
				table[i] = i < v.size() ? (String)v.elementAt(i) : "";
			strings = table;
		}
		catch(Exception e)
		{
			if(strings == null)
			{
				strings = new String[256];
				for(int i = 0; i < 256; i++)
					strings[i] = "";
			}
		}
	}

	// ---- device

	/** Reads settings, language and saved game from RMS, then loads that language's strings. */
	public static final void loadSettings()
	{
		rng.setSeed(System.currentTimeMillis());
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(STORE, true);
			if(rs.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				language = in.readByte();
				int n = in.readByte();
				for(int i = 0; i < n; i++)
				{
					int v = in.readInt();
					if(i < settings.length)
						settings[i] = v;
				}
				int len = in.readInt();
				if(len >= 0)
				{
					savedGame = new byte[len];
					in.readFully(savedGame);
				}
				saved = true;
			}
		}
		catch(Exception e)
		{
		}
		close(rs);
		setLanguage(hasLanguage(language) ? language : 0);
	}

	/** Writes settings, language and saved game as the store's one record. */
	public static final void commit()
	{
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(language);
			out.writeByte(settings.length);
			for(int i = 0; i < settings.length; i++)
				out.writeInt(settings[i]);
			out.writeInt(savedGame != null ? savedGame.length : -1);
			if(savedGame != null)
				out.write(savedGame);
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(STORE, true);
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			saved = true;
		}
		catch(Exception e)
		{
		}
		close(rs);
	}

	private static void close(RecordStore rs)
	{
		try
		{
			if(rs != null)
				rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	/** Fixes the soft-key sides: swapped when the device names its -6 key as the right one. */
	public static final void initInput()
	{
		try
		{
			String name = canvas.getKeyName(-6);
			swapped = name != null && name.toUpperCase().indexOf("RIGHT") >= 0;
		}
		catch(Exception e)
		{
			swapped = false;
		}
	}

	/** False when the positive soft key is the right one (-7) and back is the left one (-6), as the menu draws them. */
	public static final boolean isSwapped()
	{
		return swapped;
	}

	/** Stores the soft-key layout code the menu asks for. */
	public static final void setSoftKeys(int mode)
	{
		softKeys = mode;
	}

	/** The number of languages shipped. */
	public static final int getLanguageCount()
	{
		int n = 0;
		for(int i = 0; i < 5; i++)
			if(hasLanguage(i))
				n++;
		return n;
	}

	/** Whether language i ships (its strings file exists). */
	public static final boolean hasLanguage(int i)
	{
		InputStream in = Engine.class.getResourceAsStream("/lang" + i + ".txt");
		if(in == null)
			return false;
		try
		{
			in.close();
		}
		catch(Exception e)
		{
		}
		return true;
	}

	// ---- settings and save

	public static final int getSetting(int i)
	{
		return settings[i];
	}

	public static final void setSetting(int i, int v)
	{
		settings[i] = v;
	}

	/** Plays sound cue i (force: over what plays), as when sound is switched on. */
	public static final void playSound(int i, boolean force)
	{
		playCue(i, force);
	}

	/** Toggles slot i between 0 and 1. */
	public static final void toggleSetting(int i)
	{
		settings[i] = settings[i] == 0 ? 1 : 0;
	}

	/** Whether settings were stored before (the language was chosen on an earlier run). */
	public static final boolean hasSaveData()
	{
		return saved;
	}

	public static final byte[] getSavedGame()
	{
		return savedGame;
	}

	/** Keeps the saved game bytes for the next commit; null deletes them. */
	public static final void setSavedGame(byte[] data)
	{
		savedGame = data;
	}

	/** Reset all: drops the saved game; language and settings stay. */
	public static final void reset()
	{
		savedGame = null;
	}

	// ---- sound front (nothing plays while sound is off or no player exists)

	public static final void playCue(int id)
	{
		playCue(id, false);
	}

	public static final void playCue(int id, boolean force)
	{
		if(settings[2] > 0)
			Sound.play(id, force);
	}

	public static final void stopCue()
	{
		Sound.stop(false);
	}

	/** Stops and rewinds all sound. */
	public static final void stopAllCues()
	{
		Sound.stop(true);
	}

	public static final void setVolume(int level)
	{
		Sound.setVolume(level);
	}

	public static final void initAudio()
	{
		Sound.checkSupport();
	}

	/** Ends the title phase: whatever played during it stops. */
	public static final void endSplash()
	{
		Sound.stop(true);
	}

	// ---- math

	public static final int sin(int a)
	{
		return SIN[a & 4095];
	}

	public static final int cos(int a)
	{
		return SIN[(a + 1024) & 4095];
	}

	/** x scaled by 4096 (clamped to +-4096) to an angle in 0..2048. */
	public static final int acos(int x)
	{
		if(x > 4096)
			x = 4096;
		else if(x < -4096)
			x = -4096;
		return getAngle(x, sqrt(16777216L - (long)x * x));
	}

	/** The angle a in 0..4095 with (cos a, sin a) along (x, y); (0, 0) gives 0. */
	public static final int getAngle(int x, int y)
	{
		if(x == 0 && y == 0)
			return 0;
		long ax = Math.abs((long)x), ay = Math.abs((long)y);
		int a = ay <= ax ? octant(ay, ax) : 1024 - octant(ax, ay);
		if(x < 0)
			a = 2048 - a;
		if(y < 0)
			a = -a;
		return a & 4095;
	}

	/** The angle in 0..512 whose tangent is minor / major (minor <= major), rounded. */
	private static int octant(long minor, long major)
	{
		int lo = 0, hi = 512;
		while(lo < hi)
		{
			int mid = (lo + hi + 1) >> 1;
			if(SIN[mid] * major <= cos(mid) * minor)
				lo = mid;
			else
				hi = mid - 1;
		}
		if(lo < 512 && SIN[lo + 1] * major - cos(lo + 1) * minor < cos(lo) * minor - SIN[lo] * major)
			lo++;
		return lo;
	}

	/** lo + (v - lo) mod (hi - lo): in [lo, hi). */
	public static final int wrapAngle(int v, int lo, int hi)
	{
		int p = hi - lo;
		if(p <= 0)
			return lo;
		int r = (v - lo) % p;
		return lo + (r < 0 ? r + p : r);
	}

	/** The multiple of hi - lo + 1 to add to v to bring it into [lo, hi] (hi inclusive); 0 inside. */
	public static final int rangeOffset(int v, int lo, int hi)
	{
		if(hi < lo)
			return 0;
		return wrapAngle(v, lo, hi + 1) - v;
	}

	/** Integer square root (floor), capped at Integer.MAX_VALUE; 0 for v <= 0. */
	public static final int sqrt(long v)
	{
		if(v <= 0)
			return 0;
		long r = 0, bit = 1L << 62;
		while(bit > v)
			bit >>= 2;
		while(bit != 0)
		{
			if(v >= r + bit)
			{
				v -= r + bit;
				r = (r >> 1) + bit;
			}
			else
				r >>= 1;
			bit >>= 2;
		}
		return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)r;
	}

	public static final int distance(Vector3D a, Vector3D b)
	{
		long dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
		return sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static final int sign(int v)
	{
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	// ---- random

	public static final void setSeed(long seed)
	{
		rng.setSeed(seed);
	}

	/** In [0, n). */
	public static final int randomBelow(int n)
	{
		return n > 0 ? rng.nextInt(n) : 0;
	}

	/** In [lo, hi], both inclusive. */
	public static final int randRange(int lo, int hi)
	{
		return hi > lo ? lo + rng.nextInt(hi - lo + 1) : lo;
	}

	/** In [0, n) from the caller's own generator. */
	public static final int randomInt(Random r, int n)
	{
		return n > 0 ? r.nextInt(n) : 0;
	}

	// ---- pools

	public static final synchronized Vec3 newVec()
	{
		if(vecCount == 0)
			return new Vec3();
		Vec3 v = vecPool[--vecCount];
		vecPool[vecCount] = null;
		v.set(0, 0, 0);
		return v;
	}

	public static final Vec3 copyVec(Vector3D src)
	{
		Vec3 v = newVec();
		v.copyFrom(src);
		return v;
	}

	public static final Vec3 obtainVec3(int x, int y, int z)
	{
		Vec3 v = newVec();
		v.set(x, y, z);
		return v;
	}

	public static final synchronized void freeVec(Vec3 v)
	{
		if(v != null && vecCount < vecPool.length)
			vecPool[vecCount++] = v;
	}

	public static final synchronized Point obtainPoint(Point src)
	{
		Point p = pointCount > 0 ? pointPool[--pointCount] : new Point();
		p.copy(src);
		return p;
	}

	public static final synchronized void releasePoint(Point p)
	{
		if(p != null && pointCount < pointPool.length)
			pointPool[pointCount++] = p;
	}
}
