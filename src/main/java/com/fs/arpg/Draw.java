package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: resources, images, drawing and strings.
 */
public final class Draw {

	private Draw() {
	}

	// ── Resources ───────────────────────────────────────────────────────────

	/**
	 * Opens a resource of the jar as a stream.
	 *
	 * @throws IOException when the resource is missing
	 */
	public static DataInputStream openStream(String path) throws IOException {
		InputStream is = Draw.class.getResourceAsStream(path);
		if (is == null) {
			throw new IOException(path);
		}
		return new DataInputStream(is);
	}

	/** Reads a whole resource; null when it is missing. */
	public static byte[] readResource(String path) {
		try {
			InputStream is = openStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads a resource that the game stores hidden. No decoder is written: the stored bytes are
	 * handed on unchanged.
	 */
	public static byte[] loadResource(String path) {
		return readResource(path);
	}

	/**
	 * Reads a text resource that the game stores hidden. No decoder is written: the stored bytes
	 * are handed on unchanged, read as UTF-8; null when the resource is missing.
	 */
	public static String readText(String path) {
		byte[] data = readResource(path);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			// If UTF-8 is refused, the platform's default encoding is used instead.
			return new String(data);
		}
	}

	/**
	 * Stands where the game decodes its hidden tables. No decoder is written: the stored bytes are
	 * handed on unchanged.
	 */
	public static byte[] decode(byte[] data) {
		return data;
	}

	// ── Images ──────────────────────────────────────────────────────────────

	/**
	 * Creates an image from PNG bytes whose palette (the PLTE chunk) is replaced by the overlay
	 * bytes; without an overlay the image is created as stored.
	 */
	public static Image createImage(byte[] png, byte[] overlay) {
		if (overlay == null) {
			return Image.createImage(png, 0, png.length);
		}
		// Skip the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
		// and a 4-byte CRC, hence the step of length + 12.
		int pos = 8;
		while (pos + 8 <= png.length) {
			int length = readInt(png, pos);
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				// Only the PLTE data changes, so the new size is the old size less the old data
				// length plus the overlay length.
				byte[] out = new byte[png.length - length + overlay.length];
				System.arraycopy(png, 0, out, 0, pos);
				writeInt(out, pos, overlay.length);
				System.arraycopy(png, pos + 4, out, pos + 4, 4);
				System.arraycopy(overlay, 0, out, pos + 8, overlay.length);
				// The chunk CRC covers the type and the data, so it runs over overlay.length + 4
				// bytes, starting at the type.
				writeInt(out, pos + 8 + overlay.length, crc(out, pos + 4, overlay.length + 4));
				// The chunks after the old PLTE are copied unchanged behind the new one.
				System.arraycopy(png, pos + 12 + length, out, pos + 12 + overlay.length, png.length - pos - 12 - length);
				return Image.createImage(out, 0, out.length);
			}
			pos += length + 12;
		}
		// Without a PLTE chunk the overlay is ignored and the image is created as stored.
		return Image.createImage(png, 0, png.length);
	}

	/** Returns a copy of the image with every visible pixel set to the colour, alpha kept. */
	public static Image filterImage(Image img, int color) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			// Only pixels with nonzero alpha are recoloured; fully transparent ones keep their
			// stored value.
			if ((rgb[i] & 0xff000000) != 0) {
				rgb[i] = (rgb[i] & 0xff000000) | (color & 0xffffff);
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	private static int readInt(byte[] b, int pos) {
		return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | b[pos + 3] & 0xff;
	}

	private static void writeInt(byte[] b, int pos, int v) {
		b[pos] = (byte) (v >>> 24);
		b[pos + 1] = (byte) (v >>> 16);
		b[pos + 2] = (byte) (v >>> 8);
		b[pos + 3] = (byte) v;
	}

	private static int crc(byte[] b, int off, int len) {
		// This is the PNG CRC-32: reflected polynomial 0xedb88320, starting from all ones and
		// inverted at the end.
		int c = 0xffffffff;
		for (int i = off; i < off + len; i++) {
			c ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			}
		}
		return ~c;
	}

	// ── Drawing ─────────────────────────────────────────────────────────────

	/** Draws a region of an image, transformed and anchored. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
	}

	/** Draws the w x h region at (sx, sy) of an image with its top left corner at (dx, dy). */
	public static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
		g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawPixels(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int w, int h, boolean alpha) {
		g.drawRGB(rgb, offset, scanLength, x, y, w, h, alpha);
	}

	/** Fills the 240x320 screen with a colour. */
	public static void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	/** Draws characters in the current colour and font, top left at (x, y). */
	public static void drawText(Graphics g, char[] text, int x, int y) {
		g.drawChars(text, 0, text.length, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a number with a strip of the glyphs 0-9, each glyphWidth wide, taken from row sy of
	 * the image; the first digit's left edge is at x.
	 */
	public static void drawNumber(Graphics g, int value, Image digits, int glyphWidth, int sy, int x, int y) {
		String text = String.valueOf(value);
		int h = digits.getHeight() - sy;
		for (int i = 0; i < text.length(); i++) {
			// A minus sign gives d outside 0-9 and is not drawn, but it still takes a slot: -12
			// draws 1 and 2 starting one glyphWidth right of x.
			int d = text.charAt(i) - '0';
			if (d >= 0 && d <= 9) {
				drawRegion(g, digits, x + i * glyphWidth, y, d * glyphWidth, sy, glyphWidth, h);
			}
		}
	}

	/** Number of characters of the decimal form of a value. */
	public static int digitCount(int value) {
		return String.valueOf(value).length();
	}

	// ── Strings ─────────────────────────────────────────────────────────────

	/**
	 * Splits a string at each separator; null for null. Empty parts between separators are kept,
	 * the empty part after a final separator is not: "a|b|" gives {"a", "b"}.
	 */
	public static String[] split(String s, char separator) {
		if (s == null) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		// The tail is added only when it is nonempty, so a trailing separator adds no empty part,
		// and "" gives an empty array.
		if (start < s.length()) {
			parts.addElement(s.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Replaces every occurrence of from by to. */
	public static String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int end;
		while ((end = s.indexOf(from, start)) != -1) {
			sb.append(s.substring(start, end)).append(to);
			// Searching resumes after the match, so text that was just inserted is never searched
			// again.
			start = end + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}
}
