/*
 * Draws the race HUD over the 3D scene: a centered panel image (asset 28) with black side bars, a
 * boost gauge, a three-digit speed, lap and place digit pairs, a race clock and two bottom-corner
 * icons. Every digit is drawn from asset 27 through Engine.drawImage with a digit index and 10.
 * render keeps panelMargin and displayedGauge between calls, so the gauge eases toward its target
 * over several calls. setIcons picks which corner icons later renders show. The constructor stores
 * itself in instance only while instance is still null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the racing HUD on top of the 3D scene: boost gauge, speed,
 * lap counter, elapsed time, corner icons and place counter.
 */
public final class Hud
{
    /**
     * Set by the first constructor call that finds it null; later Hud objects leave it unchanged.
     */
    public static Hud instance;
    
    /**
     * Raw gauge level; computeGauge multiplies it by 10, so level 10 maps to a full 100 percent
     * gauge.
     */
    int gaugeLevel;
    public Radar radar;
    private Graphics graphics;
    private int leftIcon;
    private int rightIcon;
    /**
     * Gap between the screen edge and the centered panel image; it stays 0 until render first sees
     * a screen wider than the panel, and is then kept.
     */
    private int panelMargin = 0;
    /**
     * Gauge percentage actually drawn, kept within 0..100 and moved toward computeGauge by render.
     */
    public int displayedGauge = 0;
    
    public Hud() {
        if (instance == null) {
            instance = this;
        }
        this.radar = new Radar();
        this.gaugeLevel = 0;
        // Starts at the target, so the first render shows no easing.
        this.displayedGauge = this.computeGauge();
    }
    
    public final void render(final Graphics graphics, final int speed, final int unusedA, final int unusedB, final long timeMillis, final int lap, final int lapCount, final int place, final int racers, final boolean flagA, final boolean flagB, final boolean flagC) {
        this.graphics = Engine.getGraphics();
        Image image = Assets.getImage(28);
        if (Engine.getWidth() > image.getWidth()) {
            // Half the spare width, computed once; for example, a 240-pixel screen and a 176-pixel
            // panel give 32.
            if (this.panelMargin == 0) {
                this.panelMargin = Engine.getWidth() - image.getWidth() >> 1;
            }
            // Each black bar covers the margin plus 2 pixels, filling the gap beside the panel at
            // the HUD top.
            final int barWidth = this.panelMargin + 2;
            graphics.setColor(0);
            graphics.fillRect(0, Engine.hudTop, barWidth, image.getHeight());
            graphics.fillRect(Engine.getWidth() - barWidth, Engine.hudTop, barWidth, image.getHeight());
        }
        Engine.drawImage(image, Engine.getWidth() >> 1, Engine.hudTop + (Assets.getImage(28).getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        int showGauge = 1;
        final int target = this.computeGauge();
        // Moves at most 3 percent per render toward the target; for example, 40 heading to 50
        // shows 43, 46, 49, then 50.
        if (this.displayedGauge > target) {
            this.displayedGauge = Math.max(this.displayedGauge - 3, target);
        }
        else if (this.displayedGauge < target) {
            this.displayedGauge = Math.min(this.displayedGauge + 3, target);
        }
        // The target itself can fall outside 0..100 when gaugeLevel is below 0 or above 10, so the
        // result is clamped.
        if (this.displayedGauge > 100) {
            this.displayedGauge = 100;
        }
        else if (this.displayedGauge < 0) {
            this.displayedGauge = 0;
        }
        if (this.displayedGauge != 0) {
            if (showGauge != 0) {
                final int gaugeWidth = Assets.getImage(26).getWidth();
                // The clip starts at the gauge's left edge (its center minus half its width) and
                // spans displayedGauge percent of its width, so the bar fills from the left; a
                // 60-pixel gauge at 50 percent shows 30 pixels.
                this.graphics.setClip(Engine.getWidth() - this.panelMargin - 45 - (gaugeWidth >> 1), 0, this.displayedGauge * gaugeWidth / 100, Engine.getHeight());
            }
            Engine.drawImage(Assets.getImage(26), Engine.getWidth() - this.panelMargin - 45, Engine.hudTop + 5, Graphics.HCENTER | Graphics.VCENTER, 0, 1);
            // Restores the full-screen clip so that later HUD drawing is not cut off.
            this.graphics.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
        }
        final int digitWidth = Assets.getImage(27).getWidth();
        final int digitY = Engine.hudTop + 14;
        final int digitX = Engine.getWidth() - this.panelMargin - 25;
        // Splits speed into hundreds, tens and ones; for example, 347 gives 3, then rest 47 gives
        // 4, then ones 7.
        Engine.drawImage(Assets.getImage(27), digitX, digitY, 0, speed / 100, 10);
        final int rest = speed - speed / 100 * 100;
        Engine.drawImage(Assets.getImage(27), digitX + digitWidth, digitY, 0, rest / 10, 10);
        final int ones = rest - rest / 10 * 10;
        Engine.drawImage(Assets.getImage(27), digitX + (digitWidth << 1), digitY, 0, ones, 10);
        int shownLap = lap;
        if (lapCount != 0) {
            // The lap and the lap count are single digits; a lap of 0 is shown as 1.
            if (lapCount > 9) {
                throw new IllegalArgumentException("More than 9 laps not supported.");
            }
            if (shownLap == 0) {
                shownLap = 1;
            }
            final Image lapImage = Assets.getImage(27);
            final int lapWidth = lapImage.getWidth();
            final int lapCenter = Engine.getWidth() >> 1;
            final int lapY = Engine.hudTop + 28;
            Engine.drawImage(lapImage, lapCenter - lapWidth, lapY, 0, shownLap, 10);
            Engine.drawImage(lapImage, lapCenter + (lapWidth >> 1), lapY, 0, lapCount, 10);
        }
        // The clock is cut to an int, and negative values are drawn as zero.
        final int timeInt = (int)timeMillis;
        final long timeClamped = (timeInt < 0) ? 0L : timeInt;
        final int totalSec = (int)(timeClamped / 1000L);
        // For example, 83456 ms gives totalSec 83, hundredths 456 / 10 = 45, minutes 1 and seconds
        // 23, drawn as 01 23 45.
        final int hundredths = (int)(timeClamped - totalSec * 1000) / 10;
        int minutes = totalSec / 60;
        final int seconds = totalSec - minutes * 60;
        // Capped so that minutes always fit two digits.
        if (minutes > 99) {
            minutes = 99;
        }
        final int timeDigitW = Assets.getImage(27).getWidth();
        final int timeCenter = Engine.getWidth() >> 1;
        final int timeY = Engine.hudTop + 14;
        // Each digit pair straddles its own offset from the screen center (-18, +4, +22), half a
        // digit width to either side.
        Engine.drawImage(Assets.getImage(27), timeCenter - 18 - (timeDigitW >> 1), timeY, 0, minutes / 10, 10);
        Engine.drawImage(Assets.getImage(27), timeCenter - 18 + (timeDigitW >> 1), timeY, 0, minutes - minutes / 10 * 10, 10);
        Engine.drawImage(Assets.getImage(27), timeCenter + 4 - (timeDigitW >> 1), timeY, 0, seconds / 10, 10);
        Engine.drawImage(Assets.getImage(27), timeCenter + 4 + (timeDigitW >> 1), timeY, 0, seconds - seconds / 10 * 10, 10);
        Engine.drawImage(Assets.getImage(27), timeCenter + 22 - (timeDigitW >> 1), timeY, 0, hundredths / 10, 10);
        Engine.drawImage(Assets.getImage(27), timeCenter + 22 + (timeDigitW >> 1), timeY, 0, hundredths - hundredths / 10 * 10, 10);
        // A non-positive id draws no icon. Unless Engine.isSwapped() is true, the left icon sits
        // in the bottom-right corner and the right icon in the bottom-left, each 1 pixel in from
        // the edges; when swapped, the two trade corners.
        if (this.leftIcon > 0) {
            final Image icon = Assets.getImage(this.leftIcon);
            Engine.drawImage(icon, Engine.isSwapped() ? 1 : (Engine.getWidth() - icon.getWidth() - 1), Engine.getHeight() - icon.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        }
        if (this.rightIcon > 0) {
            final Image icon = Assets.getImage(this.rightIcon);
            Engine.drawImage(icon, Engine.isSwapped()? (Engine.getWidth() - icon.getWidth() - 1) : 1, Engine.getHeight() - icon.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        }
        final int rowWidth = Assets.getImage(27).getWidth();
        final int rowCenter = Engine.getWidth() >> 1;
        final int rowY = Engine.hudTop + 28;
        // The place and the racer count are drawn directly as single digit indices.
        Engine.drawImage(Assets.getImage(27), rowCenter + 44 - rowWidth, rowY, 0, place, 10);
        Engine.drawImage(Assets.getImage(27), rowCenter + 44 + (rowWidth >> 1), rowY, 0, racers, 10);
    }
    
    /**
     * Maps gaugeLevel to a percentage; level 7 gives 7 * 100 / 10 = 70.
     */
    private int computeGauge() {
        return this.gaugeLevel * 100 / 10;
    }
    
    /**
     * Takes asset ids for the two corner icons; an id of 0 hides that icon in render.
     */
    public final void setIcons(final int left, final int right) {
        this.leftIcon = left;
        this.rightIcon = right;
    }
}
