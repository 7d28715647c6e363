/*
 * Draws a small blue marker near the HUD top, and can draw lines through its graphics field when
 * both ends lie inside a fixed box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Minimap overlay; draws the player marker below the HUD top.
 */
public final class Radar
{
    Graphics graphics;
    Point sensor;
    int[] samples;
    int centerX;
    int centerY;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    int range;
    int top;
    
    public Radar() {
        this.range = 0;
        this.top = 0;
        this.sensor = new Point();
        this.samples = new int[4];
        this.top = Engine.hudTop + 2;
        this.range = 1500;
    }
    
    public final void draw(final Graphics graphics, final int unused) {
        // Addition binds before the shift, so centerY is (top + 36) / 2; hudTop 0 gives top 2 and
        // centerY 19.
        this.centerY = this.top + 36 >> 1;
        // Saves the caller's clip rectangle into fields; draw itself never changes the clip.
        this.clipX = graphics.getClipX();
        this.clipY = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        this.clipHeight = graphics.getClipHeight();
        // The rows widen from 1 to 3 to 5 pixels going down, drawing an upward-pointing marker
        // centered on centerX.
        graphics.setColor(0, 0, 255);
        graphics.drawLine(this.centerX, this.centerY - 1, this.centerX, this.centerY - 1);
        graphics.drawLine(this.centerX - 1, this.centerY, this.centerX + 1, this.centerY);
        graphics.drawLine(this.centerX - 1, this.centerY + 1, this.centerX + 1, this.centerY + 1);
        graphics.drawLine(this.centerX - 2, this.centerY + 2, this.centerX + 2, this.centerY + 2);
        graphics.drawLine(this.centerX - 2, this.centerY + 3, this.centerX + 2, this.centerY + 3);
    }
    
    void drawClippedLine(final int x1, final int y1, final int x2, final int y2) {
        // A line reaches drawLine only when all four coordinates lie strictly between -200 and
        // 500; any other line is dropped whole, not cut.
        if (x1 > -200 && x1 < 500 && x2 > -200 && x2 < 500 && y1 > -200 && y1 < 500 && y2 > -200 && y2 < 500) {
            this.graphics.drawLine(x1, y1, x2, y2);
        }
    }
}
