package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Role type definition, as projectiles and effects use it.
 * Loads type attributes and effect parameters from a data file.
 */
public final class Controller {

	/** Role type ID */
	int typeId;

	/** Screen-wide: pinned to the screen centre, hits every unit it meets, in range or not */
	boolean visible;

	/** Lifetime in ticks (stored as value/100) */
	int rate;

	/** Path type: 1 wobbles before homing, 2 never expires */
	int hp;

	/** Placed on the target */
	boolean solid;

	/** Aimed: a straight shot heads for its target */
	boolean usable;

	/** Homing onto the target */
	boolean stackable;

	/** Moving: flies and dies off screen */
	boolean removable;

	/** Flight animation */
	ScriptValue startItems;

	/** Burst animation, played when it ends */
	ScriptValue endItems;

	/** Effect dealt on hit */
	Attack ranges;

	/** Power in percent of the shooter's (cost value) */
	int cost;

	/** Drop strings of the caster, set when a skill spawns the projectile */
	String[] scripts;

	/**
	 * Constructor -- no initialization.
	 */
	public Controller() {
	}

	/**
	 * Load data from file.
	 * Binary format:
	 * - short (ignored), UTF name (ignored)
	 * - boolean visible, boolean solid, boolean stackable, boolean removable, boolean usable
	 * - short HP, short rate, short cost
	 * - Effect range (Attack tree)
	 * - ScriptValue startItems, ScriptValue endItems
	 *
	 * Note: rate = unsigned readShort / 100. Effect parsed via Attack.readEffect.
	 *
	 * @param path data file path
	 */
	final void load(String path) {
		try {
			DataInputStream dis = SceneObjects.getInstance().openStream(path);
			// typeId is set as soon as the stream opens, so it is kept even if a later read fails.
			this.typeId = SceneObjects.parseRoleId(path);
			dis.readShort();
			dis.readUTF();
			// These reads must follow the file's field order exactly; any mismatch shifts every
			// later field.
			this.visible = dis.readBoolean();
			this.solid = dis.readBoolean();
			this.stackable = dis.readBoolean();
			this.removable = dis.readBoolean();
			this.usable = dis.readBoolean();
			this.hp = dis.readShort();
			// The mask reads the value as unsigned, 0..65535.
			int r = dis.readShort() & 65535;
			this.cost = dis.readShort();
			// Integer division drops the remainder, so 250 becomes 2 and 99 becomes 0.
			this.rate = (int) (r / 100);
			this.ranges = Attack.readEffect(dis);
			this.startItems = ScriptValue.read(dis);
			this.endItems = ScriptValue.read(dis);
			dis.close();
		} catch (Exception ex) {
			// Exceptions ignored -- fields keep default values
		}
	}
}
