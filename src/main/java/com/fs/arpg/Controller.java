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
	boolean screenWide;

	/** Lifetime in ticks (stored as value/100) */
	int lifetime;

	/** Path type: 1 wobbles before homing, 2 never expires */
	int pathType;

	/** Placed on the target */
	boolean onTarget;

	/** Aimed: a straight shot heads for its target */
	boolean aimed;

	/** Homing onto the target */
	boolean homing;

	/** Moving: flies and dies off screen */
	boolean flying;

	/** Flight animation */
	ScriptValue flightAnimation;

	/** Burst animation, played when it ends */
	ScriptValue burstAnimation;

	/** Effect dealt on hit */
	Attack hitEffect;

	/** Power in percent of the shooter's */
	int powerPct;

	/** Strings that nothing in the game sets or reads */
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
	 * - boolean screenWide, boolean onTarget, boolean homing, boolean flying, boolean aimed
	 * - short pathType, short lifetime, short powerPct
	 * - Effect range (Attack tree)
	 * - ScriptValue flightAnimation, ScriptValue burstAnimation
	 *
	 * Note: lifetime = unsigned readShort / 100. Effect parsed via Attack.readEffect.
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
			this.screenWide = dis.readBoolean();
			this.onTarget = dis.readBoolean();
			this.homing = dis.readBoolean();
			this.flying = dis.readBoolean();
			this.aimed = dis.readBoolean();
			this.pathType = dis.readShort();
			// The mask reads the value as unsigned, 0..65535.
			int r = dis.readShort() & 65535;
			this.powerPct = dis.readShort();
			// Integer division drops the remainder, so 250 becomes 2 and 99 becomes 0.
			this.lifetime = r / 100;
			this.hitEffect = Attack.readEffect(dis);
			this.flightAnimation = ScriptValue.read(dis);
			this.burstAnimation = ScriptValue.read(dis);
			dis.close();
		} catch (Exception ex) {
			// Exceptions ignored -- fields keep default values
		}
	}
}
