/*
 * Runs the paid text-message purchase screen: a menu of purchasable items, a confirmation panel,
 * the billing prompts and a result panel, all drawn and driven by one set of boolean panel flags.
 * The purchase table is loaded once from a resource, and unlock flags and send counts are saved to
 * and restored from record stores. Selecting a menu row calls setSmsType, then startSms, which
 * either grants a free item at once or opens a confirmation that leads to sendSms. The billing
 * object calls back through remindProcess after each message and remindResult at the end, and
 * those callbacks advance the progress counters, persist them and switch the visible panel. Key
 * presses and pointer taps go to the first panel whose flag is set; touches are mapped onto the
 * same key codes.
 */
package com.fs.arpg;

import cost.Cost;
import cost.CostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SmsScreen implements CostListener {
	private boolean mainMenuActive;
	boolean confirmPending;
	private boolean textPanelShown;
	private int panelHeight = 110;
	/**
	 * Lines of text that fit in the panel after 10 pixels of padding; with a 12-pixel font, (110 -
	 * 10) / 12 = 8.
	 */
	private int visibleLineCount = (panelHeight - 10) / BitmapFont.defaultFont.getHeight();
	private int scrollOffset;
	public ScriptRunner listener;
	private char[][] menuLabels;
	private int selectedIndex;
	/**
	 * Purchase type for each menu row, passed to setSmsType; row 0 opens the shop instead, and
	 * rows 3, 4 and 5 map to types 8, 5 and 6.
	 */
	private int[] menuIds = {0, 1, 3, 8, 5, 6, 7};
	private int menuCount = menuIds.length;
	private char[] leftKeyLabel;
	private char[] rightKeyLabel;
	private char[] sendLeftLabel;
	private char[] sendRightLabel;
	private char[] confirmLeftLabel;
	private char[] confirmRightLabel;
	private char[] messageText;
	private char[] altMessageText;
	private BitmapFont textRenderer;
	private int smsCount;
	private char[][] smsTitles;
	/**
	 * One entry per purchase title: the low 16 bits give the slot in the address, text, price and
	 * unit arrays, and bit 16 is set when a second channel follows that slot.
	 */
	private int[] smsSlotMap;
	private int carrierId;
	private char[][] smsAddresses;
	private char[][] smsTexts;
	private int[] smsPrices;
	private int[] smsUnits;
	/**
	 * Units already sent toward each title's full price; remindProcess adds to it and sets it back
	 * to 0 once price times units is reached.
	 */
	private int[] smsProgress;
	/**
	 * Running total of units sent across all titles, saved next to smsProgress.
	 */
	private int sentTotal;
	private int currentSms;
	static boolean hasTripleExp;
	static boolean hasTripleGold;
	static boolean hasDragonFly;
	private static boolean freeUnlock;
	static boolean allStoryUnlocked;
	private static int savedValue1;
	private static int savedValue2;
	private static int savedValue3;
	private static int savedValue4;
	/**
	 * Id of the settings record once it is known, so saveSettings overwrites that record instead
	 * of adding another; -1 means none yet.
	 */
	private int recordId = -1;
	private boolean errorShown = false;
	
	boolean warningShown;
	private char[] warningText;
	private int warningScroll = 0;

	boolean costPromptShown;
	private char[] promptText;
	private char[] sendPromptText;
	private char[] cancelLabel;
	private char[] okLabel;

	boolean resultShown;
	private char[] resultText;

	private boolean dialogOpen;
	private char[][] rowTexts;
	private int frameCounter;
	private int dialogOffset;
	private boolean subDialogOpen;
	int smsType;
	private Image arrowImage;
	private boolean backgroundDrawn = false;
	private int extraCount;
	private String extraInfo;
	/**
	 * When non-zero, replaces the table's unit count for each message in sendSms and
	 * remindProcess.
	 */
	private int unitOverride;

	public SmsScreen() {
		String[] labels = new String[1];
		labels[0] = "";
	}

	/**
	 * Clears the dialog, has the billing object prepare its data, then starts the purchase for the
	 * given type. Type 0 is skipped when all story content is already unlocked: the stat is set
	 * and a paused listener is released at once. For every other case the type is used directly as
	 * the index into smsSlotMap, so the table loaded from /sms.fs must hold an entry for it.
	 */
	public final void setSmsType(int type) {
		this.smsType = type;
		this.dialogOpen = false;
		Game.costTracker.initSmsData();
		String statName = new String(TextTable.getInstance().getText((short)113));
		switch(this.smsType) {
		case 0:
			if(allStoryUnlocked) {
				Game.setStat(statName, 1);
				if(this.listener != null && this.listener.paused) {
					this.listener.onSignal(0, 0, (String)null);
				}
				return;
			} else {
				this.currentSms = 0;
				this.startSms(this.currentSms);
				return;
			}
		case 1:
			this.currentSms = 1;
			this.startSms(this.currentSms);
			return;
		case 2:
			this.currentSms = 2;
			this.startSms(this.currentSms);
			return;
		case 3:
			this.currentSms = 3;
			this.startSms(this.currentSms);
			return;
		case 4:
			this.currentSms = 4;
			this.startSms(this.currentSms);
			return;
		case 5:
			this.currentSms = 5;
			this.startSms(this.currentSms);
			return;
		case 6:
			this.currentSms = 6;
			this.startSms(this.currentSms);
			return;
		case 7:
			this.currentSms = 7;
			this.startSms(this.currentSms);
			return;
		case 8:
			this.currentSms = 8;
			this.startSms(this.currentSms);
		default:
		}
	}

	/**
	 * Sets a stat for each unlock flag currently held, so flags restored by loadSettings show up
	 * in the game's stats again.
	 */
	public static void showUnlockedFeatures() {
		if(freeUnlock) {
			Game.setStat("免费开启", 1);
		}
		if(allStoryUnlocked) {
			Game.setStat("全部剧情", 1);
		}
		if(hasTripleExp) {
			Game.setStat("开启三倍经验", 1);
		}
		if(hasTripleGold) {
			Game.setStat("开启三倍金钱", 1);
		}
		if(hasDragonFly) {
			Game.setStat("开启驭龙", 1);
		}
	}

	/**
	 * Reads the five unlock flags and four saved ints from the first readable record, and
	 * remembers that record's id for saveSettings. If the store is empty or reading throws, the
	 * flags keep their current values.
	 */
	private void loadSettings() {
		try {
			RecordStore store;
			int numRecords;
			if((numRecords = (store = RecordStore.openRecordStore("knightssms", true)).getNumRecords()) == 0) {
				return;
			}

			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while(enumeration.hasNextElement()) {
				int nextRecordId = enumeration.nextRecordId();
				// Set before the read, so even a record that fails to parse is the one later
				// overwritten.
				this.recordId = nextRecordId;
				byte[] record;
				if((record = store.getRecord(nextRecordId)) == null) {
					continue;
				}

				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream dataStream;
				// The field order here must match the write order in saveSettings: five booleans,
				// then four ints.
				allStoryUnlocked = (dataStream = new DataInputStream(byteStream)).readBoolean();
				freeUnlock = dataStream.readBoolean();
				hasDragonFly = dataStream.readBoolean();
				hasTripleExp = dataStream.readBoolean();
				hasTripleGold = dataStream.readBoolean();
				savedValue1 = dataStream.readInt();
				savedValue2 = dataStream.readInt();
				savedValue3 = dataStream.readInt();
				savedValue4 = dataStream.readInt();
				dataStream.close();
				byteStream.close();
				break;
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the unlock flags and saved ints in the layout loadSettings reads. Exceptions are
	 * swallowed, so a failed save leaves the previous record as it was.
	 */
	public final void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("knightssms", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(byteStream)).writeBoolean(allStoryUnlocked);
			dataStream.writeBoolean(freeUnlock);
			dataStream.writeBoolean(hasDragonFly);
			dataStream.writeBoolean(hasTripleExp);
			dataStream.writeBoolean(hasTripleGold);
			dataStream.writeInt(savedValue1);
			dataStream.writeInt(savedValue2);
			dataStream.writeInt(savedValue3);
			dataStream.writeInt(savedValue4);
			byte[] bytes = byteStream.toByteArray();
			// The first save adds a record and keeps its id; later saves replace that same record.
			if(this.recordId < 0) {
				this.recordId = store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(this.recordId, bytes, 0, bytes.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the progress array and sentTotal into record 1 of a separate store as a short length,
	 * one short per title, then a short total.
	 */
	private void saveSmsCounts() {
		try {
			RecordStore store;
			// An empty store gets a 2-byte placeholder first, so record 1 exists for the setRecord
			// call below.
			if((store = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
				byte[] placeholder = new byte[2];
				store.addRecord(placeholder, 0, placeholder.length);
			}

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(byteStream)).writeShort(this.smsProgress.length);
			int length = this.smsProgress.length;

			for(int index = 0; index < length; ++index) {
				dataStream.writeShort(this.smsProgress[index]);
			}

			dataStream.writeShort(this.sentTotal);
			byte[] bytes = byteStream.toByteArray();
			store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores smsProgress and sentTotal from record 1; with no record the zeroed array from
	 * loadSmsTable is kept.
	 */
	private void loadSmsCounts() {
		try {
			RecordStore store;
			if((store = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
				return;
			}

			byte[] record = store.getRecord(1);
			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(record));
			// The array is rebuilt with the stored length, which replaces the one sized from the
			// purchase table.
			this.smsProgress = new int[dataStream.readShort()];
			int length = this.smsProgress.length;

			for(int index = 0; index < length; ++index) {
				this.smsProgress[index] = dataStream.readShort();
			}

			this.sentTotal = dataStream.readShort();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads labels, soft-key captions and the arrow image, then the purchase table, the saved
	 * unlock flags and the saved counts, in that order. The order matters: the unlock check at the
	 * end reads smsPrices, and loadSmsCounts must run after loadSmsTable so that saved progress
	 * replaces the zeroed array.
	 */
	public final void loadResources() {
		TextTable textTable = TextTable.getInstance();
		this.menuLabels = new char[this.menuCount][];

		// Rows 1 to 6 take consecutive text ids 85 to 90; row 0 is set separately below.
		for(int index = 1; index < this.menuCount; ++index) {
			this.menuLabels[index] = textTable.getText((short)(index + 84));
		}

		this.menuLabels[0] = textTable.getText((short)94);
		this.leftKeyLabel = textTable.getText((short)27);
		this.rightKeyLabel = textTable.getText((short)28);
		this.textRenderer = BitmapFont.getInstance();
		textTable.getText((short)100);
		this.warningText = textTable.getText((short)107);
		textTable.getText((short)1);
		textTable.getText((short)2);
		this.sendPromptText = "是否发送".toCharArray();
		this.cancelLabel = textTable.getText((short)108);
		this.okLabel = textTable.getText((short)109);

		try {
			// The soft-key captions are UTF-8 byte arrays defined on CostListener; if decoding
			// throws, the labels stay null and drawButton skips them.
			this.sendLeftLabel = (new String(CostListener.sendLeftSoftKey, "UTF-8")).toCharArray();
			this.sendRightLabel = (new String(CostListener.sendRightSoftKey, "UTF-8")).toCharArray();
			this.confirmLeftLabel = (new String(CostListener.confirmLeftSoftKey, "UTF-8")).toCharArray();
			this.confirmRightLabel = (new String(CostListener.confirmRightSoftKey, "UTF-8")).toCharArray();
		} catch (Exception e) {
		}

		ImageCache imageCache;
		(imageCache = ImageCache.getInstance()).getImage((short)160);
		this.arrowImage = imageCache.getImage((short)132);
		this.loadSmsTable();
		this.loadSettings();
		this.loadSmsCounts();
		// When the first title is free (price times units is 0), all story content counts as
		// unlocked without a purchase.
		if(!allStoryUnlocked && this.smsPrices[0] * this.smsUnits[0] == 0) {
			allStoryUnlocked = true;
		}

	}

	/**
	 * Decodes /sms.fs as a short title count, a short carrier id, then for each title a UTF title,
	 * address, text, short price, short units and a flag for an optional second channel. For
	 * example, a first title with a second channel and a second title without one gives slot map
	 * values 65536 and 2 and three slots in all. If reading throws, the method returns and the
	 * table fields keep whatever they held before.
	 */
	private final void loadSmsTable() {
		try {
			byte[] data = Draw.decode(Draw.readResource("/sms.fs"));
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			this.smsCount = dataStream.readShort();
			this.carrierId = dataStream.readShort();
			// Each title can take at most two slots, so twice the title count is enough for the
			// scratch arrays.
			int capacity = this.smsCount << 1;
			this.smsTitles = new char[this.smsCount][];
			this.smsSlotMap = new int[this.smsCount];
			char[][] addresses = new char[capacity][];
			char[][] texts = new char[capacity][];
			int[] prices = new int[capacity];
			int[] units = new int[capacity];
			int slot = 0;

			for(int index = 0; index < this.smsCount; ++index) {
				this.smsTitles[index] = dataStream.readUTF().toCharArray();
				addresses[slot] = dataStream.readUTF().toCharArray();
				texts[slot] = dataStream.readUTF().toCharArray();
				prices[slot] = dataStream.readShort();
				units[slot] = dataStream.readShort();
				this.smsSlotMap[index] = slot++;
				// an optional second channel follows; bit 16 of the slot map flags it
				if(dataStream.readBoolean()) {
					addresses[slot] = dataStream.readUTF().toCharArray();
					texts[slot] = dataStream.readUTF().toCharArray();
					prices[slot] = dataStream.readShort();
					units[slot] = dataStream.readShort();
					this.smsSlotMap[index] |= 65536;
					++slot;
				}
			}

			// The scratch arrays are trimmed to the slots actually used.
			this.smsProgress = new int[this.smsCount];
			this.smsAddresses = new char[slot][];
			System.arraycopy(addresses, 0, this.smsAddresses, 0, slot);
			this.smsTexts = new char[slot][];
			System.arraycopy(texts, 0, this.smsTexts, 0, slot);
			this.smsPrices = new int[slot];
			System.arraycopy(prices, 0, this.smsPrices, 0, slot);
			this.smsUnits = new int[slot];
			System.arraycopy(units, 0, this.smsUnits, 0, slot);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Opens the main menu on its first row and asks for the background to be drawn again.
	 */
	public final void reset() {
		this.mainMenuActive = true;
		this.backgroundDrawn = false;
		this.selectedIndex = 0;
	}

	/**
	 * Draws every panel whose flag is set, in a fixed order: main menu, result, confirmation or
	 * text panel, cost prompt and warning. Later panels paint over earlier ones.
	 */
	public final void paint(Graphics g) {
		if(this.mainMenuActive) {
			DialogBox.drawFrame(g, 33, 50, 176, 220);
			this.drawButtonBar(g, 33, 50, 176, 220, this.leftKeyLabel, this.rightKeyLabel);
			int rowY = 70;

			// Rows are 25 pixels apart starting at y 70; the selected row gets a highlight bar,
			// two arrows and its own text color.
			for(int index = 0; index < this.menuCount; ++index) {
				if(index == this.selectedIndex) {
					g.setColor(2498353);
					g.fillRect(37, rowY - 3, 167, 16);
					Draw.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, 53, rowY - 2, 0);
					Draw.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, 189, rowY - 2, 24);
					g.setColor(15490572);
				} else {
					g.setColor(16309045);
				}

				this.textRenderer.drawCenteredText(g, this.menuLabels[index], 120, rowY);
				rowY += 25;
			}

			// Cycles from 0 through 5, one step per frame.
			this.frameCounter++;
			if(this.frameCounter >= 6) {
				this.frameCounter = 0;
			}
		}

		if(this.resultShown) {
			g.setColor(0);
			g.drawRect(0, 37, 240, 247);
			g.setColor(4100866);
			g.drawRect(1, 38, 238, 245);
			g.drawRect(2, 39, 236, 243);
			g.setColor(2370090);
			g.fillRect(3, 40, 234, 241);
			g.setColor(9554832);
			BitmapFont.drawWrappedNative(g, this.resultText, 5, 42, 230);
			this.drawButtonBar(g, 0, 37, 240, 247, this.confirmLeftLabel, this.confirmRightLabel);
		}

		if(this.confirmPending || this.textPanelShown) {
			drawTitleBar(g, 37, 247);
			if(this.textPanelShown) {
				g.setColor(6970711);
				// Each step of scrollOffset moves the text up by one font height.
				this.textRenderer.drawPagedText(g, this.altMessageText, 10, 57, 192, 57 - this.scrollOffset * BitmapFont.defaultFont.getHeight(), 220, 15859573, -1, true);
				this.drawButton(g, this.leftKeyLabel, 102, 254);
			} else {
				this.textRenderer.drawPagedText(g, this.messageText, 15, 57, 192, 57 - this.scrollOffset * BitmapFont.defaultFont.getHeight(), 220, 15859573, -1, true);
				// In scene 2, while more pages remain, only the right key is drawn, so the send
				// key appears only on the last page; onKeyPressed ignores the left key in that
				// state as well.
				if(Game.currentScene == 2 && this.textRenderer.pageCount != 0 && (this.textRenderer.pageCount == 0 || this.scrollOffset < this.textRenderer.pageCount - 1)) {
					this.drawButtonBar(g, 0, 37, 240, 247, (char[])null, this.rightKeyLabel);
				} else {
					this.drawButtonBar(g, 0, 37, 240, 247, this.sendLeftLabel, this.sendRightLabel);
				}

				if(this.subDialogOpen) {
					this.drawConfirmDialog(g);
				}
			}
		}

		if(this.costPromptShown) {
			drawTitleBar(g, 37, 247);
			this.textRenderer.drawPagedText(g, this.promptText, 10, 57, 192, 57 - this.scrollOffset * BitmapFont.defaultFont.getHeight(), 220, 16764721, 4203265, true);
			if(Game.currentScene == 2 && this.textRenderer.pageCount != 0 && (this.textRenderer.pageCount == 0 || this.scrollOffset < this.textRenderer.pageCount - 1)) {
				this.drawButtonBar(g, 0, 37, 240, 247, (char[])null, this.rightKeyLabel);
			} else {
				this.drawButtonBar(g, 0, 37, 240, 247, this.sendLeftLabel, this.sendRightLabel);
			}

			if(this.subDialogOpen) {
				this.drawConfirmDialog(g);
			}
		}

		if(this.warningShown) {
			g.setColor(16777215);
			g.fillRect(48, 131, 144, 53);
			g.setColor(3943975);
			g.fillRect(50, 133, 140, 49);
			g.setColor(16777215);
			// the last three characters are revealed one by one as an animated ellipsis
			this.textRenderer.drawCentered(g, this.warningText, 0, this.warningText.length - 3 + this.warningScroll, 120, 137);
			g.setColor(16711680);
			this.textRenderer.drawCenteredText(g, "请勿退出游戏".toCharArray(), 120, 152);
			this.textRenderer.drawCenteredText(g, "以免无法正常计费".toCharArray(), 120, 167);
			// Steps through 0, 1 and 2 on each frame, then starts again.
			this.warningScroll++;
			if(this.warningScroll >= 3) {
				this.warningScroll = 0;
			}
		}

	}

	/**
	 * Places the two buttons 30 pixels above the bottom edge: one 6 pixels from the left, the
	 * other 43 pixels in from the right (37 wide plus 6 margin).
	 */
	private final void drawButtonBar(Graphics g, int x, int y, int width, int height, char[] leftLabel, char[] rightLabel) {
		g.setColor(16777215);
		int buttonY = y + height - 30;
		this.drawButton(g, leftLabel, x + 6, buttonY);
		this.drawButton(g, rightLabel, x + width - 6 - 37, buttonY);
	}

	/**
	 * Draws a 37 by 19 button with a two-pixel border and a shadowed label centered inside it; a
	 * null label draws nothing.
	 */
	private final void drawButton(Graphics g, char[] label, int x, int y) {
		if(label == null) {
			return;
		}
		g.setColor(4268801);
		g.drawRect(x, y, 37, 19);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, 35, 17);
		g.setColor(15113249);
		g.fillRect(x + 2, y + 2, 34, 16);
		int labelWidth = this.textRenderer.measureChars(label);
		// With a 21-pixel label, (37 - 21) >> 1 = 8 pixels of left inset.
		this.textRenderer.drawShadowed(g, label, x + (37 - labelWidth >> 1), y + 5, 16379310, 0);
	}

	/**
	 * Fills a full-width 240-pixel panel of the given height with a 10-pixel banded border at the
	 * top and the same bands in mirrored order at the bottom.
	 */
	private static void drawTitleBar(Graphics g, int top, int height) {
		int y = top;
		g.setColor(1712964);
		g.fillRect(0, top, 240, 2);
		y += 2;
		g.setColor(16283729);
		g.drawLine(0, y, 240, y);
		g.setColor(9522749);
		++y;
		g.fillRect(0, y, 240, 5);
		g.setColor(0);
		y += 5;
		g.drawLine(0, y, 240, y);
		g.setColor(3489341);
		++y;
		g.drawLine(0, y, 240, y);
		++y;
		g.setColor(5858146);
		g.fillRect(0, y, 240, height - 10);
		// The bottom bands start 9 pixels above top plus height and mirror the top bands in
		// reverse order.
		int bottom = top + height - 9;
		g.setColor(3489341);
		g.drawLine(0, bottom, 240, bottom);
		++bottom;
		g.setColor(0);
		g.drawLine(0, bottom, 240, bottom);
		++bottom;
		g.setColor(9522749);
		g.fillRect(0, bottom, 240, 5);
		bottom += 5;
		g.setColor(16283729);
		g.drawLine(0, bottom, 240, bottom);
		g.setColor(1712964);
		++bottom;
		g.fillRect(0, bottom, 240, 2);
	}

	/**
	 * Routes a key to the first active panel in the order warning, cost prompt, text panel,
	 * confirmation, result and main menu. Keys 50, 56 and 53 are the MIDP number keys 2, 8 and 5
	 * and act the same as -1, -2 and -5.
	 */
	public final void onKeyPressed(int key) {
		// All input is ignored while the billing warning is up; remindProcess or remindResult
		// clears it.
		if(this.warningShown) {
			return;
		}
		if(this.costPromptShown) {
			// In the "send?" sub-dialog, -6 lets billing go on and shows the warning, and -7 only
			// closes the sub-dialog.
			if(this.subDialogOpen) {
				switch(key) {
				case -7:
					this.subDialogOpen = false;
					return;
				case -6:
					Game.costTracker.continueCost(true);
					this.warningShown = true;
					return;
				default:
					return;
				}
			}

			switch(key) {
			case -7:
				Game.costTracker.continueCost(false);
				return;
			case -6:
				// In scene 2 the send dialog can only be opened from the last page of the text,
				// matching what paint draws.
				if(Game.currentScene == 2 && this.textRenderer.pageCount != 0 && this.scrollOffset < this.textRenderer.pageCount - 1) {
					return;
				}

				this.subDialogOpen = true;
				return;
			case -2:
			case 56:
				if(this.textRenderer.pageCount != 0 && this.scrollOffset < this.textRenderer.pageCount - 1) {
					++this.scrollOffset;
				}

				return;
			case -1:
			case 50:
				if(this.textRenderer.pageCount != 0 && this.scrollOffset > 0) {
					--this.scrollOffset;
				}
			default:
				return;
			}
		} else if(this.textPanelShown) {
			// Any confirm key closes the text panel. After a failed type 2 purchase the story text
			// is shown instead, and the listener is kept rather than released.
			switch(key) {
			case -6:
			case -5:
			case 53:
				this.textPanelShown = false;
				if(this.errorShown && this.smsType == 2) {
					Game.battle.showStory("迪诺的墓碑上写着：|迪诺带领的军队骁勇善战|与魔族进行殊死的战斗|不想此次却遭受到毁灭性的打击|胜利的曙光再次被魔族气息所笼罩|风雨中的王国危机四伏|可惜英雄们前进的脚步就此终止……");
					return;
				}

				if(this.listener != null) {
					this.listener.onSignal(0, 0, (String)null);
					this.listener = null;
				}
			default:
				return;
			}
		} else if(this.confirmPending) {
			// Confirming in the sub-dialog sends for types 0 to 8; the default branch then closes
			// the sub-dialog as well.
			if(this.subDialogOpen) {
				switch(key) {
				case -7:
					this.subDialogOpen = false;
					return;
				case -6:
					switch(this.smsType) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						this.sendSms();
					default:
						this.subDialogOpen = false;
						return;
					}
				default:
					return;
				}
			}

			switch(key) {
			// Cancelling drops the confirmation, resets the dialog state and releases the
			// listener; for type 2 the story is shown too.
			case -7:
				this.confirmPending = false;
				this.dialogOpen = false;
				this.rowTexts = null;
				this.dialogOffset = 0;
				if(this.listener != null) {
					this.listener.onSignal(0, 0, (String)null);
					this.listener = null;
				}

				if(this.smsType == 2) {
					Game.battle.showStory("迪诺的墓碑上写着：|迪诺带领的军队骁勇善战|与魔族进行殊死的战斗|不想此次却遭受到毁灭性的打击|胜利的曙光再次被魔族气息所笼罩|风雨中的王国危机四伏|可惜英雄们前进的脚步就此终止……");
				}
				break;
			case -6:
				if(Game.currentScene == 2 && this.textRenderer.pageCount != 0 && this.scrollOffset < this.textRenderer.pageCount - 1) {
					return;
				}

				this.subDialogOpen = true;
				break;
			case -2:
			case 56:
				if(this.textRenderer.pageCount != 0 && this.scrollOffset < this.textRenderer.pageCount - 1) {
					++this.scrollOffset;
				}
				break;
			case -1:
			case 50:
				if(this.textRenderer.pageCount != 0 && this.scrollOffset > 0) {
					--this.scrollOffset;
				}
			default:
			}
		} else if(this.resultShown) {
			// In the result panel, -7 lets billing go on and shows the warning, and -6 gives up
			// the purchase.
			switch(key) {
			case -7:
				Game.costTracker.continueCost(true);
				this.warningShown = true;
				return;
			case -6:
				Game.costTracker.giveUpCost();
			default:
			}
		} else if(this.mainMenuActive) {
			// An open message box takes the key first, so notices such as "already unlocked" are
			// dismissed before the menu moves.
			if(Game.battle.messageBox.isOpen()) {
				Game.battle.messageBox.handleKey(key);
				return;
			}

			menu:
			switch(key) {
			case -7:
				this.mainMenuActive = false;
				break;
			case -6:
			case -5:
			case 53:
				// Rows 0, 3, 4 and 5 are handled here first; the other rows, and rows 3 to 5 once
				// their checks pass, go on to setSmsType.
				switch(this.selectedIndex) {
				// Row 0 opens a shop instead of a purchase, listing owned items 0 to 10, always
				// item 12, then owned items 100 to 120. That is at most 11 + 1 + 21 = 33 ids,
				// which fits the 50-entry buffer.
				case 0:
					Battle battle = Game.battle;
					short[] ids = new short[50];
					int count = 0;

					for(int id = 0; id <= 10; ++id) {
						if(Game.getItem((short)id) != null) {
							ids[count++] = (short)id;
						}
					}

					ids[count++] = 12;

					for(int id = 100; id < 121; ++id) {
						if(Game.getItem((short)id) != null) {
							ids[count++] = (short)id;
						}
					}

					short[] shopIds = new short[count];
					System.arraycopy(ids, 0, shopIds, 0, count);
					battle.menuScreen.openShop(shopIds);
					this.mainMenuActive = false;
					break menu;
				// Dragon flight cannot be bought before the session enables flight, or bought
				// twice.
				case 3:
					if(Game.battle.session.flightStatus == 0) {
						Game.battle.messageBox.showString("{驭龙飞行}功能还未开启，请耐心等待");
						break menu;
					}

					if(hasDragonFly) {
						Game.battle.messageBox.showString("已经开启了");
						break menu;
					}
					break;
				case 4:
					if(hasTripleGold) {
						Game.battle.messageBox.showString("已经开启了");
						break menu;
					}
					break;
				case 5:
					if(hasTripleExp) {
						Game.battle.messageBox.showString("已经开启了");
						break menu;
					}
					break;
				default:
					break;
				}

				// Maps the row to its purchase type; row 3, for example, starts type 8.
				this.setSmsType(this.menuIds[this.selectedIndex]);
				return;
			case -2:
			case 56:
				// Moving down from the last row wraps to the first, and moving up from the first
				// wraps to the last.
				if(this.selectedIndex < this.menuCount - 1) {
					++this.selectedIndex;
				} else {
					this.selectedIndex = 0;
				}
				break;
			case -1:
			case 50:
				if(this.selectedIndex > 0) {
					--this.selectedIndex;
				} else {
					this.selectedIndex = this.menuCount - 1;
				}
			default:
			}
		}
	}

	/**
	 * Maps taps onto the key codes onKeyPressed handles: soft-key buttons through hitTestButton,
	 * and two 24-pixel squares at x 211, y 47 and y 227 as the scroll-up and scroll-down keys.
	 */
	public final void onPointerPressed(int x, int y) {
		if(this.warningShown) {
			return;
		}
		if(this.costPromptShown) {
			if(this.subDialogOpen) {
				this.hitTestButton(x, y, 2, 212, 158, 26, 14);
				return;
			}

			// The cost prompt's left button is at x 5 and its right button at x 197, 36 by 18 at y
			// 221.
			if(!this.hitTestButton(x, y, 5, 197, 221, 36, 18)) {
				if(Game.inRect(x, y, 211, 47, 24, 24)) {
					this.onKeyPressed(-1);
					return;
				}

				if(Game.inRect(x, y, 211, 227, 24, 24)) {
					this.onKeyPressed(-2);
				}
			}
			return;
		}

		if(!this.textPanelShown && !this.confirmPending) {
			if(this.resultShown) {
				this.hitTestButton(x, y, 7, 198, 248, 36, 18);
				return;
			}

			if(this.mainMenuActive) {
				if(Game.battle.messageBox.isOpen()) {
					Game.battle.messageBox.handlePointer(x, y);
					return;
				}

				if(!this.hitTestButton(x, y, 39, 166, 250, 38, 20)) {
					int row = -1;
					// Rows start at y 63 and are 25 pixels high; a tap at y 120 gives (120 - 63) /
					// 25 = 2, and any result past the last row is clamped to it.
					if(Game.inRect(x, y, 36, 63, 170, 25 * this.menuCount) && (row = (y - 63) / 25) >= this.menuCount - 1) {
						row = this.menuCount - 1;
					}

					if(row != -1) {
						// Tapping the row already selected activates it; tapping another row only
						// selects it.
						if(row == this.selectedIndex) {
							this.onKeyPressed(-5);
							return;
						}

						this.selectedIndex = row;
					}
				}
			}
			return;
		}

		if(this.subDialogOpen) {
			this.hitTestButton(x, y, 2, 212, 158, 26, 14);
			return;
		}

		if(!this.hitTestButton(x, y, 7, 198, 255, 36, 18)) {
			if(Game.inRect(x, y, 211, 47, 24, 24)) {
				this.onKeyPressed(-1);
				return;
			}

			if(Game.inRect(x, y, 211, 227, 24, 24)) {
				this.onKeyPressed(-2);
			}
		}
	}

	/**
	 * Checks the left button, then the right button, then a button of the same size centered on
	 * the 240-pixel screen, and sends -6, -7 or -5 for the first one hit. With a width of 36 the
	 * centered button starts at (240 - 36) >> 1 = 102.
	 */
	private boolean hitTestButton(int x, int y, int leftX, int rightX, int buttonY, int width, int height) {
		if(Game.inRect(x, y, leftX, buttonY, width, height)) {
			this.onKeyPressed(-6);
			return true;
		} else if(Game.inRect(x, y, rightX, buttonY, width, height)) {
			this.onKeyPressed(-7);
			return true;
		} else if(Game.inRect(x, y, 240 - width >> 1, buttonY, width, height)) {
			this.onKeyPressed(-5);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows text in the text panel from its first page; setting pageCount to 0 lets the renderer
	 * count the pages again.
	 */
	private final void showText(char[] text) {
		this.altMessageText = text;
		this.textPanelShown = true;
		this.textRenderer.pageCount = 0;
		this.scrollOffset = 0;
	}

	/**
	 * Draws the small "send?" dialog in a 50-pixel banded panel at y 135, with the cancel label on
	 * the left and the OK label on the right.
	 */
	private final void drawConfirmDialog(Graphics g) {
		int promptWidth = this.textRenderer.measureChars(this.sendPromptText);
		drawTitleBar(g, 135, 50);
		g.setColor(16777215);
		this.textRenderer.drawCharsAt(g, this.sendPromptText, 240 - promptWidth >> 1, 148);
		this.textRenderer.drawCharsAt(g, this.cancelLabel, 3, 160);
		this.textRenderer.drawCharsAt(g, this.okLabel, 213, 160);
	}


	/**
	 * Shows the billing warning and hands the message count, current title, running total, carrier
	 * id, message text and address to the billing object.
	 */
	private final void sendSms() {
		this.warningShown = true;
		this.warningScroll = 0;
		int units = this.getUnits(this.currentSms);
		if(this.unitOverride != 0) {
			units = this.unitOverride;
		}

		// The full price uses the table's units even when unitOverride is set; only the size of
		// each message changes.
		int total = this.getUnits(this.currentSms) * this.getPrice(this.currentSms);
		int remaining = total - this.smsProgress[this.currentSms];
		// For example, with 2 units at price 3 and 2 already sent, the total is 6, 4 remain and 4
		// / 2 = 2 messages are needed, plus extraCount.
		int messageCount = remaining / units + this.extraCount;
		Cost costTracker = Game.costTracker;
		// Masking off bit 16 selects the title's first channel.
		int textSlot = this.smsSlotMap[this.currentSms] & 65535;
		String text = new String(this.smsTexts[textSlot]);
		int addressSlot = this.smsSlotMap[this.currentSms] & 65535;
		costTracker.cost(units, messageCount, this.currentSms, this.sentTotal, this.carrierId, text, new StringBuffer("sms://").append(this.smsAddresses[addressSlot]).toString());
	}

	/**
	 * Grants the goods for the current smsType, sets the matching flags and stats, and shows what
	 * was granted in the message box. The flags set here are only written to storage when the
	 * caller runs saveSettings, as remindResult does.
	 */
	private final void grantPurchaseReward() {
		Hero hero = Game.hero;
		Battle battle = Game.battle;
		String statName = new String(TextTable.getInstance().getText((short)113));
		switch(this.smsType) {
		// Type 0 unlocks all story content and gives 40000 gold plus three each of items 1 and 12.
		case 0:
			Game.setStat(statName, 1);
			allStoryUnlocked = true;
			hero.addGold(40000);
			hero.addItemsById((short)1, 3);
			hero.addItemsById((short)12, 3);
			StringBuffer storyBuffer = new StringBuffer();
			storyBuffer.append("开启全部剧情，赠送40000金，3个大生命药剂，3把钥匙。");
			Game.setStat("全部剧情", 1);
			battle.messageBox.show(storyBuffer.toString().toCharArray());
			return;
		case 1:
			hero.addGold(30000);
			battle.messageBox.show("获得30000金".toCharArray());
			if(Game.battle.scriptOwner != null) {
				Game.battle.scriptOwner.onSignal(200, 0, (String)null);
			}

			Game.addStat("购买金钱", 1);
			return;
		case 2:
			Game.hero.respawn();
			Game.hero.raisePartyLevels(3);
			hero.addItemsById((short)1, 5);
			StringBuffer reviveBuffer = new StringBuffer("全员复活！所有队员连升3级！赠送5个大生命药剂。");
			battle.messageBox.show(reviveBuffer.toString().toCharArray());
			return;
		case 3:
			hero.addMerit(2000);
			battle.messageBox.show("获得2000功勋".toCharArray());
			Game.addStat("购买功勋", 1);
			return;
		case 4:
			Game.setStat(statName, 1);
			Game.addStat("购买破", 1);
			return;
		case 5:
			hasTripleGold = true;
			freeUnlock = true;
			Game.setStat("免费开启", 1);
			battle.messageBox.show("开启三倍金钱，并附赠免费开启宝箱".toCharArray());
			Game.addStat("开启三倍金钱", 1);
			return;
		case 6:
			hasTripleExp = true;
			battle.messageBox.show("开启三倍经验".toCharArray());
			Game.addStat("开启三倍经验", 1);
			return;
		case 7:
			// The two loops together give five each of items 100 to 120.
			for(int itemId = 100; itemId < 115; ++itemId) {
				hero.addItemsById((short)itemId, 5);
			}

			for(int itemId = 115; itemId <= 120; ++itemId) {
				hero.addItemsById((short)itemId, 5);
			}

			battle.messageBox.show("获得五种元素的各级晶石各5个，并附赠锻造材料各5个".toCharArray());
			Game.addStat("购买材料", 1);
			return;
		case 8:
			hasDragonFly = true;
			hero.addGold(2000);
			battle.messageBox.show("开启驭龙飞行，并附赠2000金".toCharArray());
			Game.addStat("开启驭龙", 1);
		default:
		}
	}


	/**
	 * A title with zero units and zero price is granted at once and the listener released.
	 * Otherwise the billing data for the title is refreshed, the confirmation text is taken from
	 * extraInfo (set through changeSmsData), and the confirmation opens; in scene 21 the message
	 * is sent at once without it.
	 */
	private void startSms(int index) {
		this.currentSms = index;
		if(this.getUnits(index) == 0 && this.getPrice(index) == 0) {
			this.grantPurchaseReward();
			if(this.listener != null) {
				this.listener.onSignal(0, 0, (String)null);
				this.listener = null;
			}

		} else {
			StringBuffer buffer = new StringBuffer().append(this.smsTitles[index]);
			Game.costTracker.flashSmsData(buffer, index, this.getUnits(index) * this.getPrice(index), this.smsProgress[index], this.smsUnits[index]);
			this.messageText = this.extraInfo.toCharArray();
			if(Game.currentScene == 21) {
				this.sendSms();
			} else {
				this.confirmPending = true;
				this.textRenderer.pageCount = 0;
				this.scrollOffset = 0;
			}
		}
	}

	/**
	 * Units per message for a title, read from its first channel.
	 */
	private int getUnits(int index) {
		return this.smsUnits[this.smsSlotMap[index] & '\uffff'];
	}

	private int getPrice(int index) {
		return this.smsPrices[this.smsSlotMap[index] & '\uffff'];
	}

	private void showMessage(String message) {
		if(message != null && message.length() != 0) {
			this.showText(message.toCharArray());
		} else {
			this.showText(TextTable.getInstance().getText((short)102));
		}

	}

	/**
	 * True while any panel of this screen is showing.
	 */
	public final boolean isBusy() {
		if(!this.mainMenuActive && !this.confirmPending && !this.textPanelShown && !this.costPromptShown && !this.resultShown) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Called after each message is sent: the title's progress grows by the units of one message
	 * (or unitOverride), the counts are saved, and the cost prompt replaces the warning with fresh
	 * text.
	 */
	public final void remindProcess(int progress, int total, int code) {
		int index = this.currentSms;
		this.smsProgress[index] += this.unitOverride == 0 ? this.getUnits(index) : this.unitOverride;
		// With price 3 and 2 units, progress goes 2, 4, then 6, which reaches 3 × 2 and is set
		// back to 0 for the next purchase.
		if(this.smsProgress[index] >= this.getPrice(index) * this.getUnits(index)) {
			this.smsProgress[index] = 0;
		}

		this.sentTotal += this.unitOverride == 0 ? this.getUnits(index) : this.unitOverride;
		this.saveSmsCounts();
		StringBuffer buffer = new StringBuffer().append(this.smsTitles[this.currentSms]);
		Game.costTracker.flashSmsData(buffer, this.currentSms, this.getUnits(this.currentSms) * this.getPrice(this.currentSms), this.smsProgress[this.currentSms], this.smsUnits[this.currentSms]);
		this.promptText = this.extraInfo.toCharArray();
		this.warningShown = false;
		this.confirmPending = false;
		this.resultShown = false;
		this.costPromptShown = true;
		this.textRenderer.pageCount = 0;
		this.scrollOffset = 0;
	}

	/**
	 * Clears every panel flag and then opens one panel for the billing result. Result 0 grants the
	 * goods and saves the flags and counts; results 1, 2 and 4 mark an error and show the message,
	 * or default text 102 when it is missing; result 3 shows the message in the result panel.
	 */
	public final void remindResult(int result, String message) {
		this.errorShown = false;
		this.warningShown = false;
		this.costPromptShown = false;
		this.confirmPending = false;
		this.resultShown = false;
		this.subDialogOpen = false;
		switch(result) {
		case 0:
			this.grantPurchaseReward();
			this.saveSettings();
			this.saveSmsCounts();
			if(message != null && message.length() != 0) {
				this.showText(message.toCharArray());
			} else {
				this.showText(TextTable.getInstance().getText((short)101));
			}
			break;
		case 1:
		case 2:
			this.errorShown = true;
			this.showMessage(message);
			break;
		case 3:
			this.resultShown = true;
			// This case reads message without a null check, so result 3 needs a message.
			this.resultText = message.toCharArray();
			this.textRenderer.pageCount = 0;
			this.scrollOffset = 0;
			break;
		case 4:
			this.errorShown = true;
			this.showMessage((String)null);
		}

	}

	/**
	 * Stores the extra message count, the prompt text and the unit override that startSms, sendSms
	 * and remindProcess use next.
	 */
	public final void changeSmsData(int extraCount, String extraInfo, int unitOverride) {
		this.extraCount = extraCount;
		this.extraInfo = extraInfo;
		this.unitOverride = unitOverride;
	}

}
