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
			flush();
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		/** A short length, then the bytes. */
		final void block(byte[] data) throws IOException {
			writeShort(data.length);
			write(data);
		}
	}

	static void save(String name, byte[] data) throws IOException {
		File file = new File(OUT + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** A blank placeholder PNG of one colour. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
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
				idx.writeUTF((String) names.elementAt(i));
				idx.writeInt(data.length);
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
			String text = String.valueOf(TEXT_IDS[i]);
			entries.writeShort(TEXT_IDS[i]);
			entries.writeShort(chars.length());
			entries.writeShort(text.length());
			chars.append(text);
		}
		Out payload = new Out();
		payload.writeShort(chars.length());
		payload.writeChars(chars.toString());
		payload.write(entries.bytes());
		Out file = new Out();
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
			{278, 96, 84, 0x4060a0}, // title options, one 14-pixel frame a menu state
			{291, 80, 32, 0xa04040}, // title logo
			{292, 64, 64, 0x203040}, // title background
	};

	static void writeImages() throws IOException {
		Out list = new Out();
		Archive archive = new Archive();
		list.writeShort(IMAGES.length);
		for (int i = 0; i < IMAGES.length; i++) {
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
		Out missions = new Out();
		missions.writeShort(0);
		save("m.mission", missions.bytes());

		Out items = new Out();
		items.writeShort(0);
		save("items.dat", items.bytes());

		// One row of unit stats: HP 100+10L, attack 10+2L, defense 5+L, experience 10+L.
		Out npc = new Out();
		npc.writeShort(1);
		npc.writeShort(8);
		int[] row = {100, 10, 10, 2, 5, 1, 10, 1};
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

	static void writeTextFiles() throws IOException {
		save("logo.fs", "logo.png".getBytes("UTF-8"));
		save("logo.png", png(120, 60, 0xc0c0c0));
		save("info.fs", "info&help".getBytes("UTF-8"));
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

		final Out op(int opcode) throws IOException {
			end();
			this.opcode = opcode;
			op = new Out();
			return op;
		}

		final void label(String name) throws IOException {
			end();
			labels.writeUTF(name);
			labels.writeShort(count - 1);
			labelCount++;
		}

		private void end() throws IOException {
			if (op != null) {
				byte[] operands = op.bytes();
				code.writeShort(operands.length + 1);
				code.write(opcode);
				code.write(operands);
				count++;
				op = null;
			}
		}

		final byte[] bytes() throws IOException {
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
		for (int i = 0; i < EVENTS.length; i++) {
			archive.add(EVENTS[i], new Script().bytes());
		}
		archive.save("out");
	}

	public static void main(String[] args) throws IOException {
		writeTexts();
		writeFont();
		writeImages();
		writeTables();
		writeSms();
		writeTextFiles();
		writeScripts();
	}
}
