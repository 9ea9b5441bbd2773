/*
 * Task tied to one named counter in Game's stats: readFrom reads the counter name after the base
 * task data, reset zeroes that counter, onTick sets inProgress from it, and draw shows either the
 * parent task or the name with one of two bracketed status suffixes.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ArrivalMission extends Task {
	private String counterName;

	public final void readFrom(DataInputStream dis) throws IOException {
		super.readFrom(dis);
		this.counterName = dis.readUTF();
	}

	public final void reset() {
		super.reset();
		Game.setStat(this.counterName, 0);
	}

	/**
	 * When update() returns false, inProgress follows whether the counter is positive, and
	 * update() runs a second time once the flag is set.
	 */
	public final void onTick() {
		if (this.update()) {
			return;
		}

		if (Game.getStat(this.counterName) > 0) {
			this.inProgress = true;
			this.update();
		} else {
			this.inProgress = false;
		}
	}

	public final int draw(Graphics g, int x, int y, int w) {
		if (this.inProgress && this.parent != null) {
			return this.parent.draw(g, x, y, w);
		}

		StringBuffer text = new StringBuffer(this.counterName);
		if (this.inProgress) {
			text.append("(\u5b8c\u6210)");
		} else {
			text.append("(\u672a\u5b8c\u6210)");
		}
		return BitmapFont.getInstance().drawWrappedText(g, text.toString().toCharArray(), x, y, w);
	}
}
