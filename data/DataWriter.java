import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files, in the layouts the game reads, into src/main/resources. Run by
 * hand from the project's root: java data/DataWriter.java. Not part of the game or its build.
 *
 * Everything is stored plain. Texts are placeholders: each entry of the text table holds its own
 * id number; art is blank placeholder PNGs of the sizes the code assumes.
 *
 * The world: map 1 with the hero, an NPC below him (talk, a choice of services: save, the story
 * gate, the mini-game, the arena, training), a chest to his left and a trigger cell to map 2, where
 * a trigger cell brings an enemy and the scout that starts the fight; five missions, one of each
 * type, accepted by the opening script.
 */
public final class DataWriter {

	static final String OUT = "src/main/resources/";

	// ── Writing helpers ─────────────────────────────────────────────────────

	/** A DataOutputStream collecting into a byte array. */
	static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		final byte[] bytes() throws IOException {
			// Flushes so every written byte is in the array before it is copied.
			flush();
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		/** A short length, then the bytes. */
		final void block(byte[] data) throws IOException {
			// The length is 16 bits: data must stay below 65536 bytes, as writeShort keeps only
			// the low 16 bits.
			writeShort(data.length);
			write(data);
		}
	}

	static void save(String name, byte[] data) throws IOException {
		File file = new File(OUT + name);
		// Creates missing directories; OUT is relative, so the working directory must be the
		// project root.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** A blank placeholder PNG of one colour. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		// new Color(rgb) is opaque, so the ARGB image has no transparent pixels.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		// A darker outline on each 16-pixel cell, so that tiles and frames can be told apart.
		g.setColor(new Color(rgb).darker());
		for (int x = 0; x < w; x += 16) {
			for (int y = 0; y < h; y += 16) {
				// The last cell is clipped to the image: for width 42, cells start at 0, 16 and
				// 32, and the last rectangle is 9 wide, covering pixels 32-41, as drawRect spans
				// width + 1 pixels.
				g.drawRect(x, y, Math.min(16, w - x) - 1, Math.min(16, h - y) - 1);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** An .idx + part-0 .pkg archive (PackageArchive). */
	static final class Archive {
		final Vector names = new Vector();
		final Vector entries = new Vector();

		final void add(String name, byte[] data) {
			names.addElement(name);
			entries.addElement(data);
		}

		final void save(String base) throws IOException {
			Out idx = new Out();
			Out pkg = new Out();
			idx.writeShort(names.size());
			for (int i = 0; i < names.size(); i++) {
				byte[] data = (byte[]) entries.elementAt(i);
				// writeUTF: a 16-bit length, then modified UTF-8.
				idx.writeUTF((String) names.elementAt(i));
				idx.writeInt(data.length);
				// The offset is read before the entry is written, so each entry starts where the
				// last ended: entries of 100 and 40 bytes get offsets 0 and 100.
				idx.writeInt(pkg.size());
				pkg.write(data);
			}
			DataWriter.save(base + ".idx", idx.bytes());
			DataWriter.save(base + "0.pkg", pkg.bytes());
		}
	}

	// ── Text table ──────────────────────────────────────────────────────────

	/** Every text id the code reads. */
	static final int[] TEXT_IDS = {0, 1, 2, 4, 6, 8, 9, 10, 11, 13, 16, 17, 18, 19, 20, 21, 23, 24, 25, 27, 28,
			66, 71, 72, 84, 85, 86, 87, 88, 89, 90, 91, 92, 94, 100, 101, 102, 107, 108, 109, 110, 113, 118, 132,
			143, 194, 237, 238, 239, 240};

	static void writeTexts() throws IOException {
		StringBuffer chars = new StringBuffer();
		Out entries = new Out();
		entries.writeShort(TEXT_IDS.length);
		for (int i = 0; i < TEXT_IDS.length; i++) {
			// Each placeholder is its own id: id 113 holds "113".
			String text = String.valueOf(TEXT_IDS[i]);
			entries.writeShort(TEXT_IDS[i]);
			// Offsets and lengths count characters, not bytes: ids 0, 1, 2, 4, 6, 8, 9 fill
			// "0124689", so id 10 gets offset 7 and length 2.
			entries.writeShort(chars.length());
			entries.writeShort(text.length());
			chars.append(text);
		}
		Out payload = new Out();
		payload.writeShort(chars.length());
		// writeChars stores each char as two bytes, so the count above is half the byte length.
		payload.writeChars(chars.toString());
		payload.write(entries.bytes());
		Out file = new Out();
		// The whole table is one block, so it must stay under 64 KiB.
		file.block(payload.bytes());
		save("txt_point.dat", file.bytes());
	}

	// ── Font: no glyphs, so the device font draws every character ───────────

	static void writeFont() throws IOException {
		Out out = new Out();
		out.writeShort(0);
		out.write(12);
		out.write(0);
		out.writeShort(12);
		out.write(6);
		out.write(0);
		out.writeShort(12);
		out.writeInt(0);
		save("font.dat", out.bytes());
	}

	// ── Images ──────────────────────────────────────────────────────────────

	/** id, width, height, colour; ids ascending. */
	static final int[][] IMAGES = {
			{69, 16, 16, 0xc0a040}, // item icons
			{108, 8, 16, 0x808080}, // dialog bar end
			{112, 16, 16, 0x808080}, // title arrows
			{114, 16, 16, 0x808080}, // title corner
			{125, 16, 16, 0x808080}, // dialog corner
			{132, 8, 8, 0xffffff}, // scroll arrow
			{160, 8, 8, 0x808080}, // SMS screen
			{240, 32, 16, 0x8080ff}, // mini-game: flyer
			{241, 32, 32, 0x806040}, // mini-game: obstacle
			{242, 64, 128, 0x60a0e0}, // mini-game: background
			{278, 96, 84, 0x4060a0}, // title options, one 14-pixel frame a menu state
			{282, 48, 8, 0xff4040}, // mini-game: HP bar
			{291, 80, 32, 0xa04040}, // title logo
			{292, 64, 64, 0x203040}, // title background
			{201, 42, 8, 0x40c040}, // HUD bar frame
			{202, 64, 16, 0xc0c040}, // HUD status icons
			{203, 60, 10, 0xffffff}, // damage digits 0-9
			{204, 90, 15, 0xffff00}, // big damage digits 0-9
			{205, 16, 16, 0xc0a040}, // HUD item icon
			{300, 16, 16, 0x306030}, // tileset: floor
			{301, 16, 16, 0x605040}, // tileset: wall
			{310, 16, 16, 0x4080ff}, // sprite sheet: hero and party
			{311, 16, 16, 0xffff40}, // sprite sheet: NPC
			{312, 16, 16, 0xff4040}, // sprite sheet: enemy
			{313, 16, 16, 0xa06020}, // sprite sheet: chest, objects
			{314, 8, 8, 0xffffff}, // sprite sheet: effects, bubbles, projectiles
			{315, 64, 64, 0x808080}, // sprite sheet: panels
	};

	static void writeImages() throws IOException {
		// IMAGES is listed out of order (201-205 after 292); this sorts the static array in place
		// so images.dat lists ids ascending. Subtraction cannot overflow for ids this small.
		java.util.Arrays.sort(IMAGES, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				return ((int[]) a)[0] - ((int[]) b)[0];
			}
		});
		Out list = new Out();
		Archive archive = new Archive();
		list.writeShort(IMAGES.length);
		for (int i = 0; i < IMAGES.length; i++) {
			// The same name goes to images.dat and to the archive, which ties each id to its PNG.
			String path = "i" + IMAGES[i][0] + ".png";
			list.writeShort(IMAGES[i][0]);
			list.writeUTF(path);
			list.writeUTF("");
			archive.add(path, png(IMAGES[i][1], IMAGES[i][2], IMAGES[i][3]));
		}
		save("images.dat", list.bytes());
		archive.save("image");
	}

	// ── Tables ──────────────────────────────────────────────────────────────

	static void writeTables() throws IOException {
		save("m.mission", missions());

		save("items.dat", items());

		// One row of unit stats: HP 300+10L, attack 10+2L, defense 2+L, experience 200 (a level).
		Out npc = new Out();
		npc.writeShort(1);
		// Eight ints a row, matching row.length.
		npc.writeShort(8);
		int[] row = {300, 10, 10, 2, 2, 1, 200, 0};
		for (int i = 0; i < row.length; i++) {
			npc.writeInt(row[i]);
		}
		save("npcdata.dat", npc.bytes());

		Out scenes = new Out();
		scenes.writeShort(0);
		scenes.writeShort(0);
		save("scenelv.dat", scenes.bytes());

		Out collect = new Out();
		collect.writeShort(0);
		save("collect.dat", collect.bytes());

		Out exchange = new Out();
		exchange.writeShort(0);
		save("exchange.dat", exchange.bytes());
	}

	// ── Missions: one of each type the scripts use, ids ascending ──────────

	/** The fields every mission type starts with; rewards are { type, value } (2: item, count 1). */
	static void task(Out out, int type, int id, int[][] rewards) throws IOException {
		out.writeShort(type);
		out.writeShort(-1); // no parent
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(id);
		out.writeBoolean(false);
		out.writeUTF(id == 0 ? "" : "m" + id);
		out.writeUTF(id == 0 ? "" : "d" + id);
		out.writeUTF("");
		out.writeInt(0);
		out.writeShort(rewards.length);
		for (int i = 0; i < rewards.length; i++) {
			out.writeShort(rewards[i][0]);
			out.writeInt(rewards[i][1]);
			// An item reward carries one more int, its count, always 1 here.
			if (rewards[i][0] == 2) {
				out.writeInt(1);
			}
		}
	}

	static final String KILLS = "\u6740\u6b7b\u654c\u4eba"; // the kill counter the game adds to

	/**
	 * 1 kill count (one kill; 100 gold), 2 quest step (done by the NPC's script; 50 experience),
	 * 3 arrival (stat "arrive2", set on map 2; item 14, which offers the upgrade page),
	 * 4 composite (stats "talked" and "opened"; 600 merit: the six skills of the hero, each needing the one before), 5 item turn-in (one item 12, sold in the gold shop; 50 gold).
	 * No two of them complete on the same tick: Battle shows one task's rewards at a time.
	 */
	static byte[] missions() throws IOException {
		Out out = new Out();
		// Five top-level missions; the composite's two parts are nested inside mission 4 and not
		// counted.
		out.writeShort(5);
		task(out, 1, 1, new int[][] {{0, 100}});
		out.writeShort(1);
		out.writeUTF(KILLS);
		out.writeShort(1);
		task(out, 2, 2, new int[][] {{1, 50}});
		// Item 14, count 1 from task(); 14 is the category-8 item. toMap2 adds to "arrive2".
		task(out, 3, 3, new int[][] {{2, 14}});
		out.writeUTF("arrive2");
		task(out, 4, 4, new int[][] {{3, 600}});
		String[] parts = {"talked", "opened"};
		out.writeShort(parts.length);
		for (int i = 0; i < parts.length; i++) {
			// Each part is a type-3 task of id 0, so its name and description stay empty, followed
			// by its stat; "talked" is set by talk and "opened" by chest.
			task(out, 3, 0, new int[0][]);
			out.writeUTF(parts[i]);
		}
		task(out, 5, 5, new int[][] {{0, 50}});
		// Mission 5 wants item 12, count 1.
		out.writeInt(12);
		out.writeInt(1);
		out.writeByte(0);
		return out.bytes();
	}

	// ── Items ───────────────────────────────────────────────────────────────

	/**
	 * id, category, price; categories: 0 used from the bag, 1-6 equipment columns, 8 offers the
	 * upgrade page when a mission gives it, 9 material.
	 * The gold shop sells those of ids 0-10, 12 and 100-120; the achievements and Hero's reward
	 * tables name 0, 1, 3-7, 12 and 100-118.
	 */
	static final int[][] ITEMS = {
			{0, 0, 50}, {1, 0, 50}, {3, 0, 50}, {4, 0, 500}, {5, 0, 500}, {6, 0, 1000}, {7, 0, 1000},
			{9, 0, 1000}, {10, 0, 1000},
			{12, 0, 100}, {13, 0, 100}, {14, 8, 100}, {100, 9, 10}, {101, 9, 10}, {102, 9, 10}, {103, 9, 10}, {104, 9, 10},
			{105, 9, 10}, {106, 9, 10}, {107, 9, 10}, {108, 9, 10}, {109, 9, 10}, {110, 9, 10}, {111, 9, 10},
			{112, 9, 10}, {113, 9, 10}, {114, 9, 10}, {115, 9, 10}, {116, 9, 10}, {117, 9, 10}, {118, 9, 10},
			{119, 9, 10}, {120, 9, 10}, {200, 1, 100}, {218, 1, 100}, {221, 1, 100}, {236, 1, 100},
			{254, 1, 100}, {272, 2, 100}, {275, 2, 100}, {287, 2, 100},
	};

	/** An effect record: its length, its kind, then its payload. */
	static void record(Out data, int kind, byte[] payload) throws IOException {
		// The length counts the kind's two bytes: an int payload gives 6.
		data.writeShort(2 + payload.length);
		data.writeShort(kind);
		data.write(payload);
	}

	static byte[] intValue(int value) throws IOException {
		Out out = new Out();
		out.writeInt(value);
		return out.bytes();
	}

	/**
	 * Kind 15, equipment levels: three levels of one stat (kind 6 attack, 7 defense) of 5, 10, 15;
	 * each level costs 50 gold to reach.
	 */
	static byte[] levels(int statKind) throws IOException {
		Out out = new Out();
		out.writeByte(3);
		for (int level = 1; level <= 3; level++) {
			Out block = new Out();
			// Prices 50, 100 and 150 for levels 1-3, which raise the stat by 5, 10 and 15.
			block.writeShort(50 * level); // price
			block.writeByte(0);
			block.writeByte(1);
			record(block, statKind, intValue(5 * level));
			block.writeByte(1); // the upgrade cost: 50 gold, no items
			block.writeShort(50);
			block.writeShort(0);
			block.writeShort(0);
			block.writeShort(0);
			block.writeShort(0);
			out.block(block.bytes());
		}
		return out.bytes();
	}

	/** Kind 18, crafting: one item 100 makes item 218, no merit, always succeeds. */
	static byte[] recipe() throws IOException {
		Out out = new Out();
		out.writeByte(1);
		out.writeShort(100);
		out.writeShort(1);
		out.writeShort(218);
		out.writeInt(0);
		out.writeByte(100);
		return out.bytes();
	}

	/** The item table: placeholder names (the id), effect records, an icon on image 69. */
	static byte[] items() throws IOException {
		Out out = new Out();
		out.writeShort(ITEMS.length);
		for (int i = 0; i < ITEMS.length; i++) {
			int id = ITEMS[i][0];
			out.writeShort(ITEMS[i][1]);
			out.writeShort(id);
			out.writeUTF("f" + id);
			out.writeUTF("i" + id);
			out.write(0);
			out.writeShort(ITEMS[i][2]);
			out.write(0);
			Out data = new Out();
			// Item 13 is in category 0, so this test must come before the heal branch below.
			if (id == 13) {
				data.writeShort(1);
				record(data, 18, recipe());
			} else if (id == 200 || id == 218 || id == 272) {
				data.writeShort(1);
				// 272 upgrades defense (kind 7); 200 and 218, the item the recipe makes, upgrade
				// attack (kind 6).
				record(data, 15, levels(id == 272 ? 7 : 6));
			} else if (ITEMS[i][1] == 0 && id != 12) {
				// heal 50
				data.writeShort(1);
				record(data, 0, intValue(50));
			} else {
				data.writeShort(0);
			}
			out.block(data.bytes());
			out.writeBoolean(true);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			// 16 x 16, the size of image 69.
			out.writeShort(16);
			out.writeShort(16);
		}
		return out.bytes();
	}

	/** The SMS price table: every entry priced, placeholder titles, texts and addresses. */
	static void writeSms() throws IOException {
		Out out = new Out();
		int count = 9;
		out.writeShort(count);
		out.writeShort(0);
		for (int i = 0; i < count; i++) {
			out.writeUTF("sms" + i);
			out.writeUTF("10000" + i);
			out.writeUTF("text" + i);
			out.writeShort(2);
			out.writeShort(1);
			out.writeBoolean(false);
		}
		save("sms.fs", out.bytes());
	}

	/**
	 * The title menu's link page: two links to this machine, then the
	 * page's images: 0 exit, 1 arrow, 2 dot (two frames stacked), 3 progress strip (a slice a link).
	 */
	static void writeLinks() throws IOException {
		Out out = new Out();
		// Counts here are single bytes: 2 links, matching the loop.
		out.write(2);
		for (int i = 0; i < 2; i++) {
			out.block(png(64, 64, 0x4080c0));
			out.writeUTF("l" + i);
			out.writeUTF("http://localhost/");
		}
		out.writeShort(0);
		// Four images, matching ui.length.
		out.write(4);
		int[][] ui = {{16, 16}, {8, 16}, {8, 16}, {16, 8}};
		for (int i = 0; i < ui.length; i++) {
			out.writeUTF(i + ".png");
			out.block(png(ui[i][0], ui[i][1], 0xc0c0c0));
		}
		save("1.link", out.bytes());
	}

	static void writeTextFiles() throws IOException {
		writeLinks();
		save("logo.fs", "logo.png".getBytes("UTF-8"));
		save("logo.png", png(120, 60, 0xc0c0c0));
		save("info.fs", "info&help".getBytes("UTF-8"));
		// The tracks the code and the scripts play (title, mini-game, map 2): blank placeholder
		// MIDI files, one track holding only its end, 16 beats (8 s) in, so that a looping
		// player waits between rounds.
		String[] tracks = {"main", "outside", "map2"};
		for (int i = 0; i < tracks.length; i++) {
			// Format 0, one track, 96 ticks a beat; the track's delta 0x8C 0x00 is 12 × 128 = 1536
			// ticks, 16 beats, then FF 2F 00 ends the track; at the default 120 beats a minute
			// that is 8 s.
			save(tracks[i] + ".mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
					'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x8C, 0, (byte) 0xFF, 0x2F, 0});
		}
	}

	// ── Scripts ─────────────────────────────────────────────────────────────

	/** A script: labels, then instructions of a short length, an opcode byte and operands. */
	static final class Script {
		final Out labels = new Out();
		int labelCount;
		final Out code = new Out();
		int count;
		Out op;
		int opcode;

		/**
		 * An instruction stays open until the next op(), label() or bytes() call, so its operands
		 * may go on being written to the returned Out, or to the op field, until then.
		 */
		final Out op(int opcode) throws IOException {
			end();
			this.opcode = opcode;
			op = new Out();
			return op;
		}

		final void label(String name) throws IOException {
			end();
			labels.writeUTF(name);
			// end() has already counted any open instruction, so this is the index of the last
			// instruction written, one before the label's place; a label before any instruction
			// stores -1.
			labels.writeShort(count - 1);
			labelCount++;
		}

		private void end() throws IOException {
			if (op != null) {
				byte[] operands = op.bytes();
				// The length counts the opcode byte too: op 29 with no operands is stored as
				// length 1, then 29.
				code.writeShort(operands.length + 1);
				code.write(opcode);
				code.write(operands);
				count++;
				op = null;
			}
		}

		/** Opcode 8: a line of the talk window, waiting for a key. */
		final void say(String speaker, String text) throws IOException {
			Out o = op(8);
			o.writeUTF(speaker);
			o.writeUTF(text);
			o.writeShort(-1);
			o.writeByte(0);
			o.writeBoolean(false);
		}

		/** Opcode 16 (set) or 17 (add) on a stat. */
		final void stat(int opcode, String name, int value) throws IOException {
			Out o = op(opcode);
			o.writeUTF(name);
			o.writeInt(value);
		}

		/** Opcode 98: a mission's action, 1 accepts it, 0 completes it. */
		final void mission(int id, int action) throws IOException {
			Out o = op(98);
			o.writeShort(id);
			o.writeShort(action);
		}

		/** Opcode 5: puts an actor at a pixel position. */
		final void place(String label, int x, int y) throws IOException {
			Out o = op(5);
			o.writeUTF(label);
			o.writeShort(x);
			o.writeShort(y);
			o.writeBoolean(false);
		}

		/** Opcode 3 then 5: a unit of a role file at a pixel position. */
		final void unit(String role, String label, int x, int y) throws IOException {
			Out o = op(3);
			o.writeUTF(role);
			o.writeUTF(label);
			o.writeByte(0);
			place(label, x, y);
		}

		/** Opcode 22: a script in a unit's slot (0 talk, 1 death). */
		final void attach(String label, int slot, String script) throws IOException {
			Out o = op(22);
			o.writeUTF(label);
			o.writeByte(slot);
			o.writeUTF(script);
		}

		/** Opcode 30: gives (or takes) items; giving waits for the notice to close. */
		final void item(boolean give, int id, int count) throws IOException {
			Out o = op(30);
			o.writeBoolean(give);
			o.writeShort(id);
			o.writeByte(count);
			o.writeByte(0);
		}

		/**
		 * Opcode 13: unless the stat equals value, skips the next skip instructions (a jump to an
		 * instruction index, forward only).
		 */
		final void unlessStat(String name, int value, int skip) throws IOException {
			Out o = op(13);
			// count still excludes this instruction, because op() has just flushed the one before,
			// so count is its own index and the target lands skip instructions past the next one.
			// In ambush: index 0, skip 6, target 7, which is the closing op 29, since each unit()
			// call emits two instructions (3 and 5).
			int target = count + 1 + skip;
			o.writeShort(1);
			o.writeUTF(name);
			o.writeShort(0);
			o.writeShort(0);
			o.writeInt(value);
			o.writeShort(target);
		}

		/** Opcode 6: shows or hides a unit. */
		final void show(String label, boolean visible) throws IOException {
			Out o = op(6);
			o.writeUTF(label);
			o.writeBoolean(visible);
		}

		/** Opcode 21: a trigger cell (column, row) that runs a script when the hero steps on it. */
		final void cell(String script, int col, int row) throws IOException {
			Out o = op(21);
			o.writeUTF(script);
			o.writeByte(1);
			// Cells are 16 pixels: column 12 becomes x 192.
			o.writeShort(col * 16);
			o.writeShort(row * 16);
		}

		/** Opcode 113: an arena action (its variant 0, value 0) with a text. */
		final void arena(int action, String text) throws IOException {
			Out o = op(113);
			o.writeInt(action);
			o.writeInt(0);
			o.writeInt(0);
			o.writeUTF(text);
		}

		/** Opcode 105: a system action, its kind and value (kind 0: a step of the joint super). */
		final void system(int kind, int value) throws IOException {
			Out o = op(105);
			o.writeShort(kind);
			o.writeShort(value);
			o.writeUTF("");
		}

		/** Opcode 27: runs a child script and waits for its end. */
		final void call(String name) throws IOException {
			Out o = op(27);
			o.writeUTF(name);
			o.writeUTF("");
		}

		/** Opcode 37: plays the track name + ".mid". */
		final void music(String name) throws IOException {
			// The name goes to op, which op(37) has just made the open instruction.
			op(37).writeBoolean(false);
			op.writeUTF(name);
		}

		final byte[] bytes() throws IOException {
			// Closes the open instruction; without this the last one written would be lost.
			end();
			Out out = new Out();
			out.writeShort(labelCount);
			out.write(labels.bytes());
			out.writeShort(count);
			out.write(code.bytes());
			return out.bytes();
		}
	}

	static final String[] EVENTS = {"superStart", "superEnd", "changeActor", "fightStart", "fightEnd",
			"fightEscape", "fightOver", "breakAttack"};

	static void writeScripts() throws IOException {
		Archive archive = new Archive();

		// The event scripts of Game.initEvents. A fight pays its kills and shows them (opcode 101),
		// and its scout leaves. The joint super (opcode 105, 0): superStart places the pair by its
		// target (5) and casts (6); superEnd fells the target (8) and ends the turn (7).
		for (int i = 0; i < EVENTS.length; i++) {
			Script event = new Script();
			if (EVENTS[i].equals("superStart")) {
				event.system(0, 5);
				event.system(0, 6);
			}
			if (EVENTS[i].equals("superEnd")) {
				event.system(0, 8);
				event.system(0, 7);
			}
			if (EVENTS[i].equals("fightEnd")) {
				event.op(101).writeBoolean(true);
				event.show("scout", false);
			}
			// The hero down (fightOver): opcode 61 type 2 offers the revive. Key 0 (breakAttack):
			// 61 type 4 offers the "杀"; when the stat named by text 113 is 1, 105 (6, 3) kills
			// every active NPC.
			if (EVENTS[i].equals("fightOver")) {
				event.op(61).writeByte(2);
			}
			if (EVENTS[i].equals("breakAttack")) {
				event.op(61).writeByte(4);
				// The stat name "113" matches text 113 only because every text in txt_point.dat
				// holds its own id.
				event.unlessStat("113", 1, 1);
				event.system(6, 3);
			}
			archive.add(EVENTS[i], event.bytes());
		}

		// New game: the hero on map 1 between an NPC (below), a chest (left) and a trigger cell
		// (right, to map 2); the five missions accepted; the music, which the title stopped, on
		// again (opcode 36): map 1 plays the title's track, map 2 its own.
		Script start = new Script();
		start.op(2).writeUTF("hero");
		start.op(11).writeUTF("1");
		start.place("hero", 128, 160);
		start.unit("role30.dat", "npc", 128, 176);
		start.attach("npc", 0, "talk");
		// The chest object: role40 at (112, 160), 16 pixels left of the hero; "box" is the label
		// toMap2 and toMap1 hide and show, and "chest" names the script archived below.
		Out o = start.op(32);
		o.writeUTF("role40.dat");
		o.writeUTF("112");
		o.writeUTF("160");
		o.writeUTF("null");
		o.writeUTF("chest");
		o.writeUTF("box");
		// Column 12, row 10 is pixel (192, 160), on the hero's row, four columns to his right.
		start.cell("toMap2", 12, 10);
		for (int id = 1; id <= 5; id++) {
			start.mission(id, 1);
		}
		start.op(36).writeBoolean(true);
		start.op(33).writeBoolean(true);
		// Every script here ends with opcode 29.
		start.op(29);
		archive.add("start", start.bytes());

		// Map 2: arrival counts; the NPC of map 1 leaves (map 1 brings it back); a trigger cell at (6, 10) brings the
		// enemies; one at (2, 10) leads back to map 1.
		Script toMap2 = new Script();
		toMap2.op(11).writeUTF("2");
		// x 64 is column 4, between the cells at columns 2 and 6.
		toMap2.place("hero", 64, 160);
		toMap2.stat(17, "arrive2", 1);
		toMap2.op(80).writeUTF("npc");
		toMap2.show("box", false);
		toMap2.cell("ambush", 6, 10);
		toMap2.cell("toMap1", 2, 10);
		toMap2.music("map2");
		toMap2.op(33).writeBoolean(true);
		toMap2.op(29);
		archive.add("toMap2", toMap2.bytes());

		// Once (stat "ambushed"): a scout (not hostile, in the corner) whose rule starts the fight
		// at once, and an enemy that attacks, with a death script that gives an item.
		Script ambush = new Script();
		// Skip 6 covers the stat, two units of two instructions each and the attach, landing on op
		// 29, so a second visit places nothing.
		ambush.unlessStat("ambushed", 0, 6);
		ambush.stat(16, "ambushed", 1);
		ambush.unit("role32.dat", "scout", 8, 8);
		ambush.unit("role31.dat", "enemy", 160, 250);
		ambush.attach("enemy", 1, "drop");
		ambush.op(29);
		archive.add("ambush", ambush.bytes());

		Script toMap1 = new Script();
		toMap1.op(11).writeUTF("1");
		// x 160 is column 10, two columns left of the trigger cell to map 2, so the hero does not
		// arrive on it.
		toMap1.place("hero", 160, 160);
		toMap1.unit("role30.dat", "npc", 128, 176);
		toMap1.attach("npc", 0, "talk");
		toMap1.show("box", true);
		toMap1.cell("toMap2", 12, 10);
		toMap1.music("main");
		toMap1.op(33).writeBoolean(true);
		toMap1.op(29);
		archive.add("toMap1", toMap1.bytes());

		Script drop = new Script();
		// Item 100 is the recipe's material.
		drop.item(true, 100, 1);
		drop.op(29);
		archive.add("drop", drop.bytes());

		// The NPC: a line, then a choice (stat "answer") of its services: 0 save, 1 the story
		// gate, 2 the mini-game, 3 the arena, 4 training, 5 nothing. The first talk (stat
		// "talked") completes the quest step (2).
		Script talk = new Script();
		talk.say("npc", "t1");
		o = talk.op(28);
		o.writeUTF("t2");
		o.writeUTF("answer");
		String[] services = {"save", "story", "mini", "arena", "train", "bye"};
		o.writeByte(services.length);
		for (int i = 0; i < services.length; i++) {
			o.writeUTF(services[i]);
		}
		for (int i = 0; i < services.length - 1; i++) {
			// Skips the call unless answer equals i; "bye" (5) has no call, so answer 5 goes
			// straight on to the first-talk check.
			talk.unlessStat("answer", i, 1);
			talk.call(services[i]);
		}
		// Only the first talk completes mission 2; it is completed before "talked" is set, and
		// "talked" is also a part of mission 4.
		talk.unlessStat("talked", 0, 1);
		talk.mission(2, 0);
		talk.stat(16, "talked", 1);
		talk.op(29);
		archive.add("talk", talk.bytes());

		// The save point: opcode 78 mode 1 shows the save screen and waits.
		Script save = new Script();
		save.op(78).writeByte(1);
		save.op(29);
		archive.add("save", save.bytes());

		// The story gate: opcode 61 type 0 asks for the purchase; the story goes on only when the
		// stat named by text 113 is 1.
		Script story = new Script();
		story.op(61).writeByte(0);
		story.unlessStat("113", 1, 1);
		story.say("npc", "t3");
		story.op(29);
		archive.add("story", story.bytes());

		// The mini-game: opcode 86 type 1 with 0 (create), 1 (play, waits), 2 (leave); then map 1's
		// track again.
		Script mini = new Script();
		for (int i = 0; i < 3; i++) {
			o = mini.op(86);
			o.writeByte(1);
			o.writeByte(i);
		}
		mini.music("main");
		mini.op(29);
		archive.add("mini", mini.bytes());

		// The arena: opcode 113 14 shows its page (waits), 98 0 builds the fight on this map (input
		// held), a rival and a referee (the scout's role: it starts the encounter) come in, 98 1
		// gives the input back. The rival's death script (arenaEnd) pays and shows the results
		// (113 100, waits), then puts the map back (113 99) and the NPC, which the arena's setup
		// removed, and the hero in the field form of role 0 (opcode 58, as 98 0 made it role 1).
		Script arena = new Script();
		arena.arena(14, "a1");
		arena.arena(98, "");
		arena.unit("role31.dat", "rival", 160, 245);
		arena.attach("rival", 1, "arenaEnd");
		arena.unit("role32.dat", "referee", 8, 8);
		// Arena action 98 with variant 1, which arena() cannot write, as it fixes the variant at
		// 0.
		o = arena.op(113);
		o.writeInt(98);
		o.writeInt(1);
		o.writeInt(0);
		o.writeUTF("");
		arena.op(29);
		archive.add("arena", arena.bytes());

		Script arenaEnd = new Script();
		arenaEnd.arena(100, "");
		arenaEnd.arena(99, "");
		arenaEnd.show("referee", false);
		arenaEnd.unit("role30.dat", "npc", 128, 176);
		arenaEnd.attach("npc", 0, "talk");
		arenaEnd.place("hero", 128, 160);
		arenaEnd.op(58).writeByte(0);
		arenaEnd.op(29);
		archive.add("arenaEnd", arenaEnd.bytes());

		// Training: the hero to level 40 (opcode 60: every skill of keys 1, 3, 7 may be learnt on
		// the skills page), and a companion joins (opcode 125, party slot 2: role2.dat), for the
		// joint super.
		Script train = new Script();
		train.op(60).writeShort(40);
		o = train.op(125);
		o.writeBoolean(true);
		o.writeByte(2);
		o.writeByte(0);
		o.writeUTF("");
		train.op(29);
		archive.add("train", train.bytes());

		// The chest gives, once (stat "opened"), two potions (item 1), a recipe (13) and its
		// material (100), and counts itself among the opened chests (开宝箱).
		Script chest = new Script();
		// Skip 5 covers the three items and the two stats, landing on op 29.
		chest.unlessStat("opened", 0, 5);
		chest.item(true, 1, 2);
		chest.item(true, 13, 1);
		chest.item(true, 100, 1);
		chest.stat(16, "opened", 1);
		chest.stat(17, "\u5f00\u5b9d\u7bb1", 1);
		chest.op(29);
		archive.add("chest", chest.bytes());
		archive.save("out");
	}

	// ── Sprites: "/sprite" + id + ".dat", one image, one frame, 32 sequences ─

	static final int HERO_SPRITE = 20, NPC_SPRITE = 21, ENEMY_SPRITE = 22, CHEST_SPRITE = 23;

	/** sprite id, image id, width, height. */
	static final int[][] SPRITES = {
			{HERO_SPRITE, 310, 16, 16}, {NPC_SPRITE, 311, 16, 16}, {ENEMY_SPRITE, 312, 16, 16},
			{CHEST_SPRITE, 313, 16, 16},
			{178, 315, 64, 64}, // title panel
			{180, 314, 8, 8}, {181, 314, 8, 8}, {182, 314, 8, 8}, {183, 314, 8, 8}, {184, 314, 8, 8},
			{185, 314, 8, 8}, {186, 314, 8, 8}, {187, 314, 8, 8}, // HUD
			{58, 314, 8, 8}, {59, 314, 8, 8}, {105, 314, 8, 8}, {128, 314, 8, 8}, {172, 314, 8, 8}, // bubbles
			{68, 314, 8, 8}, // a unit's hit and death mark
			{3, 310, 16, 16}, {82, 312, 16, 16}, {100, 314, 8, 8}, {122, 312, 16, 16}, {152, 314, 8, 8}, // mini-game
	};

	/**
	 * Sequences of every sprite: 0-3 stand (frame 0), 4-7 walk (frame 0 twice), 8-11 attack
	 * (frame 0, then frame 1 with an attack box), 12-31 stand; the mini-game's sprites attack in
	 * 5-7 instead.
	 */
	static final int STAND = 0, WALK = 4, ATTACK = 8;

	/** The mini-game's sprites, which attack in sequences 5, 6 and 7 (OutsideScene). */
	static boolean miniGame(int sprite) {
		return sprite == 3 || sprite == 82 || sprite == 122 || sprite == 152;
	}

	static void writeSprites() throws IOException {
		for (int i = 0; i < SPRITES.length; i++) {
			int w = SPRITES[i][2];
			int h = SPRITES[i][3];
			Out out = new Out();
			out.writeShort(1);
			out.writeShort(SPRITES[i][1]);
			out.writeUTF("");
			// pieces
			out.writeShort(1);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(w);
			out.writeShort(h);
			// frames: 0 the body with its collision box, 1 the same with an attack box around it
			out.writeShort(2);
			for (int f = 0; f < 2; f++) {
				// Boxes are relative to the sprite's feet, centred: a 16 x 16 body spans -8, -16
				// to 8, 0.
				out.writeShort(-w / 2);
				out.writeShort(-h);
				out.writeShort(w / 2);
				out.writeShort(0);
				out.writeBoolean(f == 1);
				if (f == 1) {
					// The attack box reaches 24 pixels further on every side: for 16 x 16, -32,
					// -40 to 32, 24.
					out.writeShort(-w / 2 - 24);
					out.writeShort(-h - 24);
					out.writeShort(w / 2 + 24);
					out.writeShort(24);
				}
				out.writeBoolean(true);
				out.writeShort(-w / 2);
				out.writeShort(-h);
				out.writeShort(w / 2);
				out.writeShort(0);
				out.writeShort(1);
				out.writeShort(0);
				out.writeByte(0);
				out.writeShort(-w / 2);
				out.writeShort(-h);
			}
			// sequences: { ticks, frame } pairs
			out.writeShort(32);
			for (int s = 0; s < 32; s++) {
				// && binds tighter than ||: sequences 8-11 attack for every sprite, and for the
				// mini-game's sprites 5-7 attack as well, taking the place of their walk there.
				boolean attack = s >= ATTACK && s < ATTACK + 4 || miniGame(SPRITES[i][0]) && s >= 5 && s <= 7;
				// Pairs of {ticks, frame}: attack is 2 ticks of frame 0 then 4 of frame 1, walk 2
				// + 2 of frame 0, stand 4 of frame 0.
				int[] seq = attack ? new int[] {2, 0, 4, 1} : s >= WALK && s < WALK + 4 ? new int[] {2, 0, 2, 0}
						: new int[] {4, 0};
				out.writeUTF("");
				out.writeShort(seq.length / 2);
				for (int k = 0; k < seq.length; k += 2) {
					out.writeByte(seq[k]);
					out.writeShort(seq[k + 1]);
				}
			}
			save("sprite" + SPRITES[i][0] + ".dat", out.bytes());
		}
	}

	/**
	 * A one-step LinearValue (ScriptValue kind 3): the sprite's sequence base + d for direction d,
	 * a step of the given pixels on each of its frames, and one frame effect of -1 (none).
	 */
	static void animation(Out out, int sprite, int base, int step) throws IOException {
		animation(out, sprite, base, step, 1);
	}

	/**
	 * The same in several steps, all alike: the stages of the hero's combo, which held FIRE chains
	 * (Hero.onReset); Hero.refreshFrame plays the first half facing right, the second half left.
	 */
	static void animation(Out out, int sprite, int base, int step, int steps) throws IOException {
		out.write(3);
		out.write(0);
		// The step count is one byte.
		out.write(steps);
		for (int s = 0; s < steps; s++) {
			out.write(0);
			for (int dir = 0; dir < 4; dir++) {
				out.writeShort(sprite);
				out.writeShort(base + dir);
				// The frame count must match the sequences writeSprites writes: stand (0-3) and
				// 12-31 hold one entry, walk and attack two. With step 4, walk writes a count of
				// 2, then 4 and 4, for each direction.
				int frames = base == STAND || base >= 12 ? 1 : 2;
				// A step of 0 writes a count of 0 and no per-frame steps.
				out.write(step == 0 ? 0 : frames);
				for (int k = 0; step != 0 && k < frames; k++) {
					out.write(step);
				}
			}
			out.write(1);
			// write(-1) stores the byte 0xFF.
			out.write(-1);
		}
	}

	static void animation(Out out, int sprite) throws IOException {
		animation(out, sprite, STAND, 0);
	}

	// ── Roles: "role" + id + ".dat" in role.idx / role0.pkg ────────────────

	/**
	 * The hero: stats, the animation of each form and state, seven skill stages (EffectSprite
	 * records: 0-2 the skills of keys 1, 3 and 7, 3 the finisher, 4, 5, 6 the dodge), no party
	 * skills.
	 */
	static byte[] hero() throws IOException {
		Out out = new Out();
		out.writeShort(0);
		int[][] stats = {{0, 200}, {1, 20}, {2, 10}, {3, 100}};
		out.writeShort(stats.length);
		for (int i = 0; i < stats.length; i++) {
			out.writeShort(stats[i][0]);
			out.writeShort(stats[i][1]);
		}
		out.write(7);
		for (int form = 0; form < 7; form++) {
			out.write(10);
			// state 0 attack (in the attack form 1, a combo of three stages a side), 1 walk, the
			// others stand
			for (int state = 0; state < 10; state++) {
				// Walk steps 4 pixels a frame; form 1's attack has six stages.
				animation(out, HERO_SPRITE, state == 0 ? ATTACK : state == 1 ? WALK : STAND, state == 1 ? 4 : 0,
						state == 0 && form == 1 ? 6 : 1);
			}
		}
		out.writeBoolean(false);
		out.write(7);
		for (int i = 0; i < 7; i++) {
			stage(out, "s" + i, i == 2);
		}
		out.write(0);
		out.write(0);
		out.write(0);
		return out.bytes();
	}

	/**
	 * A skill stage (EffectSprite): a name, no stat script, the attack animation, no effect; or, as
	 * the stage of key 7 has, damage over time: 1 % of the target's HP every 8 ticks for 50 ticks
	 * (Attack.readEffect: 5000 / 100), at chance 100.
	 */
	static void stage(Out out, String name, boolean hurts) throws IOException {
		out.writeByte(0);
		out.writeUTF(name);
		out.writeUTF("");
		out.writeByte(0);
		out.writeByte(0);
		out.write(0); // kind
		out.writeByte(0); // no stat script
		out.writeShort(0);
		out.writeShort(0);
		animation(out, HERO_SPRITE, ATTACK, 0);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeByte(0);
		out.writeByte(hurts ? 1 : 0); // AttackEffect: damage over time or none
		if (hurts) {
			out.writeShort(1);
			out.writeShort(5000);
			out.writeByte(100);
		}
		out.writeByte(0);
		out.write(0);
	}

	/**
	 * AI rules of a fighter (the enemy, the companion): attack when within 32 pixels, else come
	 * closer; a seeker (the companion, whose target starts empty) first picks a target.
	 */
	static byte[] fighterRules(int sprite, boolean seek) throws IOException {
		Out out = new Out();
		// The rule count must match the rules written: three with the seek rule, else two.
		out.writeShort(seek ? 3 : 2);
		if (seek) {
			// conditions: 20 no valid target; step: 33 pick one (a companion: an enemy)
			out.write(1);
			out.write(20);
			out.writeBoolean(false);
			out.write(1);
			out.write(33);
		}
		// conditions: the target within 0..32 pixels; steps: 29 animation state 1 (the end of the
		// attack returns to standing), 6 attack (its animation, no effect), then 8 a pause
		// (Clock.now - start >= operand / 100: 150000 is 1.5 s)
		out.write(1);
		out.write(0);
		out.writeShort(0);
		out.writeShort(32);
		out.write(3);
		out.write(29);
		out.write(1);
		out.write(6);
		animation(out, sprite, ATTACK, 0);
		out.write(0);
		out.writeBoolean(false);
		out.writeShort(0);
		out.write(0);
		out.write(8);
		out.writeInt(150000);
		// conditions: the target within 0..160 pixels; step: 0 walk to the target
		out.write(1);
		out.write(0);
		out.writeShort(0);
		out.writeShort(160);
		out.write(1);
		out.write(0);
		return out.bytes();
	}

	/** AI rule of the scout: once, at once, it starts the fight (op 24). */
	static byte[] scoutRules() throws IOException {
		Out out = new Out();
		out.writeShort(1);
		// conditions: 0 with no distance limit (always), 15 once
		out.write(2);
		out.write(0);
		out.writeShort(0);
		out.writeShort(0);
		out.write(15);
		out.write(1);
		out.write(24);
		out.writeUTF("");
		out.writeInt(0);
		out.writeUTF("");
		return out.bytes();
	}

	/**
	 * A unit type (NPC, enemy): animations on one sprite, stats, AI rules, no patrol; an enemy is
	 * hostile and drops its gold unless its roll is 0.
	 */
	static byte[] unit(int sprite, boolean hostile, byte[] rules) throws IOException {
		Out out = new Out();
		out.writeShort(0);
		out.writeUTF("");
		// states 1 walk, 2 stand, 4 hurt, 5, 7 death
		animation(out, sprite, WALK, 2);
		// Four more stand animations, five in all with the walk above.
		for (int i = 1; i < 5; i++) {
			animation(out, sprite);
		}
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(1); // summon mode
		out.write(0); // drop chance: gold drops when a roll of 0..100 is above it
		out.writeShort(hostile ? 20 : 0); // gold
		out.write(0); // tier: npcdata row
		out.writeShort(2); // speed
		out.writeByte(0);
		out.writeByte(0);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(hostile);
		out.writeBoolean(false);
		out.writeBoolean(false);
		animation(out, sprite);
		out.writeShort(0);
		// With no rules an empty rule count is written.
		if (rules != null) {
			out.write(rules);
		} else {
			out.writeShort(0);
		}
		// tags: 0 talk mode, 2 group (1 hostile)
		out.writeShort(2);
		out.writeShort(0);
		out.writeShort(hostile ? 0 : 1);
		out.writeShort(2);
		out.writeShort(hostile ? 1 : 0);
		return out.bytes();
	}

	/** A scene object preset (chest): its sprite and four frame values, no map. */
	static byte[] object(int sprite) throws IOException {
		Out out = new Out();
		out.writeShort(0);
		out.writeUTF("");
		out.write(1);
		out.writeShort(sprite);
		out.write(4);
		// Sixteen shorts, the pattern 0, 1, 2, 3 four times.
		for (int i = 0; i < 16; i++) {
			out.writeShort(i & 3);
		}
		out.write(0);
		return out.bytes();
	}

	static void writeRoles() throws IOException {
		Archive archive = new Archive();
		// Role files the scripts name: 30 the NPC, 31 the enemy and rival, 32 the scout and
		// referee, 40 the chest; role2 is training's party slot 2.
		archive.add("role1.dat", hero());
		archive.add("role108.dat", unit(HERO_SPRITE, false, null)); // the joint super's summon (companion 0)
		archive.add("role2.dat", unit(HERO_SPRITE, false, fighterRules(HERO_SPRITE, true)));
		archive.add("role30.dat", unit(NPC_SPRITE, false, null));
		archive.add("role31.dat", unit(ENEMY_SPRITE, true, fighterRules(ENEMY_SPRITE, false)));
		archive.add("role32.dat", unit(NPC_SPRITE, false, scoutRules()));
		archive.add("role40.dat", object(CHEST_SPRITE));
		archive.save("role");
	}

	// ── Maps: decimal names in map.idx / map0.pkg ───────────────────────────

	/** A 16 x 21 map of floor inside a wall: tilesets 300 (floor) and 301 (wall). */
	static byte[] map() throws IOException {
		int cols = 16;
		int rows = 21;
		Out out = new Out();
		// Two tilesets, the ids below; wall cells use index 1.
		out.writeByte(2);
		out.writeShort(300);
		out.writeShort(301);
		out.writeShort(cols);
		out.writeShort(rows);
		Out flags = new Out();
		int flagCount = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// 16 x 21 cells of 16 pixels make 256 x 336 pixels; ambush's enemy at y 250 lies
				// inside.
				boolean wall = row == 0 || col == 0 || row == rows - 1 || col == cols - 1;
				out.writeByte(wall ? 1 : 0);
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(-1);
				if (wall) {
					// Column and row fit a byte on a 16 x 21 map; the border holds 2 × 16 + 2 × 19
					// = 70 wall cells.
					flags.writeByte(col);
					flags.writeByte(row);
					flags.writeByte(1);
					flagCount++;
				}
			}
		}
		out.writeShort(flagCount);
		out.write(flags.bytes());
		out.writeShort(0);
		out.writeShort(-1);
		out.writeShort(0);
		out.writeShort(0);
		return out.bytes();
	}

	static void writeMaps() throws IOException {
		Archive archive = new Archive();
		archive.add("1", map());
		archive.add("2", map());
		archive.save("map");
	}

	public static void main(String[] args) throws IOException {
		writeSprites();
		writeRoles();
		writeMaps();
		writeTexts();
		writeFont();
		writeImages();
		writeTables();
		writeSms();
		writeTextFiles();
		writeScripts();
	}
}
