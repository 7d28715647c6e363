package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The "more games" screen: a plain stand-in for the vendor's promotion (there is no network
 * here). Any key hands the display back to the game canvas.
 */
public final class GameLoop extends Canvas implements Runnable
{
	/** The thread that animates the screen; the MIDlet starts it. */
	public Thread thread;
	private final MIDlet midlet;
	private final Canvas back;
	private final String title;
	private volatile boolean done;
	private int ticks;

	/** content is what to show (null: Engine.cache, or else the MIDlet's vendor). */
	public GameLoop(MIDlet m, Object content, Canvas back)
	{
		midlet = m;
		this.back = back;
		Object c = content != null ? content : Engine.cache;
		String vendor = m.getAppProperty("MIDlet-Vendor");
		title = c != null ? c.toString() : vendor != null ? "More games by " + vendor : "More games";
		setFullScreenMode(true);
	}

	/** Redraws every 100 ms until a key closes the screen. */
	public final void run()
	{
		while(!done)
		{
			ticks++;
			repaint();
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	protected final void paint(Graphics g)
	{
		int w = getWidth(), h = getHeight();
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		g.setColor(0x102040);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.drawString(title, w >> 1, h / 3, Graphics.TOP | Graphics.HCENTER);
		g.drawString("No connection available", w >> 1, h / 3 + f.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
		if((ticks & 8) == 0)
			g.drawString("Press any key", w >> 1, h - f.getHeight() - 8, Graphics.TOP | Graphics.HCENTER);
	}

	protected final void keyPressed(int keyCode)
	{
		if(!done)
		{
			done = true;
			Display.getDisplay(midlet).setCurrent(back);
		}
	}
}
