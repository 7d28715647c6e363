package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu text in the system font, on a 12 px line pitch. A real '\n' or the two characters "\n"
 * start a new line; the code "\t<digits> " moves the pen to digits space widths from the start.
 * Style 9 draws normal (white) text, style 10 dimmed text.
 */
public final class TextRenderer
{
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	public static void drawText(String s, Graphics g, int x, int y, int style)
	{
		g.setFont(FONT);
		g.setColor(style == 10 ? 0x808080 : 0xFFFFFF);
		layout(s, g, x, y);
	}

	public static int width(String s)
	{
		return layout(s, null, 0, 0);
	}

	public static int charWidth(char c)
	{
		return FONT.charWidth(c);
	}

	/** Returns s, or its longest head that fits maxWidth together with the ellipsis. */
	public static String truncate(String s, int maxWidth, String ellipsis)
	{
		if (width(s) <= maxWidth)
			return s;
		int room = maxWidth - FONT.stringWidth(ellipsis);
		int n = s.length();
		while (n > 0 && FONT.substringWidth(s, 0, n) > room)
			n--;
		return s.substring(0, n).concat(ellipsis);
	}

	/**
	 * Draws lines[firstLine...] from y, moved up by pixelOffset; with clip, only inside the box
	 * (x, y, width, height).
	 */
	public static void drawLines(String[] lines, int firstLine, int pixelOffset, Graphics g, int x, int y, int width, int height, int style, boolean clip)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (clip)
			g.clipRect(x, y, width, height);
		int top = y - pixelOffset;
		for (int i = firstLine; i < lines.length && (!clip || top < y + height); i++, top += 12)
			drawText(lines[i], g, x, top, style);
		g.setClip(cx, cy, cw, ch);
	}

	/** Draws s into the ARGB rows of argb in palette[0], or in the style's colour when palette is null. */
	public static void drawToBuffer(String s, int[] argb, int bufWidth, int x, int y, int style, int[] palette)
	{
		drawToBufferColored(s, argb, bufWidth, x, y, style, palette != null ? palette[0] : (style == 10 ? 0xFF808080 : 0xFFFFFFFF));
	}

	/** Draws s into the ARGB rows of argb in argbColor; other pixels are left as they are. */
	public static void drawToBufferColored(String s, int[] argb, int bufWidth, int x, int y, int style, int argbColor)
	{
		int h = argb.length / bufWidth;
		Image image = Image.createImage(bufWidth, h);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, bufWidth, h);
		drawText(s, g, x, y, style);
		int[] pixels = new int[bufWidth * h];
		image.getRGB(pixels, 0, bufWidth, 0, 0, bufWidth, h);
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xFFFFFF) != 0)
				argb[i] = argbColor;
	}

	/** Draws s at (x, y) when g is not null; returns the width of its widest line. */
	private static int layout(String s, Graphics g, int x, int y)
	{
		int n = s.length();
		int pen = 0;
		int widest = 0;
		int i = 0;
		while (true)
		{
			int j = i;
			char c = 0;
			for (; j < n; j++)
			{
				c = s.charAt(j);
				if (c == '\n')
					break;
				if (c == '\\' && j + 1 < n && ((c = s.charAt(j + 1)) == 'n' || c == 't'))
					break;
			}
			if (g != null && j > i)
				g.drawSubstring(s, i, j - i, x + pen, y, TOP_LEFT);
			pen += FONT.substringWidth(s, i, j - i);
			if (pen > widest)
				widest = pen;
			if (j >= n)
				return widest;
			if (c == 't')
			{
				int columns = 0;
				for (j += 2; j < n && (c = s.charAt(j)) >= '0' && c <= '9'; j++)
					columns = columns * 10 + c - '0';
				if (j < n && s.charAt(j) == ' ')
					j++;
				pen = columns * FONT.charWidth(' ');
				i = j;
			}
			else
			{
				pen = 0;
				y += 12;
				i = j + (c == '\n' ? 1 : 2);
			}
		}
	}
}
