package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Collect-item mission -- extends Task.
 * readFrom reads itemId (int) + count (int) + minLevel (byte).
 * onInit deducts items via Hero.consumeItems.
 * draw shows icon + item name + (current/required) collection progress.
 * onTick tracks collection progress changes, marks completed on reaching required amount.
 */
public final class ItemMission extends Task {

	/** Item ID */
	private int itemId;

	/** Parameter passed to the extra inventory check */
	private int minLevel;

	/** Required amount */
	private int count;

	/** Cached collected amount (comparison baseline) */
	private int collected;

	/**
	 * Deserialize: read base fields, then read itemId, count, and minLevel.
	 * @param dis data input stream
	 * @throws IOException thrown on read failure
	 */
	public final void readFrom(DataInputStream dis) throws IOException {
		super.readFrom(dis);
		this.itemId = dis.readInt();
		this.count = dis.readInt();
		// minLevel is a signed byte, -128..127.
		this.minLevel = dis.readByte();
	}

	/**
	 * Obtain extra info lines: item name and amount,
	 * prefixed by a loss verb.
	 * @return extra info lines array
	 */
	public final String[] getExtraLines() {
		String[] lines = new String[1];
		Item itemRef = Game.getItem((short) itemId);
		StringBuffer sb = new StringBuffer();
		sb.append("失去");
		sb.append(itemRef.description);
		sb.append(count);
		sb.append('个');
		lines[0] = sb.toString();
		return lines;
	}

	/**
	 * Initialization: deduct items
	 * (call Hero.consumeItems to remove matching items from inventory).
	 */
	public final void onInit() {
		// Removes the full required amount in one call, then refreshes the quick slots so they
		// show the change.
		Game.hero.consumeItems((short) itemId, count);
		Game.hero.updateQuickSlots();
	}

	/**
	 * Render mission progress: prefer parent rendering, otherwise display
	 * icon + item name + current/required progress.
	 * @param g graphics
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param w width
	 * @return rendered height
	 */
	public final int draw(Graphics g, int x, int y, int w) {
		// While in progress and linked to a parent, the parent's display replaces this one.
		if (this.inProgress && this.parent != null) {
			return this.parent.draw(g, x, y, w);
		}
		StringBuffer sb = new StringBuffer();
		Item itemRef = Game.getItem((short) this.itemId);
		int hasCount = Game.hero.countItem((short) this.itemId);
		g.drawImage(Game.battle.itemIcon, x, y - 2, 0);
		itemRef.draw(g, x + 3, y + 1);
		// Once the requirement is met the display is capped at count/count. For example, holding 7
		// of 5 shows "(5/5)".
		if (hasCount >= this.count || this.inProgress) {
			sb.append(itemRef.description).append(" ").append('(').append(this.count).append('/').append(this.count).append(')');
		} else {
			sb.append(itemRef.description).append(" ").append('(').append(hasCount).append('/').append(this.count).append(')');
		}
		BitmapFont.getInstance().drawCharsAt(g, sb.toString().toCharArray(), x + Game.battle.itemIcon.getWidth() + 3, y + 1);
		BitmapFont.getInstance();
		// Uses a fixed row height of 18, which DialogueMission adds up when it stacks children.
		return 18;
	}

	/**
	 * Per-frame update: track collection progress.
	 * Compares current inventory amount with the cached collected amount,
	 * showing a message on change. If collection is complete in phase 2,
	 * a completion message is added and the mission is marked in progress.
	 */
	public final void onTick() {
		Item itemRef = Game.getItem((short) this.itemId);
		int hasCount = Game.hero.countItem((short) this.itemId);
		// A matching item found in any row, checked with minLevel, counts as one more.
		if (Game.hero.hasItemInAnyRow(itemRef, this.minLevel)) {
			hasCount++;
		}
		// collected is the baseline, so the message and completion checks below run only when the
		// amount changes.
		if (hasCount != this.collected) {
			// If the mission was already complete and still is, it is marked in progress without
			// showing another message.
			if (this.collected >= this.count && hasCount >= this.count) {
				this.inProgress = true;
				update();
				return;
			}
			this.collected = (byte) hasCount;
			Game.battle.showMessage((String.valueOf(Game.getItem((short) this.itemId).description) + hasCount + "/" + this.count).toCharArray());
			// The completion notice is given only in battle phase 2. In other phases inProgress is
			// cleared, and the next tick takes the unchanged-and-complete branch instead, with no
			// message.
			if (this.collected >= this.count && Game.battle.phase == 2) {
				StringBuffer sb = new StringBuffer();
				sb.append("物品：").append(itemRef.description).append("收集齐了!");
				Game.battle.showMessage(sb.toString().toCharArray());
				this.inProgress = true;
				update();
				return;
			}
			this.inProgress = false;
		} else if (this.collected >= this.count) {
			this.inProgress = true;
			if (this.parent == null) {
				start();
				return;
			} else if (update()) {
				return;
			}
			return;
		} else {
			this.inProgress = false;
		}
		if (update()) {
			return;
		}
	}
}
