package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Skill data registry -- singleton loading and caching of battle skills.
 * Maintains skill archive file references and skill ID-to-TextSlot caching.
 * Uses static instance pattern with lazy initialization.
 * Dependencies: PackageArchive, ObjectTable, TextSlot, ScriptValue, Attack
 */
public final class SkillRegistry {

	/** Singleton instance */
	private static SkillRegistry instance;

	/** Skill cache hash table */
	private ObjectTable cache;

	/** Skill archive reader */
	public PackageArchive archive = new PackageArchive("/skill.idx", "/skill.pkg");

	/**
	 * Get the singleton instance.
	 * @return SkillRegistry instance
	 */
	public static SkillRegistry getInstance() {
		// The instance is created on the first call and is not synchronized.
		if (instance == null) {
			instance = new SkillRegistry();
		}
		return instance;
	}

	/**
	 * Constructor -- initializes the cache.
	 */
	private SkillRegistry() {
		cache = new ObjectTable(30);
	}

	/**
	 * Load a skill TextSlot -- uses cache to avoid duplicate loading.
	 * The ID is taken from the file name between position 5 and length-4.
	 * @param fileName skill file path
	 * @return TextSlot for the skill
	 */
	public final TextSlot loadSkill(String fileName) {
		// The id is the text between index 5 and the last 4 characters. For example, "skill17.dat"
		// gives 17. A non-numeric id throws NumberFormatException, which is not caught.
		short id = (short) Integer.parseInt(fileName.substring(5, fileName.length() - 4));
		TextSlot skill = (TextSlot) cache.get(id);
		if (skill == null) {
			skill = new TextSlot();
			try {
				DataInputStream dis = SkillRegistry.getInstance().archive.readStream(fileName);
				// Skips the leading byte and the name.
				dis.readByte();
				dis.readUTF();
				skill.animator = ScriptValue.read(dis);
				skill.attack = Attack.readEffect(dis);
				dis.close();
			} catch (Exception ex) {
			}
			// The step is cached even if reading failed, so a failed skill is never reloaded and
			// stays empty or partly filled.
			cache.put(id, skill);
		}
		return skill;
	}
}
