/*
 * Runs a menu screen built from cards: byte arrays reached through BaseScreen helpers, whose rows
 * are item ids. configure fills cards when the screen switches modes. onKey reacts to the chosen
 * item id, and render draws everything each frame. render paints strips from a five-frame panel
 * image, the kart list in some modes, the card's text, the soft keys and then the rows. Rows
 * slide: those of the saved card move out and those of the current card move in. The static
 * animation fields are shared by every instance; refreshState, called first by configure, sets
 * them and render advances them. setResults picks the next level item from slotTable for configure
 * to use later, and requests to the host go out as bits OR-ed into the inherited pending field.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu extends BaseScreen {
    /**
     * Maps card bytes 6 and 7 (values 0 to 2) to indexes into Engine.strings; render uses them for
     * the soft-key labels.
     */
    private static final int[] stringIds = {20, 144, 145};
    /**
     * 24 pairs of {mode, item id}, eight per mode 16, 17 and 18, in play order. setResults steps
     * from one entry to the next, so the last item of a group leads to the first of the next
     * group, e.g. {16, 39} is followed by {17, 41}.
     */
    private static final int[][] slotTable;
    /**
     * Lowest item id of each of the three level groups; with maxIndices this gives inclusive
     * ranges of eight ids, e.g. 32 to 39 for group 0.
     */
    private static final int[] minIndices;
    private static final int[] maxIndices;
    /**
     * Mode (16 to 18) last entered through configure. Declining the dialog returns to it, and
     * setResults uses it as the default next screen.
     */
    private int prevMode;
    /**
     * Card byte 8 of the level item last picked in onKey, read as unsigned, or -1 when that byte
     * is -1.
     */
    private int chosenLevel;
    /**
     * Badge of the level last picked in onKey; kept unchanged when Level.byId finds nothing.
     */
    private int levelBadge;
    /**
     * Screen and item chosen by setResults. configure for modes 16 to 18 uses nextItem once and
     * then clears both to 0, so 0 means none pending.
     */
    private int nextScreen;
    private int nextItem;
    /**
     * Item id of the level row last picked in onKey, used to return to it and to find its
     * successor in slotTable.
     */
    private int selectedRow;
    /**
     * Kart list position (0 to 4) that mode 26 should focus, or -1 for none, in which case
     * configure picks the first unlocked kart.
     */
    private int focusIndex;
    private ListView listView;
    /**
     * Kart list position that render keeps the list view on in mode 26.
     */
    private int cursorIndex;
    /**
     * Badge drawn at the top right as image 2 + cardBadge; any negative value draws none.
     */
    private int cardBadge;
    private boolean isBusy;
    /**
     * Kart position from setResults, shown by the list view in mode 1; -1 means none.
     */
    private int pendingSelection;
    /**
     * True from open() until the dialog result or onHide. toggleSound plays sound 3 once while it
     * is true, and sound 4 looping otherwise.
     */
    private boolean sceneActive;
    private boolean firstEntry;
    private Listener dialog;

    /**
     * While true, navigateItem ignores every call, so language changes no longer move the cursor
     * or re-enable the language rows.
     */
    public boolean locked;

    /**
     * List geometry, with rows 12 px apart and the last row needing only 9 px. listWidth leaves a
     * 5 px margin on each side, and listTop centres the block in its space.
     */
    private int listWidth;
    private int listPixelHeight;
    private int visibleRows;
    /**
     * Text scrolling state for drawTextList: scrollPos is the first line shown, scrollFrame the
     * pixel part of a step (0 or 6), scrollDir its sign, and maxScroll the largest scrollPos
     * allowed.
     */
    private int scrollPos;
    private int scrollFrame;
    private int scrollDir;
    private int maxScroll;
    private int listTop;
    /**
     * Set by startRace. When true, setResults leaves the next-level choice alone and points the
     * results footer at mode 14.
     */
    private boolean dirty;

    /**
     * Pixel offset added to the rows when the card's top slot changes; render eases it back to 0
     * over a few frames.
     */
    private int scrollOffset;
    /**
     * Top slot (card[3]) and mode seen in the previous render; -1 means nothing seen yet, so the
     * first frame does not ease.
     */
    private int lastPageIndex;
    private int lastMode;

    /**
     * Shared slide animation state. animFrame counts frames or is -1 when idle; animStart is the
     * frame the slide-in began, or 1000 while it waits. The two done flags are recomputed each
     * frame, and stepping/pendingTransition come from refreshState.
     */
    private static int animFrame;
    private static int animStart;
    private static boolean slideInDone;
    private static boolean slideOutDone;
    private static boolean pendingTransition;
    private static boolean stepping;

    /**
     * One 12 px row of ARGB pixels across the screen, used to draw a label into a buffer before
     * turning it into an image.
     */
    private int[] pixelBuffer;
    /**
     * Bits for drawCard's flag word; each value is a distinct power of two, so they combine with
     * OR.
     */
    private static int flagHeader;
    private static int flagPlain;
    private static int flagShadow;
    private static int flagShake;
    private static int flagBackdrop;
    private static int flagBitmap;

    /**
     * Height in pixels of the card text drawn in the last render; it pushes the row clip down to
     * at least textHeight + 10.
     */
    private int textHeight;
    /**
     * Seed multiplier for the per-row slide-out delays. refreshState adds 1 each time it runs, so
     * delays change between transitions.
     */
    private static int stepMillis;
    /**
     * Engine.revision seen by the last refreshState; an equal revision makes a non-forced call
     * return at once.
     */
    private static int lastRevision;
    private static String savedTitle;
    /**
     * In mode 26, when true, unlocked karts fill the first rows and locked placeholders follow.
     * When false, each kart keeps its place and locked ones show as placeholders.
     */
    private static boolean showAllFlag;

    /**
     * Makes showStartScreen act once per instance.
     */
    private boolean startShown;

    static {
        new Random(100L);
        slotTable = new int[][] {
            {16, 32}, {16, 33}, {16, 34}, {16, 35}, {16, 36}, {16, 37}, {16, 38}, {16, 39},
            {17, 41}, {17, 42}, {17, 43}, {17, 44}, {17, 45}, {17, 46}, {17, 47}, {17, 48},
            {18, 50}, {18, 51}, {18, 52}, {18, 53}, {18, 54}, {18, 55}, {18, 56}, {18, 57}
        };
        minIndices = new int[] {32, 41, 50};
        maxIndices = new int[] {39, 48, 57};
        animFrame = 0;
        animStart = 0;
        slideInDone = true;
        slideOutDone = true;
        pendingTransition = false;
        stepping = false;
        flagHeader = 1;
        flagPlain = 2;
        flagShadow = 4;
        flagShake = 8;
        flagBackdrop = 16;
        flagBitmap = 32;
        // stepMillis starts at 1000 and only grows from here.
        stepMillis = 1000;
        lastRevision = 0;
        savedTitle = new String();
        showAllFlag = true;
    }

    public GameMenu() {
        super();
        this.dialog = null;
        this.locked = false;
        this.dirty = false;
        this.scrollOffset = 0;
        this.lastPageIndex = -1;
        this.lastMode = -1;
        // Sized for one 12 px row over the full screen width, matching the rows drawCard draws
        // into it.
        this.pixelBuffer = new int[Engine.getWidth() * 12];
        this.startShown = false;
        listView = new ListView();
        cardBadge = -1;
        isBusy = false;
        pendingSelection = -1;
        focusIndex = -1;
        sceneActive = false;
        textHeight = 0;
        firstEntry = true;
        Engine.setSoftKeys(4);
    }

    /**
     * Top of the row area. In mode 26 it sits 5/7 down the screen, below the kart list. Otherwise
     * it is the panel height plus 18 px when the card has text, or plus 6 px when it has none:
     * e.g. panelHeight 30 with text gives 48.
     */
    private int listTopOffset() {
        if (mode() == 26) {
            return 5 * Engine.getHeight() / 7;
        }
        return 6 * (hasText() ? 3 : 1) + panelHeight();
    }

    /**
     * Two sevenths of the screen height, e.g. 91 for a height of 320.
     */
    private static int headerHeight() {
        return 2 * Engine.getHeight() / 7;
    }

    /**
     * Start of the bottom seventh: height 320 gives a slice of 45 and a footer top of 275.
     */
    private static int footerTop() {
        int slice = Engine.getHeight() / 7;
        return Engine.getHeight() - slice;
    }

    /**
     * Hands the kart array to the list view used in mode 26 and mode 1.
     */
    public final void setItems(Kart[] cars) {
        listView.setItems(cars);
    }

    /**
     * Marks the scene active before switching to mode 20 and stopping all cues, then puts the
     * cursor on item 64.
     */
    public final void open() {
        sceneActive = true;
        enter(20);
        Engine.stopAllCues();
        goTo(64);
    }

    /**
     * Confirmed: mode 14 with the cursor on item 29, playing sound 4 in a loop if setting 2
     * (sound) is nonzero and firstEntry is set. Declined: back to the level mode and row, with
     * onSlotChanged run so the badge matches that row again.
     */
    public final void onDialogResult(boolean confirmed) {
        sceneActive = false;
        if (confirmed) {
            if (Engine.getSetting(2) != 0 && firstEntry) {
                Engine.playSound(4, true);
            }
            enter(14);
            goTo(29);
        } else {
            enter(prevMode);
            goTo(selectedRow);
            onSlotChanged(0, selectedRow);
        }
        firstEntry = true;
    }

    /**
     * Item 2 is a row type that isShown skips, so row 18 is hidden. Byte 8 set to 0 leaves the
     * right soft key without an icon when render draws icons.
     */
    public final void askLanguage() {
        enter(13);
        enterRow(18, 2);
        currentCard()[8] = 0;
    }

    /**
     * Puts the cursor on the answer matching the current setting: item 80 (sets sound off in
     * onKey) when setting 2 is 0, else item 81.
     */
    public final void askSound() {
        enter(23);
        if (Engine.getSetting(2) == 0) {
            goTo(80);
        } else {
            goTo(81);
        }
    }

    /**
     * Shows whole seconds left, rounded up by adding 1 and capped at 10: 2500 ms gives 3, and
     * 15000 ms gives 10. When the time is over, it raises pending bit 0x200, the same bit onKey
     * sets when items 80 or 81 are picked.
     */
    public final void showCountdown(long millis) {
        if (millis > 0L) {
            int seconds = (int) Math.min(10L, millis / 1000L + 1L);
            Engine.strings[3] = Engine.formatText(138, new StringBuffer().append("").append(seconds).toString());
            BaseScreen.setTextId(cardFor(23), 3);
        } else {
            pending |= 0x200;
        }
    }

    /**
     * Row 18 gets item 20, and byte 8 of mode 13's card becomes 3, which render turns into right
     * soft-key icon 7.
     */
    public final void enableLanguageBack() {
        enterRow(18, 20);
        cardFor(13)[8] = 3;
    }

    /**
     * cardBadge is saved and restored around the mode switch and cursor move, so the badge set by
     * setResults is still drawn on the results screen.
     */
    public final void showResults() {
        int savedBadge = this.cardBadge;
        enter(22);
        goTo(73);
        this.cardBadge = savedBadge;
    }

    /**
     * Fits rows of 12 px, the last needing 9 px, between the header and footer. For a height of
     * 320 the span is 275 - 91 = 184, giving (184 + 3) / 12 = 15 rows, a height of 177 px and
     * listTop 91 + (7 >> 1) = 94.
     */
    public final void layoutList() {
        listWidth = Engine.getWidth() - 10;
        visibleRows = (footerTop() - headerHeight() + 3) / 12;
        listPixelHeight = visibleRows * 12 - 3;
        listTop = headerHeight() + (footerTop() - headerHeight() - listPixelHeight >> 1);
    }

    /**
     * Draws wrapped text in the list area starting at scrollPos. When there are fewer lines than
     * rows, maxScroll is negative and the block is centred: 3 lines in 177 px are 33 px high, so
     * they start 72 px lower.
     */
    private final void drawTextList(String[] lines, Graphics graphics) {
        int top = this.listTop;
        maxScroll = lines.length - visibleRows;
        if (maxScroll < 0) {
            int contentHeight = lines.length * 12 - 3;
            top += listPixelHeight - contentHeight >> 1;
        }
        graphics.setClip(5, this.listTop, listWidth, listPixelHeight);
        // The clip keeps partly scrolled lines inside the list area; the full clip is restored at
        // once so later drawing is not cut.
        TextRenderer.drawLines(lines, scrollPos, scrollFrame, graphics, 5, top, listWidth, footerTop() - listTopOffset(), 9, true);
        graphics.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
        if (scrollPos > 0) {
            drawArrow(graphics, 0);
        }
        if (scrollPos < maxScroll) {
            drawArrow(graphics, 1);
        }
    }

    /**
     * Image 0 is centred just above the list top, and image 1 just below the footer top; anchor 20
     * is TOP | LEFT.
     */
    private final void drawArrow(Graphics graphics, int direction) {
        Image arrow = Assets.getImage(direction);
        graphics.drawImage(arrow, Engine.getWidth() - arrow.getWidth() >> 1, direction == 0 ? listTopOffset() - arrow.getHeight() - 1 : footerTop() + 1, 20);
    }

    /**
     * Scrolls in two 6 px half-steps. A key 4 press sets frame 6, and the next call reaches 12,
     * resets the frame and increments scrollPos. A key 3 press decrements scrollPos at once and
     * sets frame 6, which the next call brings back to 0. The advance runs before key checks, so a
     * new step starts only once the last one is finished.
     */
    public final void updateScroll(KeyInput input) {
        super.updateScroll(input);
        if (scrollFrame != 0) {
            if (this.scrollDir > 0) {
                this.scrollFrame += 6;
                if (this.scrollFrame >= 12) {
                    this.scrollFrame = 0;
                    this.scrollPos++;
                }
            } else {
                this.scrollFrame -= 6;
                if (this.scrollFrame <= 0) {
                    this.scrollFrame = 0;
                }
            }
        }
        if (KeyInput.isPressed(3) && this.scrollFrame == 0 && this.scrollPos > 0) {
            this.scrollPos--;
            this.scrollDir = -1;
            this.scrollFrame = 6;
        }
        if (KeyInput.isPressed(4) && this.scrollFrame == 0 && this.scrollPos < this.maxScroll) {
            this.scrollDir = 1;
            this.scrollFrame = 6;
        }
    }

    /**
     * Rows of type 2 or 152, and rows with byte 7 nonzero, take no space and are not drawn; both
     * row loops in render rely on this.
     */
    private static boolean isShown(byte[] card) {
        if (BaseScreen.typeOf(card) == 2) return false;
        if (BaseScreen.typeOf(card) == 152) return false;
        return card[7] == 0;
    }

    /**
     * Plays cue 4 when sound is on and raises pending bit 2. The flag stored here is read by
     * setResults and kept by the key 9 path, which passes the current value back in.
     */
    private void startRace(boolean isDirty) {
        if (Engine.getSetting(2) > 0) {
            Engine.playCue(4);
        }
        pending |= 2;
        this.dirty = isDirty;
    }

    /**
     * Y of the lowest row. Rows are drawn upward from here, since callers pass drawCard a row
     * height of -12.
     */
    private int bottomY() {
        return listTop + listPixelHeight - 9;
    }

    /**
     * Clears the transition flags and the slide-in start; animFrame and the done flags are left as
     * they are.
     */
    public static void resetAnimation() {
        stepping = false;
        pendingTransition = false;
        animStart = 0;
    }

    private static boolean isAnimating() {
        // animFrame is -1 when idle and otherwise counts rendered frames of the current
        // animation.
        return animFrame != -1;
    }

    /**
     * Draws one row at y = top and returns top + rowHeight; callers pass -12, so each call moves
     * up one row. The flag word chooses the anchor (9 for header rows, 10 otherwise), a random 1
     * px shake, a highlight bar and how the label is drawn. indent carries the slide offset from
     * render.
     */
    private int drawCard(Graphics graphics, byte[] card, int top, int rowHeight, int indent, boolean hover, boolean focused) {
        int anchor = 0;
        int offsetX = 0;
        int offsetY = 0;
        boolean selected = isSelected(card);
        boolean animating = isAnimating();
        boolean header = BaseScreen.isHeader(card);
        boolean done = BaseScreen.isDone(card);
        boolean focusedCopy = focused;
        boolean doneCopy = done;
        boolean headerCopy = header;
        boolean animCopy = animating;
        boolean selectedCopy = selected;
        boolean hoverCopy = hover;

        int flags = 0;
        int cardFlags;
        if (headerCopy) {
            cardFlags = flags | flagHeader;
        } else {
            cardFlags = flags | flagPlain;
        }
        if (selectedCopy && !animCopy) {
            cardFlags |= flagBackdrop;
        }
        if (!hoverCopy && !animCopy && !doneCopy && headerCopy && !focusedCopy) {
            cardFlags |= flagShake;
        }
        int flagsCopy = cardFlags;

        // Random values below 1 shift the label by +1 px and values above 9 by -1 px; otherwise it
        // stays still, so most frames show no jitter.
        if ((cardFlags & flagShake) != 0) {
            int randA = Engine.randRange(0, 10);
            int randB = Engine.randRange(0, 10);
            offsetX = randA < 1 ? 1 : (randA > 9 ? -1 : 0);
            offsetY = randB < 1 ? 1 : (randB > 9 ? -1 : 0);
        }

        // With rowHeight -12 the bar is 12 px high and the inset is 12 >> 3 = 1. The inner colour
        // fills 10 px, leaving a 1 px edge of the outer colour above and below.
        if ((flagsCopy & flagBackdrop) != 0) {
            int barHeight = -rowHeight;
            int barTop = top;
            byte[] cardCopy = card;
            Graphics graphics1 = graphics;
            if (isSelected(cardCopy) && !isAnimating() && BaseScreen.typeOf(cardCopy) != 2 && BaseScreen.typeOf(cardCopy) != 1 && BaseScreen.getLabel(cardCopy).length() != 0) {
                int inset = barHeight >> 3;
                graphics1.setColor(-13623796);
                graphics1.fillRect(0, barTop, Engine.getWidth(), barHeight);
                graphics1.setColor(-13163761);
                graphics1.fillRect(0, barTop + inset, Engine.getWidth(), barHeight - (inset << 1));
            }
        }

        if ((flagsCopy & flagHeader) != 0) {
            anchor = 9;
        }
        if ((flagsCopy & flagPlain) != 0) {
            anchor = 10;
        }

        // Hidden cards draw only if they are headers, as a glyph cell chosen by card byte 8 and
        // coloured by selection. No row step is added here; the y that Engine.drawCell returns is
        // used instead.
        if (isHidden(card)) {
            if (BaseScreen.isHeader(card)) {
                byte kind;
                Engine.setGlyph(kind = card[8], isSelected(card) ? -20705 : -1);
                top = Engine.drawCell(kind, 5, listWidth, top, rowHeight, anchor);
            }
        } else {
            byte[] cardCopy = card;
            int scroll = 0;
            int scrollStep;
            // Unselected rows reset their marquee offset in byte 0, so a label starts from its
            // left edge each time it is selected again.
            if (!isSelected(cardCopy)) {
                cardCopy[0] = 0;
                scrollStep = 0;
            } else {
                // labels wider than the list bounce back and forth
                int textWidth;
                if ((textWidth = TextRenderer.width(BaseScreen.getLabel(cardCopy))) - this.listWidth > 4) {
                    int overflow = textWidth - this.listWidth;
                    int cursorByte;
                    // Byte 0 holds the offset (read unsigned) and byte 1 the direction. Each frame
                    // the offset moves by the sign of byte 1 and the direction flips at 0 and at
                    // the overflow: with an overflow of 30 the offset runs 0 to 30 and back.
                    if ((scroll = (cursorByte = cardCopy[0] & 0xff) + Engine.sign(cardCopy[1])) > overflow) {
                        scroll = overflow;
                        cardCopy[1] = (byte)(-cardCopy[1]);
                    } else if (scroll < 0) {
                        scroll = 0;
                        cardCopy[1] = (byte)(-cardCopy[1]);
                    }
                    cardCopy[0] = (byte) scroll;
                }
                scrollStep = scroll;
            }
            int shift = scrollStep;

            if ((flagsCopy & flagBitmap) != 0) {
                clearBuffer(pixelBuffer);
                String label = BaseScreen.getLabel(card);
                int[] buffer = pixelBuffer;
                int width = Engine.getWidth();
                // The label is drawn into the cleared buffer, which is then made into an image
                // with alpha, 12 px high for callers passing -12, and drawn at the row's y.
                TextRenderer.drawToBuffer(label, buffer, width, 5 - shift + offsetX + indent, top + offsetY, anchor, null);
                graphics.drawImage(Image.createRGBImage(pixelBuffer, Engine.getWidth(), -rowHeight, true), 0, top, 20);
            } else if ((flagsCopy & flagShadow) != 0) {
                clearBuffer(pixelBuffer);
                TextRenderer.drawToBufferColored(BaseScreen.getLabel(card), pixelBuffer, Engine.getWidth(), 5 - shift + offsetX + indent, top + offsetY, anchor, -2245888);
                graphics.drawImage(Image.createRGBImage(pixelBuffer, Engine.getWidth(), -rowHeight, true), 0, top, 20);
            } else {
                TextRenderer.drawText(BaseScreen.getLabel(card), graphics, 5 - shift + offsetX + indent, top + offsetY, anchor);
            }
            top += rowHeight;
        }
        return top;
    }

    private static void clearBuffer(int[] buffer) {
        int length = buffer.length;
        for (int i = 0; i < length; ++i) {
            buffer[i] = 0;
        }
    }

    /**
     * Draws the strip from startY to endY in steps of one frame height and across in steps of the
     * image width. The last copy may reach past endY: a 25 px band with 10 px frames draws at 0,
     * 10 and 20.
     */
    private static void tileImage(Image image, int frame, int y, int startX, int startY, int endX, int endY) {
        // Each step draws the given frame of the five-frame strip across the full width.
        int stepY = image.getHeight() / 5;
        for (int row = startY; row < endY; row += stepY) {
            for (int col = 0; col < endX; col += image.getWidth()) {
                Engine.drawImage(image, col, row, 0, frame, 5);
            }
        }
    }

    /**
     * One frame height of image 21, plus two more when the card has no text: with 16 px frames
     * that gives 16 with text and 48 without.
     */
    private int panelHeight() {
        Image panel;
        int unit;
        int result = unit = (panel = Assets.getImage(21)).getHeight() / 5;
        currentCard();
        int total;
        return total = result + ((!hasText() ? 1 : 0) != 0 ? unit * 2 : 0);
    }

    /**
     * Draws a whole frame in layers: the background strips, the kart list, the top strips, the
     * badge, the card text, the soft keys, then the rows inside a clip. The rows of the saved card
     * slide out to the right while those of the current card slide in from the left. It also
     * advances the shared animation counters, eases scrollOffset, and may change card[3] so the
     * cursor row stays visible.
     */
    public final void render(Graphics graphics) {
        Graphics canvas = graphics;
        Image panelImage;
        int unit = (panelImage = Assets.getImage(21)).getHeight() / 5;
        int panelTop = panelHeight();
        if (mode() != 26) {
            // Fills from below the panel to one frame height above the bottom with frame 3; mode
            // 26 skips it because the kart list fills that area.
            tileImage(panelImage, 3, 5, 0, panelTop, Engine.getWidth(), Engine.getHeight() - unit);
        }

        Graphics canvas2 = canvas;
        if (mode() == 26) {
            int slot;
            // In mode 26, the list follows the car shown by the card under the cursor, as long as
            // that car is one of the five list items.
            if ((slot = indexOfItem(BaseScreen.typeOf(cursorCard()))) != -1 && slot != this.listView.getSelected()) {
                this.cursorIndex = slot;
                this.listView.selectItem(slot);
            }
            if (this.cursorIndex != this.listView.getSelected()) {
                this.listView.selectItem(this.cursorIndex);
            }
            this.listView.drawList(75, canvas2, panelHeight(), Engine.getHeight() - panelHeight());
        }

        // In mode 1 the list view also shows the kart chosen in setResults, until pendingSelection
        // returns to -1.
        if (mode() == 1 && this.pendingSelection != -1) {
            if (this.pendingSelection != this.listView.getSelected()) {
                this.listView.selectItem(this.pendingSelection);
            }
            this.listView.drawList(75, canvas2, panelHeight(), Engine.getHeight() - panelHeight());
        }

        int unitCopy = unit;
        int panelTopCopy = panelTop;
        Image panelCopy = panelImage;
        // The top band always uses frame 0. panelTop exceeds one unit only for cards without text
        // (three units), which adds frames 1 and 2 below and centres image 22 in the second band.
        tileImage(panelCopy, 0, 5, 0, 0, Engine.getWidth(), unitCopy);
        int unit2 = unitCopy + 0;
        if (panelTopCopy > unitCopy) {
            tileImage(panelCopy, 1, 5, 0, unit2, Engine.getWidth(), unit2 + unitCopy);
            int unit3 = unit2 + unitCopy;
            tileImage(panelCopy, 2, 5, 0, unit3, Engine.getWidth(), unit3 + unitCopy);
            Image arrowImage;
            Engine.drawImage(arrowImage = Assets.getImage(22), Engine.getWidth() / 2 - arrowImage.getWidth() / 2, unitCopy + unitCopy / 2 - arrowImage.getHeight() / 2, 0);
        }

        if (mode() != 26) {
            int bottomY = Engine.getHeight();
            // The bottom band of the screen uses frame 4, except in mode 26.
            tileImage(panelImage, 4, 5, 0, bottomY - unit, Engine.getWidth(), bottomY);
        }

        Graphics canvas4 = graphics;
        // The badge is drawn 5 px from the right edge at y = -8, so its top may be cut off by the
        // screen.
        if (cardBadge >= 0) {
            Image badge = Assets.getImage(2 + this.cardBadge);
            canvas4.drawImage(badge, Engine.getWidth() - badge.getWidth() - 5, -8, 20);
        }

        Graphics canvas5 = graphics;
        byte[] card = currentCard();
        if (hasText()) {
            int maxWidth = this.listWidth;
            int textY = panelHeight();
            int textWidth = TextRenderer.width(BaseScreen.getText(card));
            String text = BaseScreen.getText(card);
            int textWidthCopy = textWidth;
            String textCopy = text;
            // Text wider than the list, or holding a newline character or the two-character
            // sequence backslash-n, is wrapped by Engine.wrapText from its text id. textHeight
            // becomes 12 px per line, while the drawing is capped at 60 px.
            boolean needsNewLine = (textWidthCopy <= maxWidth && textCopy.indexOf(10) == -1 && textCopy.indexOf("\\n") == -1) ? false : true;
            if (needsNewLine) {
                int textId = BaseScreen.getTextId(card);
                int maxWidthCopy = maxWidth;
                int widthCopy = textWidth;
                int wrapWidth = this.listWidth;
                if (widthCopy < this.listWidth) {
                    wrapWidth = maxWidthCopy;
                }
                String[] lines = Engine.wrapText(textId, wrapWidth);
                this.textHeight = lines.length * 12;
                TextRenderer.drawLines(lines, 0, 0, canvas5, 5, textY, this.listWidth, 60, 9, true);
            } else {
                this.textHeight = 12;
                TextRenderer.drawText(BaseScreen.getText(card), canvas5, 5, textY, 9);
            }
        } else {
            this.textHeight = 0;
        }

        Graphics canvas6 = graphics;
        byte[] card1 = currentCard();
        int modeNow = mode();
        // With bytes 6 and 7 both -1 the soft keys are icons. The left-key icon is 5 except in
        // modes 0, 9, 10, 11, 12 and 24; byte 8 gives no right-key icon (0), icon 6 (1) or icon 7
        // (anything else). Engine.isSwapped() decides which of the two lands on the left.
        if (card1[6] == -1 && card1[7] == -1) {
            int leftMode = -1;
            int rightMode = -1;
            if (!(modeNow == 0 || modeNow == 10 || modeNow == 12 || modeNow == 11 || modeNow == 9 || modeNow == 24)) {
                leftMode = 5;
            }
            switch (card1[8]) {
                case 0:
                    rightMode = -1;
                    break;
                case 1:
                    rightMode = 6;
                    break;
                default:
                    rightMode = 7;
                    break;
            }
            int leftIcon = Engine.isSwapped() ? leftMode : rightMode;
            int rightIcon = Engine.isSwapped() ? rightMode : leftMode;
            if (leftIcon >= 0) {
                Image icon;
                int height = (icon = Assets.getImage(leftIcon)).getHeight();
                canvas6.drawImage(icon, 5, Engine.getHeight() - height - 5, 20);
            }
            if (rightIcon >= 0) {
                Image icon;
                int width = (icon = Assets.getImage(rightIcon)).getWidth();
                int height = icon.getHeight();
                canvas6.drawImage(icon, Engine.getWidth() - width - 5, Engine.getHeight() - height - 5, 20);
            }
        } else {
            Graphics canvas7 = canvas6;
            String leftText = null;
            String rightText = null;
            byte[] card2;
            // Labels come from stringIds. When Engine.isSwapped() is false the byte 7 label is
            // drawn on the left and the byte 6 label on the right, the same sides the icon branch
            // gives.
            if ((card2 = currentCard())[6] != -1) {
                leftText = Engine.strings[stringIds[card2[6]]];
            }
            if (card2[7] != -1) {
                rightText = Engine.strings[stringIds[card2[7]]];
            }
            if (!Engine.isSwapped()) {
                String swap = rightText;
                rightText = leftText;
                leftText = swap;
            }
            int textRow = Engine.getHeight() - 5 - 9;
            if (leftText != null) {
                TextRenderer.drawText(leftText, canvas7, 5, textRow, 9);
            }
            if (rightText != null) {
                int rightWidth = TextRenderer.width(rightText);
                TextRenderer.drawText(rightText, canvas7, Engine.getWidth() - 5 - rightWidth, textRow, 9);
            }
        }

        if (isAnimating()) {
            // The animation ends only when both halves have finished: the incoming rows are in
            // place (slideInDone) and every outgoing row has moved at least the screen width minus 5
            // (slideOutDone). Setting animFrame to -1 stops isAnimating(), and animStart 1000 marks
            // that no incoming slide is pending.
            if ((slideInDone && slideOutDone ? 1 : 0) != 0) {
                animFrame = -1;
                animStart = 1000;
            } else {
                animFrame++;
            }
        }

        // Rows are clipped between the lower of the text bottom plus 10 and the list offset, and
        // one pixel above the footer.
        int clipTop = Math.max(textHeight + 10, listTopOffset());
        int clipWidth = Engine.getWidth();
        graphics.setClip(0, clipTop, clipWidth, footerTop() - 1 - clipTop);

        Graphics canvas8 = graphics;
        // the previous card's rows slide out while the new one slides in
        if (isAnimating() && stepping && pendingTransition && savedCard() != null) {
            byte[] savedCard = savedCard();
            byte savedHead = savedCard[4];
            int bottom = bottomY();
            int lastIndex = cardIndex(savedCard);
            // slideOutDone starts true each frame, and any row not yet moved screen width minus 5
            // clears it. carry drops to 0 while any row is still waiting for its delay.
            slideOutDone = true;
            int carry = 1;
            for (int slot = savedCard[3]; slot >= lastIndex && bottom >= this.listTop; slot--) {
                byte[] entry;
                if (!(BaseScreen.typeOf(entry = cardAt(savedCard[slot])) == 2 || entry[7] != 0 || BaseScreen.typeOf(entry) == 152)) {
                    if (savedHead == 2) {
                        int entryType;
                        drawTextList(Engine.wrapText(entryType = BaseScreen.typeOf(entry), this.listWidth), canvas8);
                    } else {
                        int delay = 0;
                        if (savedCard[slot] != BaseScreen.NO_ITEM) {
                            // The delay is drawn right after seeding with slot * stepMillis.
                            // stepMillis grows on every refreshState, so the value passed differs
                            // between transitions. Rows holding NO_ITEM get no delay.
                            Engine.setSeed(slot * stepMillis);
                            delay = Engine.randomBelow(10);
                        }
                        int offsetX;
                        // Each outgoing row moves 25 px per frame after its delay: with a delay of
                        // 3, frame 5 puts it 50 px to the right.
                        if ((offsetX = (animFrame - delay) * 25) < 0) {
                            offsetX = 0;
                            carry = 0;
                        }
                        if (offsetX < Engine.getWidth() - 5) {
                            slideOutDone = false;
                        }
                        bottom = drawCard(canvas8, entry, bottom, -12, offsetX,
                            mode() != 26 && mode() != 16 && mode() != 17 && mode() != 18,
                            BaseScreen.typeOf(entry) == 20);
                    }
                }
            }
            // While animStart is 1000 the slide-in formula puts incoming rows far to the left: at
            // frame 3 the slide is -25 * (8 - (3 - 1000)) = -25125 px. Once every outgoing row has
            // left its delay, animStart takes the current frame and the 8-frame slide-in begins.
            if (carry != 0 && animStart == 1000) {
                animStart = animFrame;
            }
        }

        Graphics canvas9 = graphics;
        byte[] card3 = currentCard();
        int bottom2 = bottomY();
        int top2 = this.listTop;
        // card[3] is kept at or above cursorSlot(). Otherwise the loop walks back from card[3],
        // spending 12 px per selectable row until the list height is used. If it stops above
        // cursorSlot(), card[3] is lowered by the difference.
        if (cursorSlot() > card3[3]) {
            card3[3] = (byte) cursorSlot();
        } else if (card3[4] != 2) {
            int lastSlot = 0;
            // The walk stops at index 12. Example: 3 visible rows, card[3] = 25 and cursor on 20.
            // The walk covers 25, 24 and 23, so lastSlot is 23 and card[3] drops by 3 to 22, which
            // shows rows 22 to 20 next frame.
            for (int slot = card3[3]; slot >= 12 && bottom2 >= top2; slot--) {
                byte[] entry = cardAt(card3[slot]);
                lastSlot = slot;
                if (isShown(entry)) {
                    bottom2 -= 12;
                }
            }
            if (lastSlot > cursorSlot()) {
                card3[3] -= lastSlot - cursorSlot();
            }
        }

        byte[] card4;
        // A change of top slot starts an offset of 12 px per slot moved, so the rows begin where
        // they were and ease into place. A mode change at the same time cancels it, because the
        // check below runs after this one.
        if ((card4 = currentCard())[3] != this.lastPageIndex) {
            if (this.lastPageIndex != -1) {
                this.scrollOffset = (card4[3] - this.lastPageIndex) * 12;
            }
            this.lastPageIndex = card4[3];
        }
        if (mode() != this.lastMode) {
            this.scrollOffset = 0;
            this.lastMode = mode();
        }
        if (this.scrollOffset != 0) {
            int step = Engine.sign(this.scrollOffset);
            // Each frame removes half the offset, but at least 3 px, and stops at 0 if the sign
            // flips: 12 becomes 6, then 3, then 0. -12 becomes -6, then -3, then 0.
            this.scrollOffset -= step * Math.max(Math.abs(this.scrollOffset >> 1), 3);
            if (Engine.sign(this.scrollOffset) != step) {
                this.scrollOffset = 0;
            }
        }

        byte head = (card4 = currentCard())[4];
        int bottom3 = bottomY() + this.scrollOffset;
        int lastSlot2 = cardIndex(card4);
        int sawLast = 0;
        int top3 = this.listTop;
        // While easing, one extra row above the list top is drawn so a row entering from the top
        // is not missing; the clip trims it.
        int limit = top3 + (this.scrollOffset != 0 ? -12 : 0);
        slideInDone = true;
        for (int slot = card4[3]; slot >= lastSlot2 && bottom3 >= limit; slot--) {
            // sawLast records that the loop reached the card's first row; if it did not, rows
            // above are out of view and the up arrow is drawn.
            if (slot == lastSlot2) {
                sawLast = 1;
            }
            byte[] entry2;
            if (isShown(entry2 = cardAt(card4[slot]))) {
                if (head == 2) {
                    int entryType2;
                    drawTextList(Engine.wrapText(entryType2 = BaseScreen.typeOf(entry2), this.listWidth), canvas9);
                } else {
                    int slide;
                    // Incoming rows start at -25 * (8 - frames since animStart) px and reach 0
                    // after 8 frames. For example, 2 frames in they sit at -150 px. While any row
                    // is still left of 0, slideInDone stays false, so the animation is not ended.
                    if ((slide = -(isAnimating() ? 1 : 0) * 25 * (8 - (animFrame - animStart))) < 0) {
                        slideInDone = false;
                    } else {
                        slide = 0;
                    }
                    bottom3 = drawCard(canvas9, entry2, bottom3, -12, slide,
                        !(mode() == 16 || mode() == 17 || mode() == 18),
                        BaseScreen.typeOf(entry2) == 20);
                }
            }
        }

        int sawLastCopy = sawLast;
        Graphics canvas10 = graphics;
        byte[] card6 = currentCard();
        canvas10.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
        // Down arrow whenever the top slot is not the card's last index, i.e. later rows exist
        // beyond the visible window.
        if (card6[3] < card6.length - 1) {
            drawArrow(canvas10, 1);
        }
        if (sawLastCopy == 0) {
            drawArrow(canvas10, 0);
        }
    }

    /**
     * Text id 2 means the card has no text; panelHeight and listTopOffset grow or shrink with
     * this.
     */
    private boolean hasText() {
        return BaseScreen.getTextId(currentCard()) != 2;
    }

    /**
     * Switches the language, raises pending bit 0x100 and stores the settings.
     */
    private void applyLanguage(int lang) {
        Engine.setLanguage(lang);
        pending |= 0x100;
        Engine.commit();
    }

    private static boolean inRange(int index, int value) {
        return value >= minIndices[index] && value <= maxIndices[index];
    }

    /**
     * After the base handling, the badge follows the new item: an item in one of the three level
     * groups, such as 43 in group 1, shows its level's badge, and any other item clears it to -1.
     */
    protected final void onSlotChanged(int oldItem, int newItem) {
        super.onSlotChanged(oldItem, newItem);
        cardBadge = -1;
        for (int i = 0; i < 3; ++i) {
            if (inRange(i, newItem)) {
                byte[] card;
                byte kind;
                cardBadge = Level.byId(kind = (card = cardAt(newItem))[8]).getBadge();
            }
        }
    }

    /**
     * Ends the active scene and raises pending bit 0x20, the same bit configure raises when
     * leaving mode 20.
     */
    protected final void onHide() {
        sceneActive = false;
        pending |= 0x20;
    }

    /**
     * Level items (32–39, 41–48, 50–57) only record the row, level and badge, then return. Kart
     * rows 100 to 104 set the focus to that kart's list position and start a race that is not
     * dirty. Other ids go through the switch, where only items 62 and 63 fall through to buildMenu
     * to redraw their on/off labels.
     */
    protected final void onKey(int key) {
        super.onKey(key);
        int keyCopy = key;
        int group = 0;
        int matched;
        while (true) {
            if (group >= 3) {
                matched = 0;
                break;
            }
            if (!inRange(group, keyCopy)) {
                ++group;
                continue;
            }
            this.selectedRow = keyCopy;
            int slotKey = keyCopy;
            this.chosenLevel = getCardType(slotKey);
            Level level;
            if ((level = Level.byId(this.chosenLevel)) != null) {
                this.levelBadge = level.getBadge();
            }
            matched = 1;
            break;
        }

        if (matched == 0) {
            int keyAgain = key;
            int handled;
            if (keyAgain >= 100 && keyAgain <= 104) {
                int slot = keyToSlot(keyAgain);
                int indexFound;
                if ((indexFound = indexOfItem(slot)) != -1) {
                    this.focusIndex = indexFound;
                }
                startRace(false);
                handled = 1;
            } else {
                handled = 0;
            }
            if (handled != 0) {
                return;
            }
            switch (key) {
                case 3:
                    pending |= 0x80;
                    return;
                case 27:
                    return;
                case 11:
                    Engine.setMode(0);
                    if (Engine.isSupported()) {
                        pending |= 4;
                    }
                    return;
                case 7:
                    // Full reset: levels and engine state are cleared and stored, every level card
                    // in the three groups is reset, the menu is rebuilt, and focus, badge and
                    // pending kart are cleared to -1.
                    Level.resetAll();
                    Engine.reset();
                    if (Engine.getSetting(2) == 0) {
                        Engine.stopAllCues();
                    }
                    Engine.commit();
                    for (int group2 = 0; group2 < 3; ++group2) {
                        int count = maxIndices[group2] - minIndices[group2] + 1;
                        for (int k2 = 0; k2 < count; ++k2) {
                            byte[] card;
                            BaseScreen.resetCard(card = cardAt(minIndices[group2] + k2));
                        }
                    }
                    buildMenu();
                    this.focusIndex = -1;
                    cardBadge = -1;
                    pendingSelection = -1;
                    return;
                case 59:
                    return;
                case 19:
                    // Items 19, 20, 22, 21 and 23 select languages 0 to 4, the same mapping
                    // configure uses for mode 13 in reverse.
                    applyLanguage(0);
                    navigateItem(19);
                    return;
                case 5:
                    Flatout3D.instance.startGameLoop();
                    return;
                case 64:
                    onHide();
                    return;
                case 80:
                    // Items 80 and 81 both raise bit 0x200. Item 81 switches sound on only when it
                    // was off, playing sound 3 except inside mode 23.
                    pending |= 0x0200;
                    Engine.setSetting(2, 0);
                    return;
                case 81:
                    pending |= 0x0200;
                    if (Engine.getSetting(2) == 0) {
                        Engine.setSetting(2, 2);
                        if (mode() != 23) {
                            Engine.stopAllCues();
                            Engine.playSound(3, false);
                        }
                        Engine.commit();
                    }
                    return;
                case 22:
                    applyLanguage(2);
                    navigateItem(22);
                    return;
                case 21:
                    applyLanguage(3);
                    navigateItem(21);
                    return;
                case 20:
                    applyLanguage(1);
                    navigateItem(20);
                    return;
                case 62:
                    toggleSound(1);
                    Engine.commit();
                    break;
                case 63:
                    // Setting 3 is toggled and stored; when it becomes 1 the volume is also set to
                    // 100.
                    Engine.toggleSetting(3);
                    Engine.commit();
                    if (Engine.getSetting(3) == 1) {
                        Engine.setVolume(100);
                    }
                    break;
                case 23:
                    applyLanguage(4);
                    navigateItem(23);
                    return;
                case 9:
                    startRace(dirty);
                    return;
                default:
                    return;
            }
            buildMenu();
        }
    }

    private void toggleSound(int toggle) {
        if (toggle != 0) {
            // Setting 2 switches between 0 and 2. A call with toggle == 0 only rebuilds string 3 from
            // the current value.
            if (Engine.getSetting(2) == 0) {
                Engine.setSetting(2, 2);
                if (sceneActive) {
                    Engine.playSound(3, false);
                } else {
                    Engine.playSound(4, true);
                }
            } else {
                Engine.setSetting(2, 0);
                Engine.stopAllCues();
            }
        }
        // Template 136 gets string 22 when setting 2 is 0 and string 21 otherwise, the same pair
        // buildMenu uses for the on/off labels.
        Engine.strings[3] = Engine.formatText(136, Engine.getSetting(2) == 0 ? Engine.strings[22] : Engine.strings[21]);
        if (toggle != 0) {
            Engine.commit();
        }
    }

    /**
     * Kart list position for the next race, or -1 after a reset.
     */
    public final int getFocusIndex() {
        return focusIndex;
    }

    public final int getChosenLevel() {
        return chosenLevel;
    }

    /**
     * Returns the first position 0 to 4 whose Kart.idAt id equals the item, or -1 when none
     * matches.
     */
    private static int indexOfItem(int item) {
        for (int i = 0; i < 5; ++i) {
            if (item == Kart.idAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A head byte (card[4]) of 2 marks a text card, which render draws with drawTextList instead
     * of sliding rows; every other value counts as active.
     */
    private static boolean isActive(byte[] card) {
        return card[4] != 2;
    }

    /**
     * Runs once per Engine.revision unless forced, and bumps stepMillis so the slide-out delays
     * change. A non-forced call while the old card was sliding rows sets up a transition;
     * animStart is then left alone, so a finished animation restarts at frame 0 with animStart
     * 1000 and the slide-in waits for the slide-out. Without a transition, an active current card
     * restarts both counters at 0.
     */
    public final void refreshState(boolean force) {
        if (lastRevision == Engine.revision && !force) return;
        lastRevision = Engine.revision;
        stepMillis++;
        if (!force && stepping && isActive(savedCard())) {
            pendingTransition = true;
        } else {
            pendingTransition = false;
        }
        if ((stepping = isActive(currentCard())) && !pendingTransition) {
            animFrame = 0;
            animStart = 0;
            slideOutDone = true;
        }
        // If the previous animation had ended (animFrame -1), counting starts again from frame
        // 0.
        if (!isAnimating()) {
            animFrame = 0;
            slideOutDone = false;
        }
    }

    /**
     * refreshState runs first so the animation state matches the new revision before the layout is
     * reset. The geometry here is measured from listTopOffset rather than headerHeight as in
     * layoutList, so it follows the panel and text height of the new card.
     */
    protected final void configure(int fromMode, int toMode) {
        refreshState(false);
        setPreviousMode(fromMode);
        setCurrentMode(toMode);
        cardBadge = -1;
        this.maxScroll = 0;
        scrollPos = 0;
        listWidth = Engine.getWidth() - 10;
        this.visibleRows = (footerTop() - listTopOffset() + 3) / 12;
        this.listPixelHeight = this.visibleRows * 12 - 3;
        this.listTop = listTopOffset() + (footerTop() - listTopOffset() - this.listPixelHeight >> 1);
        this.listView.setRect(0, 0, Engine.getWidth(), Engine.getHeight());
        enterRow(13, 42);
        enterRow(30, 59);
        switch (toMode) {
            case -1:
                if (fromMode == 20) {
                    pending |= 0x20;
                }
                return;
            case 19:
                buildMenu();
                return;
            case 0:
                // Builds the about text once. Template 56 with "%1" becomes the MIDlet name, a
                // newline, the part before "%1", the MIDlet version, a newline, string 155 and the
                // rest. Once stored, the string has no "%1", so later calls return without
                // changing it.
                savedTitle = Engine.strings[155];
                String template = Engine.strings[56];
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(Flatout3D.instance.getAppProperty("MIDlet-Name"));
                buffer.append("\n");
                int placeholder = template.indexOf("%1");
                if (placeholder < 0) return;
                buffer.append(template.substring(0, placeholder));
                buffer.append(Flatout3D.instance.getAppProperty("MIDlet-Version"));
                buffer.append("\n");
                buffer.append(savedTitle);
                buffer.append(template.substring(placeholder + 2, template.length()));
                Engine.strings[56] = buffer.toString();
                return;
            case 14:
                checkContinue();
                return;
            case 13:
                int languageItem = 19;
                // Any language outside 0–4 keeps the default of 19.
                switch (Engine.language) {
                    case 0:
                        languageItem = 19;
                        break;
                    case 1:
                        languageItem = 20;
                        break;
                    case 2:
                        languageItem = 22;
                        break;
                    case 3:
                        languageItem = 21;
                        break;
                    case 4:
                        languageItem = 23;
                        break;
                }
                navigateItem(languageItem);
                return;
            case 20:
                Engine.stopAllCues();
                navigate(20, -1, -1);
                return;
            case 16:
            case 17:
            case 18:
                refreshGroup(toMode - 16);
                this.prevMode = toMode;
                // A pending next item from setResults is used once and then cleared.
                if (nextItem != 0) {
                    goTo(nextItem);
                    onSlotChanged(0, nextItem);
                    nextItem = 0;
                    nextScreen = 0;
                    return;
                }
                return;
            case 21:
                // Each group's rows are refreshed, and the row at 70 + group is enabled only when
                // slot 16 + group is enabled.
                for (int group = 0; group < 3; ++group) {
                    refreshGroup(group);
                    byte[] card = cardAt(group + 70);
                    if (isSlotEnabled(group + 16)) {
                        BaseScreen.enable(card);
                    } else {
                        BaseScreen.disable(card);
                    }
                }
                return;
            case 3:
                goTo(2);
                return;
            case 4:
                goTo(6);
                return;
            case 5:
                goTo(4);
                return;
            case 6:
                goTo(8);
                return;
            case 26:
                // Kart rows are 100 to 104. With karts 0 and 2 unlocked and showAllFlag true, rows
                // 100 and 101 hold those karts and 102 to 104 get disabled type 152 placeholders.
                // With the flag false, each placeholder sits in the locked kart's own row.
                int firstSlot = -1;
                int count = 0;
                for (int k2 = 0; k2 < 5; ++k2) {
                    if (Level.isUnlocked(k2)) {
                        if (firstSlot == -1) {
                            firstSlot = count;
                        }
                        enterRow(count + 100, Kart.idAt(k2));
                        BaseScreen.enable(cardAt(count + 100));
                        ++count;
                    } else if (!showAllFlag) {
                        enterRow(count + 100, 152);
                        BaseScreen.disable(cardAt(count + 100));
                        ++count;
                    }
                }
                if (showAllFlag) {
                    for (int k3 = count; k3 < 5; ++k3) {
                        enterRow(k3 + 100, 152);
                        BaseScreen.disable(cardAt(k3 + 100));
                    }
                }
                // With no focus the list view takes the kart in the first unlocked row; otherwise
                // the cursor moves to the row holding the focused kart.
                if (this.focusIndex == -1) {
                    int slotFound = indexOfItem(BaseScreen.typeOf(cardAt(firstSlot + 100)));
                    this.cursorIndex = slotFound;
                    this.listView.selectItem(slotFound);
                    return;
                }
                for (int k4 = 0; k4 < count; ++k4) {
                    if (indexOfItem(BaseScreen.typeOf(cardAt(k4 + 100))) == this.focusIndex) {
                        goTo(k4 + 100);
                        break;
                    }
                }
                this.cursorIndex = this.focusIndex;
                this.listView.selectItem(this.focusIndex);
                return;
        }
    }

    /**
     * Returns byte 8 read unsigned (0 to 254), but -1 when the byte is -1, so 255 is never
     * returned.
     */
    private int getCardType(int slot) {
        byte[] card;
        if ((card = cardAt(slot))[8] == -1) {
            return -1;
        }
        return card[8] & 0xff;
    }

    /**
     * For each of the group's eight cards: stores the level index, enables or disables by lock
     * state, and marks the badge when the level has one.
     */
    private void refreshGroup(int group) {
        int count = maxIndices[group] - minIndices[group] + 1;
        for (int k = 0; k < count; ++k) {
            byte[] card;
            byte kind;
            Level level = Level.byId(kind = (card = cardAt(minIndices[group] + k))[8]);
            BaseScreen.setLevel(card, level.levelIndex);
            if (level.isLocked()) {
                BaseScreen.disable(card);
            } else {
                BaseScreen.enable(card);
            }
            if (level.hasBadge()) {
                BaseScreen.setBadge(card);
            }
        }
        navigate(group + 16, 21, group + 70);
    }

    /**
     * With no saved game, row 27 is disabled and given item 2, which isShown skips, so it is
     * neither drawn nor takes space.
     */
    public final void checkContinue() {
        if (Engine.getSavedGame() == null) {
            BaseScreen.disable(cardAt(27));
            enterRow(27, 2);
        }
    }

    /**
     * Fills the results card. If the race was not dirty, the next screen is the row after
     * selectedRow in slotTable when that level is unlocked. Rows 75 and up get one line per item
     * with the value aligned to the right. The badge text goes into string 41, and the hint goes
     * into card 1 along with any new kart.
     */
    public final void setResults(int[] items, long[] values, int badge, int level, boolean numeric, String hint, int newKart) {
        int i;
        boolean allComplete = Level.isComplete();
        if (!this.dirty) {
            this.nextScreen = this.prevMode;
            this.nextItem = this.selectedRow;
            // The default is to stay on the same level. A match at entry i moves on to entry i + 1
            // only when its level is unlocked: selectedRow 39 gives {17, 41}. Item 57 is last, so
            // it has no successor.
            for (i = 0; i < slotTable.length - 1; ++i) {
                int keyCode;
                Level level2;
                if (slotTable[i][1] == this.selectedRow && !(level2 = Level.byId(keyCode = getCardType(slotTable[i + 1][1]))).isLocked()) {
                    this.nextScreen = slotTable[i + 1][0];
                    this.nextItem = slotTable[i + 1][1];
                }
            }
        }
        String[] labels = new String[values.length];
        int maxLabelWidth = 0;
        String firstLabel = Engine.getLabel(0);
        for (int i2 = 0; i2 < values.length; ++i2) {
            int labelWidth = 0;
            int width;
            // Numeric values show as labels, and every width is measured on label 0. Other values
            // show as decimal text measured as written.
            if (numeric) {
                labels[i2] = Engine.getLabel((int)values[i2]);
                width = TextRenderer.width(firstLabel);
            } else {
                labels[i2] = new StringBuffer().append("").append(values[i2]).toString();
                width = TextRenderer.width(labels[i2]);
            }
            if (width > maxLabelWidth) {
                maxLabelWidth = width;
            }
        }
        int avail;
        // spaces is how many space characters fit in the room left beside the widest label:
        // listWidth 166, widest label 30 and a 4 px space give 136 / 4 = 34.
        int spaces = (avail = listWidth - maxLabelWidth) / TextRenderer.charWidth(' ');
        for (i = 0; i < items.length; ++i) {
            int slotId = i + 75;
            enterRow(slotId, i + 3);
            // With several items each line uses template 131 with the 1-based rank, the name cut
            // to leave room for "0. ", the space count and the label. A single item is joined
            // directly as name, the two-character sequence backslash-t, the count and the label.
            if (items.length > 1) {
                String fitted = TextRenderer.truncate(Engine.strings[items[i]], avail - TextRenderer.width("0. "), "...");
                Engine.strings[i + 3] = Engine.formatEntry(131, new StringBuffer().append("").append(i + 1).toString(), fitted, new StringBuffer().append("").append(spaces).toString(), new StringBuffer().append("").append(labels[i]).toString());
            } else {
                String fitted = TextRenderer.truncate(Engine.strings[items[i]], avail - TextRenderer.charWidth(' '), "...");
                String joined = new StringBuffer().append(fitted).append("\\t").append(spaces).append(" ").append(numeric ? Engine.getLabel((int)values[i]) : new StringBuffer().append("").append(values[i]).toString()).toString();
                Engine.strings[i + 3] = joined;
            }
            BaseScreen.enable(cardAt(slotId));
        }
        // Rows left over up to 78 get item 2, so isShown skips them.
        for (i = items.length; i < 4; ++i) {
            enterRow(i + 75, 2);
        }
        byte[] footerCard = cardAt(73);
        if (this.dirty) {
            BaseScreen.setSlot(footerCard, 1, 14);
        } else {
            BaseScreen.setSlot(footerCard, 1, nextScreen);
        }
        enterRow(74, 2);
        // A negative badge only sets string 41 from string 40 and returns, so level progress is
        // not stored and no hint is placed.
        if (badge < 0) {
            Engine.strings[41] = Engine.strings[40];
            return;
        }
        // When every level is complete and levelBadge is -1, string 143 is put before the hint
        // with a blank line between, or replaces a null hint.
        if (allComplete && levelBadge == -1) {
            if (hint == null) {
                hint = Engine.strings[143];
            } else {
                hint = new StringBuffer().append(Engine.strings[143]).append("\n\n").append(hint).toString();
            }
        }
        String hintCopy = hint;
        String hintText = hintCopy;
        this.cardBadge = badge;
        if (badge == 0) {
            Engine.strings[41] = Engine.strings[39];
        } else {
            Engine.strings[41] = Engine.strings[1];
        }
        // Only a race that is not dirty stores level progress. With a hint, card 1 gets the text,
        // any new kart is selected in the list and focused, and its slot 1 points to the next
        // screen.
        if (!this.dirty) {
            Level.commit();
            if (hintText != null) {
                byte[] card;
                BaseScreen.setTextAt(card = cardAt(1), 10, hintText);
                this.pendingSelection = newKart;
                if (this.pendingSelection != -1) {
                    listView.selectItem(this.pendingSelection);
                    this.focusIndex = this.pendingSelection;
                }
                BaseScreen.setSlot(card, 1, nextScreen);
            }
            if (hintText != null) {
                setRow(73, 1, 1);
            }
        }
    }

    /**
     * Row 61 is disabled when mode 19's card has 20 in byte 1. Rows 62 and 63 get templates 135
     * and 133 with string 21 for a nonzero setting and 22 for zero. toggleSound(0) then rebuilds
     * string 3 without changing anything.
     */
    private void buildMenu() {
        byte[] card;
        if ((card = cardFor(19))[1] == 20) {
            BaseScreen.disable(cardAt(61));
        } else {
            BaseScreen.enable(cardAt(61));
        }
        enterRow(59, 2);
        setItemText(62, 8, Engine.formatText(135, Engine.getSetting(2) != 0 ? Engine.strings[21] : Engine.strings[22]));
        setItemText(63, 9, Engine.formatText(133, Engine.getSetting(3) != 0 ? Engine.strings[21] : Engine.strings[22]));
        toggleSound(0);
    }

    /**
     * Enables all five language rows, disables the chosen one, then moves the cursor along the
     * cycle 19, 20, 22, 21, 23 and back to 19. An id outside this set only changes which rows are
     * enabled.
     */
    private void navigateItem(int id) {
        if (locked) {
            return;
        }
        BaseScreen.enable(cardAt(19));
        BaseScreen.enable(cardAt(20));
        BaseScreen.enable(cardAt(22));
        BaseScreen.enable(cardAt(21));
        BaseScreen.enable(cardAt(23));
        BaseScreen.disable(cardAt(id));
        switch (id) {
            case 19:
                goTo(20);
                return;
            case 20:
                goTo(22);
                return;
            case 22:
                goTo(21);
                return;
            case 21:
                goTo(23);
                return;
            case 23:
                goTo(19);
                return;
        }
    }

    /**
     * Prepares and enters mode 24 with the cursor on item 79, only on the first call for this
     * instance.
     */
    public final void showStartScreen() {
        if (!startShown) {
            prepare(24);
            enter(24);
            goTo(79);
            startShown = true;
        }
    }

    /**
     * Dirty flag from the last startRace call; onKey's key 9 path passes it back in unchanged.
     */
    public final boolean isDirty() {
        return dirty;
    }
}
