/*
 * Runs the modal dialog for the battle screen: a wrapped message, a self-closing hint, a yes/no
 * choice or a scrollable list, with the player's answer handed back to the listener or its waiting
 * script. A show method sets mode, text and layout and starts the open animation. update() turns
 * queued key flags into handleKey calls, and handlePointer turns taps into the same key codes
 * through recordKey. paint() and handlePointer must share the layout fields (textWidth,
 * textHeight, listX, listY, pageSize, scrollOffset). Closing clears mode and text and usually
 * signals the listener's waiting script.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DialogBox
{
	/**
	 * Mode codes; 0 means closed, which isOpen() tests.
	 */
	private static final int MODE_MESSAGE = 1;
	
	private static final int MODE_HINT = 2;
	
	private static final int MODE_CHOICE = 3;
	
	private static final int MODE_LIST = 4;
	
	private static final int MODE_SELECT = 5;
	
	private static final int MODE_RATE = 6;
	/**
	 * Added to the 200 px wrap width in layoutText, so a line breaks once it would pass 203 px.
	 */
	private static final int BOX_BORDER = 3;
	private static final int OPTION_HEIGHT = 16;
	/**
	 * Distance the frame corner images sit outside the box edge.
	 */
	private static final int FRAME_GAP = 3;
	private int mode = 0;
	
	/**
	 * -1 when unused. Otherwise the message ends only through it: handleKey compares it with the
	 * pressed digit, handlePointer unpacks it as a rectangle, and close() does nothing while it is
	 * set.
	 */
	private long pendingKey = -1;
	/**
	 * Frames painted since show(); a confirm key closes a message only after more than five.
	 */
	private int paintCount;
	int dirty = 0;
	/**
	 * While true, keys and taps are ignored and paint draws only the growing box; animStep is that
	 * box's current height.
	 */
	private boolean animating = false;
	private int animStep = 0;

	/**
	 * Height of the laid-out text, 16 px per line; textWidth is the wrapped width and maxLineWidth
	 * the widest list row.
	 */
	private int textHeight;
	private int textWidth;
	private int maxLineWidth;
	
	private long openTime;
	private int selectedIndex;
	private int listX;
	private int listY;
	/**
	 * First visible list row; pageSize is rows per page, 0 when the whole list fits.
	 */
	private int scrollOffset;
	private int pageSize;
	
	private boolean yesSelected = true;
	
	private char[] listTitle;
	
	/**
	 * For lists, all rows concatenated; each segmentLengths entry holds a row length in its low 16
	 * bits and, after show(text, lengths), its measured width in the high 16 bits.
	 */
	private char[] text;
	private int[] segmentLengths;
	private int[] segmentColors;
	
	/**
	 * Static and loaded by the constructor, so the static draw helpers need a DialogBox built
	 * first.
	 */
	static Image arrowImage;
	static Image frameImage;
	
	private MusicPlayer music;
	
	private char[] volumeLabel;
	
	private int[] selectedFlags;
	
	private BitmapFont font;
	
	/**
	 * Gets onYes/onNo for choice and rate prompts and supplies the script waiting on this dialog.
	 */
	Behavior listener;

	/** What the listener does when a yes/no prompt is answered yes (Battle.onYes); 0 none. */
	int action;
	
	/**
	 * Subtracted from the message box's y in paint and hit testing; layoutText resets it to 0.
	 */
	int scrollY = 0;
	
	/**
	 * Looks up the font, music and image singletons and fills the shared images and volume label.
	 */
	public DialogBox()
	{
		font = BitmapFont.getInstance();
		music = MusicPlayer.getInstance();

		ImageCache imageCache = ImageCache.getInstance();
		TextTable textTable = TextTable.getInstance();

		volumeLabel = textTable.getText((short) 71);

		textTable.getText((short) 66);
		textTable.getText((short) 143);

		frameImage = imageCache.getImage((short) 125);
		arrowImage = imageCache.getImage((short) 108);
	}
	
	/**
	 * Called each tick. The first pressed flag becomes a key code for handleKey, e.g. flag 14
	 * gives -5 and flag 5 gives 53, both of which confirm.
	 */
	public final void update()
	{
		// Only one queued flag is turned into a key per update, in this order of priority, and
		// keyBits is then cleared.
		GameState state = Game.battle.keys;
		
		if (state.isPressed(14))
		{
			handleKey(-5);
			state.keyBits = 0;
		}
		else if (state.isPressed(17))
		{
			handleKey(-6);
			state.keyBits = 0;
		}
		else if (state.isPressed(18))
		{
			handleKey(-7);
			state.keyBits = 0;
		}
		else if (state.isPressed(11))
		{
			handleKey(-1);
			state.keyBits = 0;
		}
		else if (state.isPressed(2))
		{
			handleKey(50);
			state.keyBits = 0;
		}
		else if (state.isPressed(5))
		{
			handleKey(53);
			state.keyBits = 0;
		}
		else if (state.isPressed(13))
		{
			handleKey(-2);
			state.keyBits = 0;
		}
		else if (state.isPressed(8))
		{
			handleKey(56);
			state.keyBits = 0;
		}
		else if (state.isPressed(9))
		{
			handleKey(57);
			state.keyBits = 0;
		}
		else if (state.isPressed(7))
		{
			handleKey(55);
			state.keyBits = 0;
		}
		else if (state.isPressed(3))
		{
			handleKey(51);
			state.keyBits = 0;
		}
		else if (state.isPressed(1))
		{
			handleKey(49);
			state.keyBits = 0;
		}
		
		// After keys, a hint closes once Clock.now has moved 2000 past openTime.
		switch (mode)
		{
		case MODE_MESSAGE:
			break;
		case MODE_HINT:
			if (Clock.now - openTime >= 2000)
				close();
			break;
		}
	}
	
	public final boolean isOpen()
	{
		return mode != 0;
	}
	
	/**
	 * Applies one key code. Confirm is -5 or 53 except in the rate prompt, which uses -6 and -7.
	 * Up is -1 or 50 and down is -2 or 56.
	 */
	public final void handleKey(final int key)
	{
		if (animating)
			return;
		
		switch (mode)
		{
		case MODE_MESSAGE:
			// Closing is delayed by paintCount so a message cannot be confirmed in its first
			// frames.
			if (!animating && paintCount > 5)
			{
				if (key == -5 || key == 53)
				{
					close();
				}
			}

			// With a pending key, only the matching digit ends the message: pendingKey 3 needs key
			// 51, since 51 - '0' is 3. State is cleared by hand because close() returns early
			// while pendingKey is set.
			if (pendingKey >= 0)
			{
				int digit = (key - '0');
				if (digit != pendingKey)
					break;

				pendingKey = -1;

				mode = 0;
				text = null;
				segmentLengths = null;
				segmentColors = null;
				
				ScriptRunner script;
				if (listener != null && (script = listener.getWaitingScript()) != null)
					script.onSignal(0, 0, null);
			}
			break;

		// With only two rows, up and down keys both just flip the highlight.
		case MODE_CHOICE:
			switch (key)
			{
			case -2:
			case -1:
			case 50:
			case 56:
				yesSelected = !yesSelected;
				break;

			// close() runs first; for a choice it skips the script signal, so the listener gets
			// exactly one onYes or onNo.
			case -5:
			case 53:
				close();
				if (listener != null)
				{
					if (yesSelected)
						listener.onYes();
					else
						listener.onNo();
				}
				break;
			}
			break;
		case MODE_LIST:
		case MODE_SELECT:
			switch (key)
			{
			case -2:
			case 56:
				// Example: pageSize 6, scrollOffset 0; moving from row 5 to row 6 gives 6 >= 0 +
				// 6, so scrollOffset becomes 1. With pageSize 0 nothing scrolls.
				if (selectedIndex < segmentLengths.length - 1)
				{
					selectedFlags[selectedIndex] = 0;
					++selectedIndex;

					// The visible window runs from scrollOffset to scrollOffset + pageSize, so it
					// shifts once the selection passes its last row.
					if (pageSize != 0 && selectedIndex >= scrollOffset + pageSize)
						++scrollOffset;
				}
				break;

			case -1:
			case 50:
				// scrollOffset drops by one on every upward step while it is above 0.
				if (selectedIndex > 0)
				{
					selectedFlags[selectedIndex] = 0;
					--selectedIndex;

					if (scrollOffset > 0)
						--scrollOffset;
				}
				break;

			// Ends the list without close() and passes the chosen row to the waiting script, e.g.
			// 2 for the third row.
			case -5:
			case 53:
				mode = 0;
				text = null;
				segmentLengths = null;
				segmentColors = null;

				ScriptRunner script;
				if (listener != null && (script = listener.getWaitingScript()) != null)
					script.onSignal(selectedIndex, 0, null);
				break;
			}
			break;

		// close() runs first and, since this is not a choice, also signals any waiting script
		// before onNo or onYes.
		case MODE_RATE:
			switch (key)
			{
			case -7:
				close();
				if (listener != null)
					listener.onNo();
				break;

			case -6:
				close();
				if (listener != null)
					listener.onYes();
				break;
			}
			break;
		}
	}
	
	/**
	 * Hit-tests a tap against the open dialog and returns true when it is consumed. Most hits are
	 * recorded as key codes, so they act through update() and handleKey on the next tick.
	 */
	public final boolean handlePointer(int x, int y)
	{
		if (animating)
		{
			return false;
		}

		switch (mode)
		{
		case MODE_MESSAGE:
			if (pendingKey >= 0)
			{
				// pendingKey packs the dismiss area as x, y, width and height in 16-bit fields
				boolean inRect = Game.inRect(x, y, (int) ((pendingKey >> 48) & 0xFFFF), (int) ((pendingKey >> 32) & 0xFFFF), (int) ((pendingKey >> 16) & 0xFFFF), (int) (pendingKey & 0xFFFF));
				
				// Taps outside the packed area are still reported as consumed.
				if (!inRect)
					return true;

				// Cleared here because close() would return early while pendingKey is set.
				pendingKey = -1;

				mode = 0;
				text = null;
				segmentLengths = null;
				segmentColors = null;
				
				if (listener != null)
				{
					ScriptRunner script;
					if ((script = listener.getWaitingScript()) != null)
						script.onSignal(0, 0, null);
				}
				return false;
			}
			else
			{
				// show() stamps lastClickTime. A real tap (not -1, -1) at least 500 later confirms
				// wherever it lands and zeroes the stamp. Example: opened at 1000, tap at 1600,
				// delta 600, confirm.
				if (Game.battle.lastClickTime != 0)
				{
					long delta = Clock.now - Game.battle.lastClickTime;
					if (delta >= 500 && x != -1 && y != -1)
					{
						Game.battle.lastClickTime = 0;
						Game.battle.keys.recordKey(-5);
						return true;
					}
				}
				// This geometry must match paint() for MODE_MESSAGE, or taps will miss the drawn
				// box.
				int boxX = (240 - textWidth) >> 1;
				int boxY = (320 - textHeight) >> 1;
				int left = boxX - 11;
				int top = boxY - 7;
				int boxWidth = this.textWidth + 22;
				int boxHeight = this.textHeight + 14;
				boolean inRect = Game.inRect(x, y, left, top - scrollY, boxWidth, boxHeight);

				if (!inRect)
					return false;

				Game.battle.keys.recordKey(-5);
			}
			return true;
		case MODE_CHOICE:
			// Same layout as paint's choice case: two 16 px rows from boxY + textHeight. Example:
			// textWidth 100, textHeight 32 give boxY 128 and rows spanning y 160 to 192.
			int boxX = (240 - textWidth) >> 1;
			int boxY = (320 - textHeight - 32) >> 1;
			int left = boxX - 11;
			int itemY = boxY + textHeight;

			int itemWidth = this.textWidth + 16;
			
			int selectedItem = -1;
			
			if (Game.inRect(x, y, left + 3, itemY, itemWidth, 16))
				selectedItem = 0;
			else if (Game.inRect(x, y, left + 3, itemY + 16, itemWidth, 16))
				selectedItem = 1;
			
			if (selectedItem == -1)
				return false;
			
			// Tapping the highlighted row confirms; tapping the other row only moves the
			// highlight.
			if ((yesSelected && selectedItem == 0) || (!yesSelected && selectedItem == 1))
				Game.battle.keys.recordKey(-5);
			else
				yesSelected = !yesSelected;
			return true;
		case MODE_LIST:
			int listRow = -1;
			int count = segmentLengths.length;
			// The visible rows (a page of pageSize from scrollOffset in a long list) are stacked
			// 16 px apart, ending at the bottom of the text area. A hit past the last row is
			// clamped to count - 1.
			int rows = pageSize != 0 ? pageSize : count;
			int listTop = listY + 7 + textHeight - rows * OPTION_HEIGHT;
			int listWidth = this.textWidth + 22;
			if (Game.inRect(x, y, listX, listTop, listWidth, rows * OPTION_HEIGHT))
			{
				// Example: listTop 100, tap at y 140, scrollOffset 2: row 2 + 40 / 16 = 4.
				listRow = scrollOffset + (y - listTop) / 16;
				if (listRow >= count)
					listRow = count - 1;
			}
			
			if (listRow == -1)
				return false;
			
			// As with choices, a tap on an unselected row only selects it.
			if (listRow == selectedIndex)
				Game.battle.keys.recordKey(-5);
			else
				selectedIndex = listRow;
			return true;
		case MODE_RATE:
			int standbyWidth = ((Image) null).getWidth();
			int standbyHeight = ((Image) null).getHeight() >> 1;
			
			int standbyX = 0 - ((Image) null).getWidth();
			int standbyY = 0 - standbyHeight - 8;

			if (Game.inRect(x, y, 0, standbyY, standbyWidth, standbyHeight))
			{
				Game.battle.keys.recordKey(-6);
				return true;
			}
			else
			{
				if (Game.inRect(x, y, standbyX, standbyY, standbyWidth, standbyHeight))
				{
					Game.battle.keys.recordKey(-7);
					return true;
				}
				else
					return false;
			}
		}
		
		// Closed dialogs and select lists consume no taps.
		return false;
	}
	
	/**
	 * Draws on a 240 by 320 screen. While animating, each mode draws only drawSliding's box, which
	 * advances the open animation one step per paint.
	 */
	public final void paint(Graphics gfx)
	{
		if (mode == 0)
			return;
		
		int boxX; 
		int boxY; 
		
		int boxWidth; 
		int boxHeight; 
		
		switch (mode)
		{
		case MODE_MESSAGE:
		case MODE_HINT:
			paintCount++;
			// Text is centred and the frame adds 11 px per side and 7 px top and bottom. Example:
			// textWidth 120, textHeight 48 give text at (60, 136) and a 142 by 62 frame at (49,
			// 129).
			boxX = (240 - textWidth) >> 1;
			boxY = (320 - textHeight) >> 1;
			
			int frameX = boxX - 11;
			int frameY = boxY - 7;
			
			boxWidth = textWidth + 22;
			boxHeight = textHeight + 14;
			if (animating)
			{
				drawSliding(gfx, frameX, frameY - scrollY, boxWidth, boxHeight);
			}
			else
			{

				drawFrame(gfx, frameX, frameY - scrollY, boxWidth, boxHeight);

				font.drawWrapColored(gfx, text, textWidth, boxX, boxY + 2 - scrollY, 0xFFF29D, 0x62E5FF, -1);
			}
			break;
		case MODE_CHOICE:
			
			boxX = (240 - textWidth) >> 1;
			// The 32 extra pixels hold the two 16 px answer rows, and the box is lifted by half of
			// that to stay centred.
			boxY = (320 - textHeight - 32) >> 1;
			
			frameX = boxX - 11;
			frameY = boxY - 7;
			
			boxWidth = textWidth + 22;
			
			boxHeight = textHeight + 14 + 32 + 2;

			if (animating)
			{
				drawSliding(gfx, frameX, frameY, boxWidth, boxHeight);
			}
			else
			{
				drawFramedPanel(gfx, frameX, frameY, boxWidth, boxHeight);

				font.drawWrapColored(gfx, text, textWidth, boxX, boxY + 2 - scrollY, 0xF8DC33, 0xD1010E, 0x3C2A1E);

				gfx.setColor(0xF8DD36);

				int itemY = boxY + textHeight;
				int width = textWidth + 16;
				// The highlighted row gets a dark fill and a different text colour; the colour is
				// reset before the next row.
				if (yesSelected)
				{
					gfx.setColor(0x261F31);
					gfx.fillRect(frameX + 3, itemY, width, 16);
					gfx.setColor(0xED5C0B);
				}
				// Each answer glyph is centred on the 240 px screen by its advance width.
				int labelWidth = this.font.getCharAdvance('\u662f');
				font.drawGlyph(gfx, '\u662f', (240 - labelWidth) >> 1, itemY + 1);
				gfx.setColor(0xF8DD36);
				itemY += 16;
				if (!yesSelected)
				{
					gfx.setColor(0x261F31);
					gfx.fillRect(frameX + 3, itemY, width, 16);
					gfx.setColor(0xED5C0B);
				}
				labelWidth = this.font.getCharAdvance('\u5426');
				font.drawGlyph(gfx, '\u5426', (240 - labelWidth) >> 1, itemY + 1);
			}
			break;
		case MODE_LIST:
			
			boxX = (240 - maxLineWidth) >> 1;
			int itemX = boxX;
			int itemY = listY + 7;
			
			boxWidth = textWidth + 22;
			boxHeight = textHeight + 14;
			
			if (animating)
			{
				drawSliding(gfx, listX, listY, boxWidth, boxHeight);
			}
			else
			{
				drawFramedPanel(gfx, listX, listY, boxWidth, boxHeight);

				int index = 0;

				gfx.setColor(0xF8DB35);
				
				// minX centres the textWidth column on x = 120. Rows start at boxX, centred on the
				// widest row, unless that is left of minX. Example: maxLineWidth 230, textWidth
				// 225 give boxX 5, minX 8, rows at x 8.
				int minX = 120 - (textWidth >> 1);
				if (boxX < minX)
					itemX = minX;

				font.drawWrapColored(gfx, listTitle, textWidth, minX, itemY, 0xF8DB35, 0xF8382F, 0x3C2A20);

				itemY += font.measureWrappedHeight(listTitle, textWidth);
				
				int top = itemY;
				
				// Rows before scrollOffset are still walked to advance index, because all rows
				// live in one array. Only rows scrollOffset to pageSize + scrollOffset - 1 are
				// drawn.
				int count = segmentLengths.length;
				if (pageSize != 0)
					count = pageSize + scrollOffset;
				
				for (int i = 0; i < count; i++)
				{
					// Low 16 bits only, since show(text, lengths) packed the width above them.
					int length = segmentLengths[i] & 0xFFFF;
					if (i < scrollOffset)
					{
						index += length;
					}
					else
					{
						int textColor;

						if (i == selectedIndex)
						{
							gfx.setColor(0x261F31);
							gfx.fillRect(minX - 3, itemY - 2, textWidth + 6, 16);

							textColor = 0xEB5F0A;
						}
						else
						{
							textColor = 0xFBDC36;
						}

						font.drawMarkup(gfx, text, index, length, itemX, itemY, textColor, 0xF8382F);

						index += length;

						itemY += 16;
					}
				}

				if (pageSize != 0)
				{
					// Bar length is pageSize rows of 16 px less 32, e.g. 96 for pageSize 8.
					font.drawScrollBar(gfx, listX + boxWidth + 6, top + 13, (pageSize << 4) - 32, selectedIndex, segmentLengths.length);
				}
			}
			break;
		case MODE_SELECT:
			// Each row is numbered from 1. The selected row is copied out for drawScrollingText.
			// Other rows are clipped to textWidth - 20 px, and the clip is reset to the full
			// screen after each.
			boxX = (240 - maxLineWidth) >> 1;
			
			itemY = listY + 7;
			boxWidth = textWidth + 22;
			boxHeight = textHeight + 14;
			
			if (animating)
			{
				drawSliding(gfx, listX, listY, boxWidth, boxHeight);
			}
			else
			{
				drawFramedPanel(gfx, listX, listY, boxWidth, boxHeight);

				int index = 0;

				gfx.setColor(0xF8DB35);
				
				int minX = 120 - (textWidth >> 1);
				
				// drawWrapColored's return value moves the rows below the title, plus a 16 px gap.
				itemY += font.drawWrapColored(gfx, listTitle, textWidth, minX, itemY, 0xF8DB35, 0xF8382F, 0x3C2A20);
				
				itemY += 16;
				
				int count = segmentLengths.length;
				if (pageSize != 0)
					count = pageSize + scrollOffset;
				
				for (int i = 0; i < count; i++)
				{
					int length = segmentLengths[i] & 0xFFFF;
					if (i < scrollOffset)
					{
						index += length;
					}
					else
					{
						int textColor;

						if (i == selectedIndex)
						{
							gfx.setColor(0x261F31);
							gfx.fillRect(minX - 3, itemY - 2, textWidth + 6, 16);

							textColor = 0xEB5F0A;
						}
						else
						{
							textColor = 0xFBDC36;
						}

						gfx.setColor(textColor);
						font.drawAlignedString(gfx, new StringBuffer().append(i + 1).append(".").toString(), boxX, itemY, 0);
						if (i == selectedIndex)
						{
							char[] rowText = new char[length];
							System.arraycopy(text, index, rowText, 0, length);
							font.drawScrollingText(gfx, rowText, boxX + 20, itemY, textWidth - 20, 11, textColor, 0xF8382F, 0xFFFFFFFF, 0);
						}
						else
						{
							gfx.setClip(boxX + 20, itemY, this.textWidth - 20, 16);

							font.drawMarkup(gfx, text, index, length, boxX + 20, itemY, textColor, 0xF8382F);

							gfx.setClip(0, 0, 240, 320);
						}
						index += length;
						itemY += 16;
					}
				}
			}
			break;
		case MODE_RATE:
			
			drawFramedPanel(gfx, 0, 0, 0, 0);

			int itemHeight = ((Image) null).getHeight() / 0;
			int top = ((Image) null).getHeight() >> 1;
			
			Draw.drawRegion(gfx, (Image) null, (240 - ((Image) null).getWidth()) >> 1, 8, 0, 0, ((Image) null).getWidth(), itemHeight);

			Draw.drawRegion(gfx, null, 0, 0 - top - 8, 0, 0, ((Image) null).getWidth(), top);

			Draw.drawRegion(gfx, null, 0 - ((Image) null).getWidth(), 0 - top - 6, 0, top, ((Image) null).getWidth(), top);
			break;
		}
	}
	
	/**
	 * Opens a plain message. lastClickTime is stamped so handlePointer's tap-anywhere confirm
	 * waits 500 on Clock.now.
	 */
	public final void show(char[] text)
	{
		paintCount = 0;
		mode = MODE_MESSAGE;
		
		setText(text, 0xFFFFFF);

		pendingKey = -1;
		Game.battle.lastClickTime = Clock.now;
	}

	public final void showString(String text)
	{
		show(text.toCharArray());
	}
	
	/**
	 * pendingKey is set after show() because show() resets it to -1.
	 */
	public final void showWithKey(char[] text, long key)
	{
		show(text);

		pendingKey = key;
	}
	
	/**
	 * Stores the text as one segment covering all of it, lays it out and starts the open animation
	 * from a 5 px box.
	 */
	private void setText(char[] text, int textColor)
	{
		animStep = 5;
		animating = true;
		
		this.text = text;
		segmentLengths = new int[1];
		segmentLengths[0] = text.length;

		segmentColors = new int[1];
		segmentColors[0] = 0xFFFFFF;

		layoutText();
		
		openTime = Clock.now;
	}
	
	/**
	 * Wraps text at 203 px: '{' and '}' have no width, and '&' or '|' force a break. Example: 17
	 * chars of 12 px give 204 > 203 on the 17th, so textWidth is 203 and textHeight 32.
	 */
	private void layoutText()
	{
		textWidth = 0;
		textHeight = 0;
		scrollY = 0;

		int lineWidth = 0;
		
		for (int i = 0, length = text.length; i < length; )
		{
			char oneChar = text[i];
			if (oneChar == '{' || oneChar == '}')
			{
				i++;
				continue;
			}
			
			if (oneChar != '&' && oneChar != '|')
			{
				int charWidth = font.getCharAdvance(oneChar);
				
				if (lineWidth + charWidth > 200 + BOX_BORDER)
				{
					textWidth = 200 + BOX_BORDER;
					lineWidth = charWidth;
					textHeight += 16;
				}
				else
				{
					lineWidth += charWidth;
				}
				
				i++;
			}
			else
			{
					textHeight += 16;

					if (textWidth < lineWidth)
						textWidth = lineWidth;
					
					lineWidth = 0;
					i++;
			}
		}
		
		// The last line counts only if it has width, so text ending in '&' adds no empty row.
		if (lineWidth > 0)
			textHeight += 16;

		if (textWidth < lineWidth)
			textWidth = lineWidth;
	}
	
	/**
	 * handleKey has no hint case, so a hint ends only by update()'s timeout or a direct close().
	 */
	public final void showHint(char[] text)
	{
		mode = MODE_HINT;
		setText(text, 0xFFFFFF);

		openTime = Clock.now;
	}
	
	/**
	 * Builds a gain or loss message for an item. Kinds 1 to 5 get one line with the description in
	 * braces. Other kinds get four segments: label, count, description and, when gained, the name
	 * after a line break.
	 */
	public final void showItem(boolean gained, Skill item, int itemKind, int count)
	{
		openTime = Clock.now;
		mode = MODE_MESSAGE;
		
		switch (item.template.kind)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			StringBuffer buffer = new StringBuffer();

			int textId = 25;
			if (gained)
			{
				textId = 24;
			}
			buffer.append(TextTable.getInstance().getText((short) textId));
			
			buffer.append(" {").append(item.template.description).append("}\uff0c").append(item.getDescription());
			text = buffer.toString().toCharArray();
			
			layoutText();
			break;
		default:
			segmentLengths = new int[4];
			segmentColors = new int[4];
			
			buffer = new StringBuffer();

			textId = 25;
			if (gained)
			{
				textId = 24;
			}
			buffer.append(TextTable.getInstance().getText((short) textId));

			// Segment lengths come from buffer growth: a 4-char label followed by " 3 " gives
			// segmentLengths[1] = 3.
			segmentLengths[0] = buffer.length();

			segmentColors[0] = 0x73E2F5;
			
			buffer.append(' ').append(count).append(' ');

			segmentLengths[1] = buffer.length() - segmentLengths[0];

			segmentColors[1] = 0xFF0000;

			buffer.append("{").append(item.template.description).append("}");

			segmentLengths[2] = item.template.description.length;

			// getColorFor's result is parsed as a hex colour.
			segmentColors[2] = Integer.parseInt(item.getColorFor(itemKind), 16);
			
			if (gained)
			{
				buffer.append('&');
				segmentLengths[3] = 0;
				
				buffer.append(item.template.name);
				// The + 1 counts the '&' break; when not gained, this segment keeps length 0.
				segmentLengths[3] += item.template.name.length + 1;
			}

			segmentColors[3] = 0xFFFFFF;

			text = buffer.toString().toCharArray();
			break;
		}
		
		layoutText();
		// Set directly because this path does not go through setText.
		animating = true;
		animStep = 5;
	}
	
	/**
	 * The first answer is preselected on each open.
	 */
	public final void showChoice(char[] text)
	{
		mode = MODE_CHOICE;
		yesSelected = true;

		setText(text, 0xFFFFFF);
	}
	
	public final void showList(char[] text, char[] title, int[] textLengths)
	{
		selectedIndex = 0;
		scrollOffset = 0;
		pageSize = 0;
		
		// listTitle must be set before show(text, lengths), which measures them.
		listTitle = title;
		show(text, textLengths);
		selectedFlags = new int[textLengths.length];
		animating = true;
		animStep = 5;
		
		// Centres the box including its 22 and 14 px margins. Example: textWidth 150, textHeight
		// 96 give (34, 105).
		listX = (240 - textWidth - 22) >> 1;
		listY = (320 - textHeight - 14) >> 1;
	}
	
	/**
	 * Measures the title, capped at 225 px and wrapped, then each row. Rows up to 225 px widen
	 * textWidth. textHeight grows 16 per row until the next would pass 160; that row's index
	 * becomes pageSize. Example: title 16 px, nine rows reach 160, so row 9 sets pageSize 9.
	 */
	private void show(char[] text, int[] textLengths)
	{
		mode = MODE_LIST;
		this.text = text;
		segmentLengths = textLengths;
		
		int maxWidth = 225;
		
		textWidth = font.measureRange(listTitle, 0, listTitle.length);

		if (textWidth > maxWidth)
		{
			textWidth = maxWidth;
			
			textHeight = font.measureWrappedHeight(listTitle, textWidth);
		}
		else
		{
			textHeight = 16;
		}
		
		maxLineWidth = 0;
		
		int offset = 0;
		
		for (int i = 0, count = textLengths.length; i < count; i++)
		{
			int length = textLengths[i];
			int textWidth = font.measureRange(text, offset, length);
			
			if (textWidth > this.textWidth && textWidth <= maxWidth)
			{
				this.textWidth = textWidth;
			}
			if (textWidth > maxLineWidth)
				maxLineWidth = textWidth;

			if (pageSize == 0)
			{
				if (textHeight + 16 > 160)
					pageSize = i;
				else
					textHeight += 16;

			}
			offset += length;
			// Writes the width into the caller's array, which paint later masks off.
			textLengths[i] |= textWidth << 16;
		}
	}
	
	/**
	 * Grows the box from its vertical centre by 20 px per call. Example: height 62 draws 5, 25 and
	 * 45, then stops and lets the full dialog draw.
	 */
	private final void drawSliding(Graphics gfx, int x, int y, int width, int height)
	{
		if (animating)
		{
			drawBox(gfx, x, y + ((height - animStep) >> 1), width, animStep);
			
			animStep += 20;
			if (animStep >= height)
			{
				animStep = 5;
				animating = false;
			}
		}
	}
	
	private static void drawBox(Graphics gfx, int x, int y, int width, int height)
	{
		drawPanel(gfx, x, y, width, height, 0x2F2D2E);
	}

	/**
	 * Fills the area, then draws a black outline and a light one 1 px inside it; the width - 1 and
	 * height - 1 keep both within the area.
	 */
	public static void drawPanel(Graphics gfx, int x, int y, int width, int height, int fillColor)
	{
		gfx.setColor(fillColor);
		gfx.fillRect(x, y, width, height);
		
		gfx.setColor(0);
		gfx.drawRect(x, y, width - 1, height - 1);

		gfx.setColor(0xFEF9D9);
		gfx.drawRect(x + 1, y + 1, width - 3, height - 3);
	}

	/**
	 * A plain panel plus the top corner image, drawn once as is and once mirrored and anchored by
	 * its right edge.
	 */
	public static void drawFrame(Graphics gfx, int x, int y, int width, int height)
	{
		drawBox(gfx, x, y, width, height);

		int regionWidth = frameImage.getWidth();
		int regionHeight = frameImage.getHeight();

		gfx.drawImage(frameImage, x - FRAME_GAP, y - FRAME_GAP, 0);

		Draw.drawRegion(gfx, frameImage, 0, 0, regionWidth, regionHeight, Sprite.TRANS_MIRROR, x + width + FRAME_GAP, y - FRAME_GAP, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Adds the bottom corners by flipping the same image, so one asset serves all four corners.
	 */
	public static void drawFramedPanel(Graphics gfx, int x, int y, int width, int height)
	{
		drawFrame(gfx, x, y, width, height);

		int regionWidth = frameImage.getWidth();
		int regionHeight = frameImage.getHeight();

		Draw.drawRegion(gfx, frameImage, 0, 0, regionWidth, regionHeight, Sprite.TRANS_MIRROR_ROT180, x - FRAME_GAP, y + height + FRAME_GAP, Graphics.LEFT | Graphics.BOTTOM);

		Draw.drawRegion(gfx, frameImage, 0, 0, regionWidth, regionHeight, Sprite.TRANS_ROT180, x + width + FRAME_GAP, y + height + FRAME_GAP, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/**
	 * Does nothing while pendingKey is set, so such messages end only via the matching key or tap.
	 */
	public final void close()
	{
		if (pendingKey >= 0)
			return;
		
		
		this.text = null;
		this.segmentLengths = null;
		
		this.segmentColors = null;
		
		int oldMode = this.mode;
		this.mode = 0;
		
		// A choice dialog skips the script event, since handleKey calls onYes() or onNo()
		// itself.
		if (oldMode != MODE_CHOICE)
		{
			if (listener == null)
				return;
			
			ScriptRunner script;
			if ((script = listener.getWaitingScript()) != null)
				script.onSignal(0, 0, null);
		}
	}
	
	/**
	 * Draws five bars on a common bottom edge at y 160, 13 px apart and 3 px taller each, filling
	 * those up to music.volume. Example: volume 3 fills bars at x 104, 117 and 130, 10, 13 and 16
	 * px tall.
	 */
	public final void drawVolume(Graphics gfx, int left, int frameColor, int fillColor)
	{
		gfx.setColor(0xFFFFFF);
		
		font.drawCharsAt(gfx, volumeLabel, 64, 160 - 11);

		int x = 104;
		int volume = music.volume;
		int height = 10;

		for (int i = 1; i <= 5; i++)
		{
			gfx.setColor(frameColor);
			gfx.drawRect(x, 160 - height, 9 + 1, height);

			if (i <= volume)
			{
				gfx.setColor(fillColor);
				gfx.fillRect(x + 1, 160 - height + 1, 9, height - 1);
			}

			x += 13;
			height += 3;
		}
	}

	/**
	 * Draws a bar totalWidth wide with the arrow image as its left cap and a mirrored copy as its
	 * right cap. The middle is filled and edged with stripe lines. Example: x 20, width 200, 10 px
	 * arrow: middle from 30, 180 wide, right cap ending at 220.
	 */
	public static void drawTitleBar(Graphics gfx, int x, int y, int totalWidth)
	{
		x = x + arrowImage.getWidth();

		totalWidth = totalWidth - (arrowImage.getWidth() << 1);
		int startX = x;
		int middleWidth = totalWidth;
		x = startX + middleWidth - 1;
		int top = y;

		gfx.setColor(0x565253);
		gfx.fillRect(startX, y, middleWidth, arrowImage.getHeight());

		gfx.setColor(0x130B09);
		gfx.drawLine(startX, y, x, y);
		y++;

		gfx.setColor(0x897663);
		gfx.drawLine(startX, y, x, y);
		y++;

		gfx.setColor(0x130B09);
		gfx.drawLine(startX, y, x, y);
		y++;

		gfx.setColor(0x867B6B);
		gfx.drawLine(startX, y, x, y);

		y = top + arrowImage.getHeight() - 1;

		gfx.setColor(0x130B09);
		gfx.drawLine(startX, y, x, y);

		y--;

		gfx.setColor(0x383838);
		gfx.drawLine(startX, y, x, y);

		y--;

		gfx.setColor(0x281212);
		gfx.drawLine(startX, y, x, y);

		gfx.drawImage(arrowImage, startX - arrowImage.getWidth(), top, 0);

		Draw.drawRegion(gfx, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, startX + middleWidth + arrowImage.getWidth(), top, Graphics.TOP | Graphics.RIGHT);
	}
}
