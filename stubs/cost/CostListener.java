/*
 * Stand-in for the SMS billing package `cost`, outside code that cannot be had: the listener that
 * the game's SMS screen implements, with only the members the game uses.
 */
package cost;

public interface CostListener {

	/** "发送", UTF-8: left soft key while sending. */
	byte[] sendLeftSoftKey = {(byte) 0xE5, (byte) 0x8F, (byte) 0x91, (byte) 0xE9, (byte) 0x80, (byte) 0x81};

	/** "返回", UTF-8: right soft key while sending. */
	byte[] sendRightSoftKey = {(byte) 0xE8, (byte) 0xBF, (byte) 0x94, (byte) 0xE5, (byte) 0x9B, (byte) 0x9E};

	/** "确定", UTF-8: left soft key of a confirmation. */
	byte[] confirmLeftSoftKey = {(byte) 0xE7, (byte) 0xA1, (byte) 0xAE, (byte) 0xE5, (byte) 0xAE, (byte) 0x9A};

	/** "取消", UTF-8: right soft key of a confirmation. */
	byte[] confirmRightSoftKey = {(byte) 0xE5, (byte) 0x8F, (byte) 0x96, (byte) 0xE6, (byte) 0xB6, (byte) 0x88};

	/** The purchase's description, answered during flashSmsData. */
	void changeSmsData(int extraCount, String extraInfo, int unitOverride);

	/** One message of the purchase has gone out. */
	void remindProcess(int progress, int total, int code);

	/** The purchase has ended: 0 paid; 1, 2 and 4 failed; 3 asks to continue or give up. */
	void remindResult(int result, String message);
}
