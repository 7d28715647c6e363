package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An off-screen surface: a mutable image and its Graphics.
 */
public final class Buffer
{
	public final Image image;
	public final Graphics graphics;

	public Buffer(int width, int height)
	{
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
	}
}
