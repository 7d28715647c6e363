package unnamed;

/**
 * Card-based menu without drawing: the screen cards (by mode) and item cards (by id) loaded from
 * /menu.txt, the cursor and back-link navigation, and the pending result flags GameCanvas reads.
 * A screen is byte[12 + rows]: 0 back item, 1 back mode, 2 text id, 3 window bottom slot, 4 kind
 * (2 = text page), 5 cursor slot, 6/7 soft labels, 8 back icon (0 = back ignored), rows from 12.
 * An item is byte[13]: 0/1 label scroll, 2 label id, 3 flags, 7 zero, 8 kind, 12 target screen
 * (-1 none, -2 back).
 */
public abstract class BaseScreen
{
	public static final byte NO_ITEM = -1;

	private static final int ENABLED = 1, DONE = 2, GLYPH = 4;
	private static final byte[] EMPTY_ITEM = {0, 1, 2, 0, 0, 0, 0, 0, -1, 0, 0, 0, -1};
	private static final byte[] EMPTY_SCREEN = {NO_ITEM, -1, 2, 11, 0, 11, -1, -1, 0, 0, 0, NO_ITEM};

	/** Result bits for GameCanvas, cleared by getResult(). */
	protected int pending;

	private final byte[][] screens = new byte[27][];
	private final byte[][] items = new byte[105][];
	private int current = -1;
	private int previous = -1;

	// Card fields

	static int typeOf(byte[] card)
	{
		return card[2] & 0xFF;
	}

	static String getLabel(byte[] card)
	{
		return Engine.strings[typeOf(card)];
	}

	static int getTextId(byte[] screen)
	{
		return screen[2] & 0xFF;
	}

	static String getText(byte[] screen)
	{
		return Engine.strings[getTextId(screen)];
	}

	static void setTextId(byte[] screen, int textId)
	{
		screen[2] = (byte) textId;
	}

	static void setTextAt(byte[] card, int textId, String text)
	{
		Engine.strings[textId] = text;
		card[2] = (byte) textId;
	}

	static boolean isHeader(byte[] item)
	{
		return (item[3] & ENABLED) != 0;
	}

	static void enable(byte[] item)
	{
		item[3] |= ENABLED;
	}

	static void disable(byte[] item)
	{
		item[3] &= ~ENABLED;
	}

	static boolean isDone(byte[] item)
	{
		return (item[3] & DONE) != 0;
	}

	static void setBadge(byte[] item)
	{
		item[3] |= DONE;
	}

	static void resetCard(byte[] item)
	{
		item[3] &= ~DONE;
		item[0] = 0;
		item[1] = 1;
	}

	static boolean isHidden(byte[] item)
	{
		return (item[3] & GLYPH) != 0;
	}

	static void setLevel(byte[] item, int levelId)
	{
		item[8] = (byte) levelId;
	}

	static void setSlot(byte[] card, int n, int value)
	{
		card[11 + n] = (byte) value;
	}

	/** A row the cursor may rest on: drawn (label not 2 or 152, byte 7 zero) and enabled. */
	private static boolean isFocusable(byte[] item)
	{
		int label = typeOf(item);
		return label != 2 && label != 152 && item[7] == 0 && isHeader(item);
	}

	// Lookups

	final byte[] cardAt(int id)
	{
		return id < 0 ? EMPTY_ITEM : items[id];
	}

	final byte[] cardFor(int mode)
	{
		return screens[mode];
	}

	final byte[] currentCard()
	{
		return current < 0 ? EMPTY_SCREEN : screens[current];
	}

	final byte[] savedCard()
	{
		return previous < 0 ? null : screens[previous];
	}

	final int mode()
	{
		return current;
	}

	/** The item under the cursor. */
	final byte[] cursorCard()
	{
		byte[] s = currentCard();
		return cardAt(s[s[5]]);
	}

	final boolean isSelected(byte[] item)
	{
		return item == cursorCard();
	}

	final int cursorSlot()
	{
		return currentCard()[5];
	}

	final int cardIndex(byte[] screen)
	{
		return 12;
	}

	final boolean isSlotEnabled(int mode)
	{
		return isHeader(cardAt(screens[mode][12]));
	}

	final int keyToSlot(int id)
	{
		return typeOf(cardAt(id));
	}

	// Edits

	final void enterRow(int id, int textId)
	{
		cardAt(id)[2] = (byte) textId;
	}

	final void setItemText(int id, int textId, String text)
	{
		Engine.strings[textId] = text;
		enterRow(id, textId);
	}

	final void setRow(int id, int n, int value)
	{
		setSlot(cardAt(id), n, value);
	}

	/** Sets where the back key leads from screen mode: backMode (-1 = leave the menu) and the row to focus there. */
	final void navigate(int mode, int backMode, int backItem)
	{
		screens[mode][1] = (byte) backMode;
		screens[mode][0] = (byte) backItem;
	}

	/** Records m as the previous screen. */
	final void setPreviousMode(int m)
	{
		previous = m;
	}

	/** Makes m the current screen. */
	final void setCurrentMode(int m)
	{
		current = m;
	}

	/** Switches to screen m, lets the subclass configure it, and keeps the cursor on a focusable row. */
	final void enter(int m)
	{
		int from = current;
		setPreviousMode(from);
		setCurrentMode(m);
		configure(from, m);
		keepCursor();
	}

	/** Puts the cursor on the row holding item id, if the current screen has one. */
	final void goTo(int id)
	{
		byte[] s = currentCard();
		for (int slot = 12; slot < s.length; slot++)
			if (s[slot] == id)
				s[5] = (byte) slot;
	}

	/** Resets screen m: cursor on its first focusable row, window at its last row. */
	final void prepare(int m)
	{
		byte[] s = screens[m];
		int slot = firstFocusable(s);
		s[5] = (byte) (slot < 0 ? 12 : slot);
		s[3] = (byte) (s.length - 1);
	}

	private int firstFocusable(byte[] screen)
	{
		for (int slot = 12; slot < screen.length; slot++)
			if (isFocusable(cardAt(screen[slot])))
				return slot;
		return -1;
	}

	private void keepCursor()
	{
		byte[] s = currentCard();
		int slot;
		if (!isFocusable(cardAt(s[s[5]])) && (slot = firstFocusable(s)) >= 0)
			s[5] = (byte) slot;
	}

	// Hooks

	/** A row was chosen. */
	protected void onKey(int id)
	{
	}

	/** The cursor moved from item oldItem (NO_ITEM after a screen change) to item newItem. */
	protected void onSlotChanged(int oldItem, int newItem)
	{
	}

	/** Back on a screen whose back link is -1: leave the menu. */
	protected abstract void onHide();

	/** Called by enter() after the switch from screen fromMode to toMode. */
	protected abstract void configure(int fromMode, int toMode);

	// GameCanvas

	/** Builds the card tables from the /menu.txt bytes that BootData.init() read. */
	public final void load()
	{
		byte[] d = BootData.data;
		int[] v = new int[40];
		int p = 0;
		while (p < d.length)
		{
			byte kind = d[p];
			int n = 0;
			int number = 0;
			boolean digits = false;
			boolean negative = false;
			for (; p <= d.length; p++)
			{
				int c = p < d.length ? d[p] : '\n';
				if (c >= '0' && c <= '9')
				{
					number = number * 10 + c - '0';
					digits = true;
					continue;
				}
				if (digits && n < v.length)
					v[n++] = negative ? -number : number;
				negative = c == '-';
				number = 0;
				digits = false;
				if (c == '\n')
					break;
			}
			p++;
			if (kind == 'S')
			{
				// S mode text back backItem kind cursorItem selLabel backLabel backIcon : rows...
				byte[] s = new byte[n + 3];
				s[0] = (byte) v[3];
				s[1] = (byte) v[2];
				s[2] = (byte) v[1];
				s[3] = (byte) (n + 2);
				s[4] = (byte) v[4];
				s[5] = 12;
				s[6] = (byte) v[6];
				s[7] = (byte) v[7];
				s[8] = (byte) v[8];
				for (int k = 9; k < n; k++)
				{
					s[k + 3] = (byte) v[k];
					if (v[k] == v[5])
						s[5] = (byte) (k + 3);
				}
				screens[v[0]] = s;
			}
			else if (kind == 'I')
			{
				// I id label target flags kind
				byte[] item = new byte[13];
				item[1] = 1;
				item[2] = (byte) v[1];
				item[3] = (byte) v[3];
				item[8] = (byte) v[4];
				item[12] = (byte) v[2];
				items[v[0]] = item;
			}
		}
		BootData.data = null;
	}

	/** Returns the pending result bits and clears them. */
	public final int getResult()
	{
		int result = pending;
		pending = 0;
		return result;
	}

	/** Per-frame hook: keeps the cursor off rows that were hidden or disabled since the last frame. */
	public final void update()
	{
		keepCursor();
	}

	/** Up/down move the cursor (not on text pages), select (0 or 8) chooses the row, back (9) goes back. */
	public void updateScroll(KeyInput keys)
	{
		byte[] s = currentCard();
		int at = s[5];
		int step = keys.wasPressed(3) ? -1 : keys.wasPressed(4) ? 1 : 0;
		if (s[4] != 2 && step != 0)
		{
			for (int slot = at + step; slot >= 12 && slot < s.length; slot += step)
			{
				if (isFocusable(cardAt(s[slot])))
				{
					s[5] = (byte) slot;
					onSlotChanged(s[at], s[slot]);
					break;
				}
			}
		}
		if (keys.wasPressed(0) || keys.wasPressed(8))
		{
			int id = s[s[5]];
			byte[] item = cardAt(id);
			if (!isFocusable(item))
				return;
			onKey(id);
			int target = item[12];
			if (target >= 0)
			{
				navigate(target, current, id);
				enter(target);
				onSlotChanged(NO_ITEM, cardOnCursor());
			}
			else if (target == -2)
			{
				back();
			}
		}
		else if (keys.wasPressed(9))
		{
			back();
		}
	}

	private void back()
	{
		byte[] s = currentCard();
		if (s[8] == 0)
			return;
		if (s[1] < 0)
		{
			onHide();
			return;
		}
		int item = s[0];
		enter(s[1]);
		if (item >= 0)
			goTo(item);
		onSlotChanged(NO_ITEM, cardOnCursor());
	}

	private int cardOnCursor()
	{
		byte[] s = currentCard();
		return s[s[5]];
	}
}
