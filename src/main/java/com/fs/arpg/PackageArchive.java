package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Archive reader -- multi-part package file reader (.idx + .pkg).
 * Reads packaged resources from split archive files.
 */
public final class PackageArchive {

	/** Name-to-index lookup table; stays empty when the index file cannot be read */
	private Hashtable index = new Hashtable();

	/** Entry size array */
	private int[] sizes;

	/** Entry offset array (top 8 bits select the .pkg part) */
	private int[] offsets;

	/** Number of entries in the index */
	private int count;

	/** Archive file base path */
	private String archivePath;

	/** Table allocated but not used by this class */
	private Hashtable cache = new Hashtable();

	/**
	 * Constructor.
	 * @param idxPath index file path
	 * @param pkgPath package file base path
	 */
	public PackageArchive(String idxPath, String pkgPath) {
		// A failure while loading the index is swallowed. index may then be empty or only partly
		// filled, but archivePath is still set.
		try {
			loadIndex(idxPath);
		} catch (Exception e) {
			// Ignore index load failure
		}
		archivePath = pkgPath;
	}

	/**
	 * Check if an entry exists in the index.
	 * @param key entry name
	 * @return true if the entry exists
	 */
	public final boolean containsEntry(String key) {
		return index.containsKey(key);
	}

	/**
	 * Load the index file into memory.
	 * Format: short count, then per-entry UTF name + int size + int offset.
	 * Used by the constructor on startup.
	 * @param path index file path
	 * @throws IOException on read failure
	 */
	private void loadIndex(String path) throws IOException {
		DataInputStream dis = Draw.openStream(path);
		count = dis.readShort();
		// The initial capacity is twice the entry count, e.g. 200 for 100 entries.
		index = new Hashtable(count << 1);
		offsets = new int[count];
		sizes = new int[count];
		for (int i = 0; i < count; i++) {
			String name = dis.readUTF();
			sizes[i] = dis.readInt();
			offsets[i] = dis.readInt();
			// Each name maps to its position in sizes/offsets. If a name appears twice, the later
			// position replaces the earlier one.
			index.put(name, new Integer(i));
		}
		try {
			dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Read raw bytes from the archive by entry name.
	 * Finds entry size/offset, opens the appropriate .pkg file segment,
	 * reads the full byte array.
	 * @param key entry name in the index
	 * @return entry byte array
	 */
	public final byte[] readBytes(String key) {
		Integer raw = (Integer) index.get(key);
		if (raw == null) {
			// An unknown name throws instead of returning null.
			throw new RuntimeException();
		}
		int idx = raw.intValue();
		byte[] result = null;
		try {
			// The top 8 bits choose the part file and the low 24 bits give the byte offset inside
			// it. For example, 0x02000010 reads part 2 from byte 16. The last 4 characters of the
			// path are replaced, so "/skill.pkg" opens "/skill2.pkg".
			int bank = offsets[idx] >>> 24;
			InputStream is = Draw.openStream(archivePath.substring(0, archivePath.length() - 4) + bank + ".pkg");
			is.skip(offsets[idx] & 16777215);
			int len = sizes[idx];
			result = new byte[len];
			int read = 0;
			// read may return fewer bytes than requested, so keep reading until len bytes have
			// arrived; the end of the part file before that is a read failure.
			while (read < len) {
				int got = is.read(result, read, len - read);
				if (got < 0) {
					throw new IOException();
				}
				read += got;
			}
			is.close();
		} catch (Exception ex) {
			result = null;
		}
		// After a read failure (a missing or short part file) this is null.
		return result;
	}

	/**
	 * Read entry as DataInputStream by name.
	 * @param key entry name
	 * @return DataInputStream for the entry
	 */
	public final DataInputStream readStream(String key) {
		byte[] bytes = readBytes(key);
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		return dis;
	}
}
