package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Effect sprite.
 * Reads sprite data from DataInputStream -- name, attribute script, costs, effects.
 * Uses a shared SpriteSheet bytecode reader for instruction parsing.
 * Dependencies: DataInputStream, ByteArrayOutputStream, ScriptValue, Attack
 */
public final class EffectSprite {

	/** Name character array -- UTF string */
	public char[] name;

	/** Flag not set by load */
	public boolean learned;

	/** Timer that opcode 34 clears for the first slot, which is never switched off */
	int effectTimer;

	/** Category code -- 1 and 4 are followed by an extra value */
	public int kind;

	/** Script bytecode byte array */
	private byte[] script;

	/** Shared bytecode reader instance */
	private static SpriteSheet reader = new SpriteSheet();

	/** Cost script/condition table */
	public ScriptValue animation;

	/** Effect data table */
	Attack attack;

	/** Whether effects are currently applied (idempotency guard) */
	private boolean applied;

	/**
	 * Constructor.
	 */
	public EffectSprite() {
	}

	/**
	 * Load sprite data from DataInputStream.
	 * Read sequence:
	 *   byte -- discarded,
	 *   UTF name, UTF description field -- read and discarded,
	 *   readByte/readByte -- discarded,
	 *   kind type code, kind=1 additional readShort, kind=4 additional readByte,
	 *   script bytecodes inner loop,
	 *   readShort/readShort -- discarded,
	 *   cost table, boolean with optional value, 2 booleans, byte, effects table,
	 *   byte, optional extra byte.
	 * @param dis data input stream
	 */
	public final void load(DataInputStream dis) {
		try {
			dis.readByte();
			DataInputStream in = dis;
			// A failure in this inner block is swallowed. Reading then resumes at the cost table
			// from wherever the stream stopped.
			try {
				this.name = in.readUTF().toCharArray();
				in.readUTF().toCharArray();
				in.readByte();
				in.readByte();
				// The kind is read unsigned, 0..255. Kinds 1 and 4 are followed by an extra short
				// or byte, which is skipped.
				this.kind = in.readByte() & 255;
				switch (this.kind) {
					case 1: {
						in.readShort();
						break;
					}
					case 4: {
						in.readByte();
						break;
					}
					default: {
						break;
					}
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				// The count is a signed byte, so a negative value copies no opcodes. The count is
				// still written, and apply/remove loop over the same count.
				byte count = in.readByte();
				out.writeByte(count);
				for (int i = 0; i < count; i++) {
					// Each opcode is copied into script together with its operands. apply and
					// remove must decode the same operand widths in the same order, or they lose
					// their place in the script.
					int op = in.readByte() & 255;
					out.writeByte(op);
					switch (op) {
						case 0: {
							out.writeShort(in.readShort() & 65535);
							break;
						}
						case 1: {
							short val1 = in.readShort();
							byte val2 = in.readByte();
							out.writeShort(val1);
							out.writeByte(val2);
							break;
						}
						case 2:
						case 4:
						case 5:
						case 6:
						case 7:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13: {
							out.writeShort(in.readShort());
							break;
						}
						case 14: {
							short val1 = in.readShort();
							short val2 = in.readShort();
							out.writeShort(val1);
							out.writeShort(val2);
							break;
						}
						// Unknown opcodes have no operands; only the opcode byte is kept.
						default: {
							break;
						}
					}
				}
				this.script = baos.toByteArray();
				dis.readShort();
				dis.readShort();
			} catch (Exception ex) {
			}
			this.animation = ScriptValue.read(dis);
			boolean flag = dis.readBoolean();
			if (flag) {
				ScriptValue.read(dis);
			}
			dis.readBoolean();
			dis.readBoolean();
			dis.readByte();
			this.attack = Attack.readEffect(dis);
			dis.readByte();
			// read() returns -1 at end of stream, which masks to 255 and triggers one more read(),
			// which also returns -1 without throwing.
			int extraCount = dis.read() & 255;
			if (extraCount > 0) {
				dis.read();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Remove equipment effect -- deduct attribute bonuses.
	 * Read bytecode entries sequentially based on opcode, subtracting
	 * from the corresponding character attribute fields.
	 */
	public final void remove() {
		// applied ensures a bonus is subtracted only after it was added, and only once.
		if (!this.applied) {
			return;
		}
		this.applied = false;
		// The reader is a single static instance shared by every sprite; each call points it at
		// this sprite's script before decoding.
		reader.setData(this.script);
		byte opCount = reader.readByte();
		Hero hero = Game.hero;
		for (int i = 0; i < opCount; i++) {
			int op = reader.readByte() & 255;
			switch (op) {
				case 0: {
					// Opcode 0 is read unsigned, so 0xFFFF subtracts 65535, not 1.
					int val = reader.readShort() & 65535;
					hero.attackPct[0] -= val;
					hero.recalcStats(0);
					break;
				}
				case 1: {
					reader.readShort();
					reader.readByte();
					break;
				}
				case 2:
				case 4:
				case 5:
				case 9:
				case 10:
				case 11:
				case 12: {
					reader.readShort();
					break;
				}
				case 6: {
					// Opcodes 6 and 7 are signed, so negative values lower the stat on apply and
					// raise it on remove.
					hero.dodgeBonus[0] -= reader.readShort();
					hero.recalcStats(0);
					break;
				}
				case 7: {
					hero.hitBonus[0] -= reader.readShort();
					hero.recalcStats(0);
					break;
				}
				case 13: {
					reader.readShort();
					break;
				}
				case 14: {
					reader.readShort();
					reader.readShort();
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Apply equipment effect -- add attribute bonuses.
	 * Similar to remove() but adds bonuses to character attributes.
	 */
	public final void apply() {
		// Setting the flag before decoding makes a repeated apply a no-op.
		if (this.applied) {
			return;
		}
		this.applied = true;
		reader.setData(this.script);
		byte opCount = reader.readByte();
		Hero hero = Game.hero;
		for (int i = 0; i < opCount; i++) {
			int op = reader.readByte() & 255;
			switch (op) {
				case 0: {
					int val = reader.readShort() & 65535;
					hero.attackPct[0] += val;
					hero.recalcStats(0);
					break;
				}
				case 1: {
					reader.readShort();
					reader.readByte();
					break;
				}
				case 2:
				case 4:
				case 5:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13: {
					reader.readShort();
					break;
				}
				case 6: {
					hero.dodgeBonus[0] += reader.readShort();
					hero.recalcStats(0);
					break;
				}
				case 7: {
					hero.hitBonus[0] += reader.readShort();
					hero.recalcStats(0);
					break;
				}
				case 14: {
					reader.readShort();
					reader.readShort();
					break;
				}
				default: {
					break;
				}
			}
		}
	}
}
