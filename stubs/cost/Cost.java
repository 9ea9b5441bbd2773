/*
 * Stand-in for the SMS billing package `cost`, outside code that cannot be had. It sends nothing
 * and answers unpaid: every purchase ends in remindResult with failure code 4. Only a test's own
 * call, setting answerPaid, makes it answer as if each message had been sent and paid.
 */
package cost;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cost {

	/** Set only by tests: answer each message as sent and the purchase as paid. */
	public static boolean answerPaid;

	private CostListener listener;

	private int remaining;

	private int sent;

	private Display display;

	public void init(MIDlet midlet, Display display, CostListener listener, Canvas canvas, int a, int b, int c, int d,
			Object e, Object f, Object g, Object h) {
		this.listener = listener;
		this.display = display;
	}

	public void initSmsData() {
		remaining = 0;
		sent = 0;
	}

	/** Describes a purchase to the listener at once, through changeSmsData. */
	public void flashSmsData(StringBuffer title, int index, int totalPrice, int progress, int units) {
		title.append(' ').append(progress).append('/').append(totalPrice);
		listener.changeSmsData(0, title.toString(), 0);
	}

	public void cost(int units, int messageCount, int index, int sentTotal, int carrierId, String text, String address) {
		remaining = messageCount;
		sent = 0;
		send();
	}

	public void continueCost(boolean go) {
		if (go) {
			// The next message's answer comes after the caller's key event, as from the network:
			// the caller shows its sending warning only once this call has returned.
			display.callSerially(new Runnable() {
				public void run() {
					send();
				}
			});
		} else {
			giveUpCost();
		}
	}

	public void giveUpCost() {
		remaining = 0;
		listener.remindResult(2, null);
	}

	private void send() {
		if (!answerPaid || remaining <= 0) {
			remaining = 0;
			listener.remindResult(4, null);
			return;
		}
		remaining--;
		sent++;
		listener.remindProcess(sent, sent + remaining, 0);
		if (remaining == 0) {
			listener.remindResult(0, null);
		}
	}
}
