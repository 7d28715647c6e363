package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Kart preview of the kart-select and info screens. The 3D stand-in draws no model, so it clears
 * its rectangle and shows the selected kart's name over a plain box in the kart's colour with a
 * sweeping marker.
 */
public final class ListView
{
	private static final int[] COLORS = {0xD02020, 0x2050D0, 0x20A040, 0xE0A000, 0x9040C0};

	private Kart[] karts;
	private int selected;
	private int left, top, width, height;
	private int sweep;

	public final void setItems(Kart[] karts)
	{
		this.karts = karts;
	}

	public final int getSelected()
	{
		return selected;
	}

	public final void selectItem(int index)
	{
		selected = index;
		sweep = 0;
	}

	public final void setRect(int x, int y, int w, int h)
	{
		left = x;
		top = y;
		width = w;
		height = h;
	}

	/** Clears the rectangle (the 3D view's area) and draws the preview between the rows yTop and yBottom. */
	public final void drawList(int dtMillis, Graphics g, int yTop, int yBottom)
	{
		g.setColor(0x101828);
		g.fillRect(left, top, width, height);
		if (karts == null || selected < 0 || selected >= karts.length)
			return;
		int y0 = Math.max(yTop, top);
		int span = Math.min(yBottom, top + height) - y0;
		String name = Engine.strings[Kart.idAt(selected)];
		TextRenderer.drawText(name, g, left + (width - TextRenderer.width(name)) / 2, y0 + span / 6, 9);
		int boxW = width / 2;
		int boxH = span / 3;
		int boxX = left + (width - boxW) / 2;
		int boxY = y0 + span / 4;
		g.setColor(COLORS[selected % COLORS.length]);
		g.fillRect(boxX, boxY, boxW, boxH);
		g.setColor(0xFFFFFF);
		g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
		sweep = (sweep + dtMillis) % 1500;
		g.drawLine(boxX + sweep * (boxW - 1) / 1500, boxY, boxX + sweep * (boxW - 1) / 1500, boxY + boxH - 1);
	}
}
