/*
 * Loads one map entry from the packaged map archive and then serves as that map's tile grid,
 * screen renderer, collision checker, short-range path finder and save record. loadMap reads the
 * byte stream in a fixed order: tilesets, two tile layers, sparse cell flags, front sprites,
 * backdrop, then triggers and back sprites. The grid and flag arrays are column-major and are
 * indexed through columnOffsets. render draws through a static off-screen buffer that all
 * instances share; setViewOrigin fills it and scrollView then repaints one 16-pixel strip at a
 * time at wrap-around offsets. save and load write and read the script tables, pending level and
 * placed sprites in the same order.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * World positions are in pixels and cells are 16 pixels square, so the methods convert with >> 4
 * and << 4; the screen is treated as 240 by 320 pixels throughout.
 */
public final class TileMap {
	/**
	 * The whole map entry as read from the archive; it is parsed once in loadMap and then kept.
	 */
	private byte[] rawData;
	/**
	 * Parsed from the map name by the one-argument constructor, passed in by the other
	 * constructor, and read from the stream in load.
	 */
	public int levelId;
	/**
	 * Set by setPendingLevelId only while a map is loaded and the new id differs from levelId;
	 * save writes it.
	 */
	public int pendingLevelId;
	private int rows = 0;
	private int cols = 0;
	/**
	 * Equals cols * rows and sizes searchMarks.
	 */
	private int tileCount = 0;

	/**
	 * A cell's top byte indexes this array to get the ImageCache id of its tileset.
	 */
	private short[] tilesetIds;
	/**
	 * One int per cell, packed as tileset << 24 | source tile column << 16 | source tile row << 8
	 * | a low byte passed to Draw.drawRegion; -1 marks an empty cell.
	 */
	private int[] lowerLayer;
	private int[] upperLayer;
	/**
	 * One flag byte per cell, 0 unless readTileFlags sets it. In the shown code 1 to 5 steer
	 * walking, 6 + facing marks a jump, 10 fires a tile event and 11 + facing marks an exit.
	 */
	private byte[] tileFlags;
	/**
	 * Pixel size of the map, cols * 16 by rows * 16.
	 */
	int mapWidth;
	int mapHeight;

	/**
	 * Maps a cell key (cellX << 8 | cellY) to the script attached to that cell.
	 */
	public ObjectTable objectTable;
	/**
	 * Non-null only between pushObjectTable and popObjectTable; while it is set, putObject writes
	 * into it rather than into the active table.
	 */
	private ObjectTable savedObjectTable;

	/**
	 * False makes the next setViewOrigin repaint the whole buffer; loadMap clears it for every new
	 * map.
	 */
	private static boolean bufferValid;
	/**
	 * The buffer image and its Graphics are static, so every TileMap draws into the same
	 * off-screen image.
	 */
	private static Graphics bufferGraphics;
	private static Image bufferImage;

	/**
	 * Buffer size in cells, fixed when the buffer is first created in loadMap.
	 */
	private static int bufferRows;
	private static int bufferCols;
	private static int bufferWidth;
	private static int bufferHeight;

	// Wrap-around origin of the off-screen buffer
	private int bufferOffsetX;
	/**
	 * Both offsets stay multiples of 16 inside the buffer, since scrollView moves them one tile at
	 * a time and wraps at the buffer size.
	 */
	private int bufferOffsetY;

	// Sub-tile scroll inside the buffer
	private int fineX;
	/**
	 * Kept in 0..15, because setViewOrigin and smoothScrollTo hand scrollView steps of at most 16
	 * pixels.
	 */
	private int fineY;

	// View position of the last render
	private int viewX;
	/**
	 * scrollView measures each scroll delta against these values.
	 */
	private int viewY;

	// Cells are indexed as columnOffsets[x] + y
	private short[] columnOffsets;

	/**
	 * Set by expandSearchNode when it reaches the goal cell; it ends the search loop.
	 */
	private boolean pathFound;
	/**
	 * Slot of the open node with the smallest distance estimate, at the head of the list linked
	 * through pathLinks.
	 */
	private int pathHead;
	/**
	 * Next free slot in pathNodes and pathLinks.
	 */
	private int pathNodeCount;
	/**
	 * Per-cell search marks: 0 unvisited, -101 goal, -100 start, and slot + 50 once a cell has
	 * been given a node.
	 */
	private byte[] searchMarks;

	/**
	 * Each node packs x << 16 | y << 8 | parent slot, each in 8 bits; a parent of -1 is stored as
	 * 255.
	 */
	private int[] pathNodes;

	/**
	 * Each entry packs next slot << 24 | previous slot << 16 | distance << 8; 0xFF in a link byte
	 * reads back as -1.
	 */
	private int[] pathLinks;

	/**
	 * Goal cell used for the Manhattan distance estimate.
	 */
	private int targetTileX;
	private int targetTileY;

	/**
	 * Name of the archive entry; save writes it and load reads it back.
	 */
	String mapName;

	/**
	 * Opened once in the static initializer and shared by all maps.
	 */
	private static PackageArchive archive;

	/**
	 * At most 20 placed sprites; addPlacedSprite writes at placedCount, and save stores only the
	 * records.
	 */
	private long placedRecords[] = new long[20];
	private Sprite placedSprites[] = new Sprite[20];
	private int placedCount;

	/**
	 * For a map narrower than the viewport this is (mapWidth - 240) / 2, so a 160-pixel map gives
	 * -40; otherwise it is 0.
	 */
	int originX;
	int originY;

	/**
	 * Image id of the backdrop; a negative id means the map has none.
	 */
	private short backdropId;
	/**
	 * Backdrop layout picked in render: 0 pans across the screen, 2 repeats across the map width,
	 * 3 repeats while alternating between two draw calls.
	 */
	private int backdropMode;
	/**
	 * In the tiled layout, a positive value stops tiling at that screen y.
	 */
	private int backdropScrollLimit;

	/**
	 * One 24-bit colour per trigger entry, filled by readTriggers.
	 */
	private int[] triggerColors;

	/**
	 * One packed entry per trigger: two bytes in the high half and an image id in the low 16 bits,
	 * which unloadMapData evicts.
	 */
	private int[] triggerTiles;

	/**
	 * Leaves every array null; load fills the map from a save stream.
	 */
	public TileMap() {
	}

	/**
	 * The map name must be a decimal number, because it also becomes levelId; Integer.parseInt
	 * throws otherwise.
	 */
	public TileMap(String mapName) {
		this.mapName = mapName;
		levelId = Integer.parseInt(mapName);
		loadMap(mapName);
		originX = (mapWidth < Game.battle.viewportWidth) ? (mapWidth - 240) / 2 : 0;
		originY = (mapHeight < Game.battle.viewportHeight) ? (mapHeight - 320) / 2 : 0;
	}

	/**
	 * Here the name is used only to find the archive entry, so it need not be numeric.
	 */
	public TileMap(String mapName, int levelId) {
		this.mapName = mapName;
		loadMap(mapName);
		this.levelId = levelId;
		originX = (mapWidth < Game.battle.viewportWidth) ? (mapWidth - 240) / 2 : 0;
		originY = (mapHeight < Game.battle.viewportHeight) ? (mapHeight - 320) / 2 : 0;
	}

	/**
	 * Packs the record as x << 16 | y | kind << 32, so x 32, y 48, kind 3 give 0x3_0020_0030; the
	 * sprite uses actor kind 59, and kind picks its frame.
	 */
	public final void addPlacedSprite(short worldX, short worldY, byte kind) {
		placedRecords[placedCount] = (long) (worldX << 16) | worldY | (long) (kind & 0xFF) << 32;
		Sprite sprite = new Sprite();
		ActorRegistry.getInstance().loadSprite((short) 59, sprite);
		sprite.frameIndex = (short) kind;
		sprite.posX = worldX;
		sprite.posY = worldY;
		sprite.reset();
		placedSprites[placedCount] = sprite;
		placedCount++;
	}

	/**
	 * Nothing is drawn or animated while an event script is still running or the hero is paused;
	 * each sprite is painted before it is updated.
	 */
	public final void drawSprites(Graphics g, int scrollX, int scrollY) {
		if (Game.eventScript != null && !Game.eventScript.isFinished())
			return;

		if (Game.hero.paused)
			return;

		for (int i = 0; i < placedCount; i++) {
			placedSprites[i].paint(g, scrollX, scrollY);
			placedSprites[i].update();
		}
	}

	/**
	 * Undoes the packing of addPlacedSprite and rebuilds each sprite through it; load resets
	 * placedCount and placedSprites before calling this.
	 */
	private void loadPlacedRecords(DataInputStream in) throws IOException {
		placedRecords = new long[20];
		short qty = in.readShort();
		for (int i = 0; i < qty; i++) {
			long rec = in.readLong();
			addPlacedSprite((short) ((rec >> 16) & 65535L), (short) (rec & 65535L),
					(byte) ((rec >> 32) & 65535L));
		}
	}

	/**
	 * The key is cellX << 8 | cellY, so cell (5, 7) gives 0x0507; the key is distinct for
	 * coordinates 0..255.
	 */
	public final void putObject(ScriptRunner script, int cellX, int cellY) {
		short key = (short) (cellX << 8 | cellY);
		if (savedObjectTable != null) {
			savedObjectTable.put(key, script);
			return;
		}
		objectTable.put(key, script);
	}

	/**
	 * Takes pixel coordinates and reads only the active table, so entries that putObject adds
	 * while a table is pushed are not found until popObjectTable.
	 */
	public final ScriptRunner getObject(int x, int y) {
		int cellX = x >> 4;
		int cellY = y >> 4;
		return (ScriptRunner) objectTable.get((short) (cellX << 8 | cellY));
	}

	/**
	 * Sets the current scripts aside and starts an empty active table with capacity 20.
	 */
	public final void pushObjectTable() {
		savedObjectTable = objectTable;
		objectTable = new ObjectTable(20);
	}

	/**
	 * Must follow pushObjectTable; otherwise objectTable becomes null. The temporary table's
	 * entries are cleared and dropped.
	 */
	public final void popObjectTable() {
		objectTable.clear();
		objectTable = savedObjectTable;
		savedObjectTable = null;
	}

	/**
	 * Ignored when no map data is loaded (tilesetIds is null before loading and after
	 * unloadMapData) or when the id equals the current level.
	 */
	public final void setPendingLevelId(String s) {
		if (tilesetIds == null)
			return;

		int id = Integer.parseInt(s);
		if (levelId == id)
			return;

		pendingLevelId = id;
	}

	/**
	 * The stream has no markers, so the reader calls must stay in this order. A read error leaves
	 * the map partly parsed but still creates objectTable; an archive error skips everything,
	 * objectTable included.
	 */
	private void loadMap(String s) {
		try {
			rawData = archive.readBytes(s);
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawData));
				byte count = in.readByte();

				// The count is a signed byte, and each tileset image is requested once here so it
				// is already cached when drawn.
				tilesetIds = new short[count];
				for (int i = 0; i < count; i++) {
					tilesetIds[i] = in.readShort();
					ImageCache.getInstance().getImage(tilesetIds[i]);
				}

				readTileGrid(in);

				readTileFlags(in);

				readSpriteEntries(in);

				backdropMode = 0;
				backdropScrollLimit = 0;
				// The backdrop block is a short id; a non-negative id is followed by a mode byte,
				// three skipped bytes and a short limit. Mode 1 then discards the id, so no image
				// is cached for it.
				backdropId = in.readShort();
				if (backdropId >= 0) {
					backdropMode = in.readByte();
					in.readByte();
					in.readByte();
					in.readByte();
					backdropScrollLimit = in.readShort();
					if (backdropMode == 1) {
						backdropId = -1;
					} else {
						ImageCache.getInstance().getImage(backdropId);
					}
				}

				readTriggers(in);

				// Built once for all maps: 15 columns cover 240 pixels and 20 rows cover 320, so
				// neither check adds a cell; one extra row and one extra column then make the
				// buffer 16 by 21 cells, or 256 by 336 pixels.
				if (bufferImage == null) {
					bufferCols = 15;
					if ((bufferCols << 4) < 240)
						bufferCols++;

					bufferRows = 20;
					if ((bufferRows << 4) < 320)
						bufferRows++;

					bufferRows++;

					bufferWidth = ++bufferCols << 4;
					bufferHeight = bufferRows << 4;
					bufferImage = Image.createImage(bufferWidth, bufferHeight);
					bufferGraphics = bufferImage.getGraphics();
				}

				// Clears the shared buffer and marks it stale, so the next render repaints it from
				// this map with the origin at 0, 0.
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
				bufferValid = false;
				bufferOffsetX = 0;
				bufferOffsetY = 0;

				// The search uses at most 20 expansions of 4 neighbours each, hence 80 node slots.
				searchMarks = new byte[tileCount];

				pathLinks = new int[80];
				pathNodes = new int[80];

				try {
					in.close();
				} catch (Exception closeError) {
				}
			} catch (Exception readError) {
			}

			// Created whenever the archive read succeeded, even if parsing failed part way.
			objectTable = new ObjectTable(20);
		} catch (Exception e) {
		}
	}

	/**
	 * Evicts only cache entry 0; the map arrays are left as they are.
	 */
	public final void resetItems() {
		ImageCache.getInstance().evict((short) 0);
	}

	/**
	 * Cells arrive row by row and are stored column-major. Each layer cell starts with a tileset
	 * byte, and a negative byte stores -1 with no further bytes. Bytes 2, 5, 3, 0 pack to
	 * 0x02050300.
	 */
	private void readTileGrid(DataInputStream in) throws IOException {
		cols = in.readShort();
		rows = in.readShort();

		tileCount = cols * rows;

		mapWidth = cols << 4;
		mapHeight = rows << 4;

		lowerLayer = new int[cols * rows];
		upperLayer = new int[cols * rows];
		tileFlags = new byte[cols * rows];
		columnOffsets = new short[cols];

		for (int col = 0; col < cols; col++) {
			columnOffsets[col] = (short) (rows * col);
		}

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				byte tileset = in.readByte();
				lowerLayer[columnOffsets[col] + row] = -1;
				if (tileset >= 0) {
					lowerLayer[columnOffsets[col] + row] = (tileset << 24) | (in.readByte() << 16) | (in.readByte() << 8)
							| (in.readByte() & 255);
				}

				tileset = in.readByte();
				upperLayer[columnOffsets[col] + row] = -1;
				if (tileset >= 0) {
					upperLayer[columnOffsets[col] + row] = (tileset << 24) | (in.readByte() << 16) | (in.readByte() << 8)
							| (in.readByte() & 255);
				}
			}
		}
	}

	/**
	 * A sparse list of (column, row, flag) triples; cells that are not listed keep flag 0.
	 */
	private void readTileFlags(DataInputStream in) throws IOException {
		short qty = in.readShort();
		for (int i = 0; i < qty; i++) {
			byte col = in.readByte();
			byte row = in.readByte();
			int f = in.readByte() & 0xffff;
			int cell = columnOffsets[col] + row;
			tileFlags[cell] = (byte) f;
		}
	}

	/**
	 * Each sprite goes on the front layer at the bottom centre of its cell: cell (3, 4) gives x 3
	 * * 16 + 8 = 56 and y (4 + 1) * 16 = 80.
	 */
	private static void readSpriteEntries(DataInputStream in) throws IOException {
		ActorRegistry registry = ActorRegistry.getInstance();
		short qty = in.readShort();
		for (int i = 0; i < qty; i++) {
			byte col = in.readByte();
			byte row = in.readByte();
			short kind = in.readShort();
			short frame = in.readShort();

			Sprite sprite = new Sprite();
			registry.loadSprite(kind, sprite);
			sprite.frameIndex = frame;
			sprite.restart();

			Game.frontLayer.reschedule(sprite, (col << 4) + 8, row + 1 << 4);
		}
	}

	/**
	 * Reads two lists: trigger entries (two bytes, an image id and an RGB triple), then sprites
	 * for the back layer.
	 */
	private void readTriggers(DataInputStream in) throws IOException {
		short qty = in.readShort();
		triggerColors = new int[qty];
		triggerTiles = new int[qty];

		ImageCache cache = ImageCache.getInstance();
		for (int i = 0; i < qty; i++) {
			byte b1 = in.readByte();
			byte b2 = in.readByte();
			short img = in.readShort();
			cache.getImage(img);

			byte red = in.readByte();
			byte green = in.readByte();
			byte blue = in.readByte();

			// Builds a 24-bit RGB value; the high two bytes are not masked, so a negative red or green
			// sign-extends.
			triggerColors[i] = (red << 16) | (green << 8) | blue & 255;
			// The image id keeps only its low 16 bits, so unloadMapData can recover it with a
			// short cast.
			triggerTiles[i] = (b1 << 24) | (b2 << 16) | img & 65535;
		}

		short spriteQty = in.readShort();
		for (int j = 0; j < spriteQty; j++) {
			byte col = in.readByte();
			byte row = in.readByte();
			short kind = in.readShort();
			short frame = in.readShort();

			Sprite sprite = new Sprite();
			ActorRegistry.getInstance().loadSprite(kind, sprite);
			sprite.frameIndex = frame;
			sprite.restart();
			// Unlike the front sprites, back sprites sit at the top-left corner of their cell.
			Game.backLayer.reschedule(sprite, col << 4, row << 4);
		}
	}

	/**
	 * Evicts every image this map cached and drops its arrays; a null tilesetIds marks the map as
	 * unloaded, which ends a second call early and disables setPendingLevelId.
	 */
	final void unloadMapData() {
		if (tilesetIds == null)
			return;

		ImageCache.getInstance().evictAll(tilesetIds);

		int qty = triggerTiles.length;
		for (int i = 0; i < qty; i++) {
			ImageCache.getInstance().evict((short) triggerTiles[i]);
		}

		if (backdropId >= 0) {
			ImageCache.getInstance().evict(backdropId);
		}

		tilesetIds = null;
		lowerLayer = null;
		upperLayer = null;
		tileFlags = null;
		triggerColors = null;
		triggerTiles = null;
	}

	/**
	 * Also drops the shared buffer image, so the next loadMap creates a new one.
	 */
	final void unloadAll() {
		unloadMapData();
		bufferImage = null;
		ImageCache.getInstance().evict((short) 0);
	}

	/**
	 * True when the hero's cell flag is 11 + facing, so a hero facing 2 exits only from a flag-13
	 * cell; cells off the map return false.
	 */
	final boolean isFacingExitTile() {
		int cx = Game.hero.posX >> 4;
		int cy = Game.hero.posY >> 4;
		int d = Game.hero.facing;
		if ((cx >= 0) && (cy >= 0) && (cx < cols) && (cy < rows)
				&& tileFlags[columnOffsets[cx] + cy] >= 11 && (d + 11) == tileFlags[columnOffsets[cx] + cy]) {
			return true;
		} else
			return false;
	}

	/**
	 * Unpacks a layer cell and draws its 16-pixel source tile at dstX, dstY. An empty cell (-1)
	 * unpacks to source column 255 and is skipped. Any exception skips the cell, and the clip is
	 * reset to the full buffer after each draw.
	 */
	private void drawCell(Graphics g, int col, int row, int dstX, int dstY, int[] layer) {
		if (col < 0 || row < 0 || col >= cols || row >= rows)
			return;

		ImageCache cache = ImageCache.getInstance();

		try {
			int cell = layer[columnOffsets[col] + row];

			int type = cell >>> 24;
			int x = cell >> 16 & 255;
			int y = cell >> 8 & 255;

			if (x == 255 || y == 255) {
				return;
			}

			Draw.drawRegion(g, cache.getImage(tilesetIds[type]), x << 4, y << 4, 16, 16, cell & 255, dstX, dstY, 20);

			g.setClip(0, 0, bufferWidth, bufferHeight);
		} catch (Exception e) {
		}
	}

	/**
	 * The buffer wraps, so the screen is built from up to four pieces: from (srcX, srcY) to the
	 * buffer's right and bottom edges, then the rows that wrap from the buffer top, then the
	 * columns that wrap from its left edge, then the corner. With offset 240 and fineX 8, srcX is
	 * 248, so 8 columns come from the right and 232 from the left.
	 */
	private void drawBackdropBuffer(Graphics g) {
		int srcX = bufferOffsetX + fineX;
		int srcY = bufferOffsetY + fineY;

		int rightWidth;
		// rightWidth is the visible width before the buffer's right edge, capped at the 240-pixel screen.
		if ((rightWidth = bufferWidth - srcX) > 240)
			rightWidth = 240;

		// Height from srcY down to the buffer bottom, capped at 320; upperHeight is the rest,
		// taken from the buffer top.
		int lowerHeight;
		if ((lowerHeight = bufferHeight - srcY) > 320)
			lowerHeight = 320;

		if (rightWidth > 0 && lowerHeight > 0) {
			Draw.drawRegion(g, bufferImage, 0, 0, srcX, srcY, rightWidth, lowerHeight);
		}

		int upperHeight = 320 - lowerHeight;
		if (rightWidth > 0 && upperHeight > 0) {
			Draw.drawRegion(g, bufferImage, 0, lowerHeight, srcX, 0, rightWidth, upperHeight);
		}

		int leftWidth = 240 - rightWidth;
		if (leftWidth > 0 && lowerHeight > 0) {
			Draw.drawRegion(g, bufferImage, rightWidth, 0, 0, srcY, leftWidth, lowerHeight);
		}

		if (leftWidth > 0 && upperHeight > 0) {
			Draw.drawRegion(g, bufferImage, rightWidth, lowerHeight, 0, 0, leftWidth, upperHeight);
		}
	}

	/**
	 * Handles one axis per call, checking right, left, up and down in that order. A move that
	 * stays within the current tile only changes the fine offset; crossing a tile edge repaints
	 * one 16-pixel strip in the buffer slot that scrolled out and moves the offset by 16 with
	 * wrap. For example, fineX 10 and dx 8 give a new strip and fineX 2.
	 */
	private void scrollView(int x, int y) {
		int oldTileX = x >> 4;
		int oldTileY = y >> 4;
		int newTileX = (x + 240) >> 4;
		int newTileY = (y + 320) >> 4;

		if (x > viewX) {
			int dx = x - viewX;
			if (fineX + dx < 16) {
				fineX += dx;
				return;
			}

			int nextOffset;
			if ((nextOffset = bufferOffsetX + 16) >= bufferWidth) {
				nextOffset -= bufferWidth;
			}
			// The slot that left on the left side receives the column newTileX, which enters at
			// the right edge.
			int stripPos = bufferOffsetX;
			int dstY = fineY >> 4;
			int srcOffsetY = bufferOffsetY >> 4;
			int cellPos = 0;
			// Buffer rows before srcOffsetY hold map rows bufferRows further down. With offset 32,
			// top row 10 and 21 buffer rows, buffer rows 0 and 1 get map rows 29 and 30, and rows
			// 2 to 20 get rows 10 to 28.
			int firstTile = oldTileY - dstY + bufferRows - srcOffsetY;

			for (int i = 0; i < srcOffsetY; i++) {
				drawBufferTile(bufferGraphics, newTileX, i + firstTile, stripPos, cellPos);
				cellPos += 16;
			}

			int count = bufferRows - srcOffsetY;
			firstTile = oldTileY - dstY;
			for (int k = 0; k < count; k++) {
				drawBufferTile(bufferGraphics, newTileX, k + firstTile, stripPos, cellPos);
				cellPos += 16;
			}

			fineX = fineX + dx - 16;
			bufferOffsetX = nextOffset;
			return;
		}

		if (x < viewX) {
			int dx = viewX - x;
			if (fineX - dx >= 0) {
				fineX -= dx;
				return;
			}

			// Moving left, the slot just before the current offset receives column x >> 4, the new
			// leftmost column.
			int stripPos;
			if ((stripPos = bufferOffsetX - 16) < 0) {
				stripPos += bufferWidth;
			}
			int dstY = fineY >> 4;
			int srcOffsetY = bufferOffsetY >> 4;
			int cellPos = 0;
			int firstTile = oldTileY - dstY + bufferRows - srcOffsetY;

			for (int i = 0; i < srcOffsetY; i++) {
				drawBufferTile(bufferGraphics, oldTileX, i + firstTile, stripPos, cellPos);
				cellPos += 16;
			}

			int count = bufferRows - srcOffsetY;
			firstTile = oldTileY - dstY;
			for (int k = 0; k < count && k + firstTile < rows; k++) {
				drawBufferTile(bufferGraphics, oldTileX, k + firstTile, stripPos, cellPos);
				cellPos += 16;
			}

			fineX = fineX - dx + 16;
			bufferOffsetX = stripPos;
			return;
		}

		if (y < viewY) {
			int dy = viewY - y;
			if (fineY - dy >= 0) {
				fineY -= dy;
				return;
			}

			// Moving up, the row x-strip before the offset receives the new top row y >> 4, with
			// columns laid out in the same wrapped order as the rows above.
			int stripPos;
			if ((stripPos = bufferOffsetY - 16) < 0) {
				stripPos += bufferHeight;
			}

			int dstX = fineX >> 4;
			int srcOffsetX = bufferOffsetX >> 4;
			int cellPos = 0;
			int firstTile = oldTileX - dstX + bufferCols - srcOffsetX;

			for (int i = 0; i < srcOffsetX; i++) {
				drawBufferTile(bufferGraphics, i + firstTile, oldTileY, cellPos, stripPos);
				cellPos += 16;
			}

			int count = bufferCols - srcOffsetX;
			firstTile = oldTileX - dstX;
			for (int k = 0; k < count; k++) {
				drawBufferTile(bufferGraphics, k + firstTile, oldTileY, cellPos, stripPos);
				cellPos += 16;
			}

			fineY = fineY - dy + 16;
			bufferOffsetY = stripPos;
			return;
		}

		if (y > viewY) {
			int dy = y - viewY;
			if (fineY + dy < 16) {
				fineY += dy;
				return;
			}

			int nextOffset;
			if ((nextOffset = bufferOffsetY + 16) >= bufferHeight) {
				nextOffset -= bufferHeight;
			}

			// Moving down, the slot at the old offset receives row newTileY, which enters at the
			// bottom edge.
			int stripPos = bufferOffsetY;
			int dstX = fineX >> 4;
			int srcOffsetX = bufferOffsetX >> 4;
			int dstStartX = 0;
			int firstTile = oldTileX - dstX + bufferCols - srcOffsetX;

			for (int i = 0; i < srcOffsetX; i++) {
				drawBufferTile(bufferGraphics, i + firstTile, newTileY, dstStartX, stripPos);
				dstStartX += 16;
			}

			int count = bufferCols - srcOffsetX;
			firstTile = oldTileX - dstX;
			for (int i = 0; i < count; i++) {
				drawBufferTile(bufferGraphics, i + firstTile, newTileY, dstStartX, stripPos);
				dstStartX += 16;
			}

			fineY = fineY + dy - 16;
			bufferOffsetY = nextOffset;
		}
	}

	private void drawBufferTile(Graphics g, int col, int row, int dstX, int dstY) {
		Image image;

		// Cells covered by the backdrop image are left out of the buffer
		if ((image = ImageCache.getInstance().getImage(backdropId)) != null
				&& row << 4 < image.getHeight()) {
			return;
		}

		// The lower layer is drawn first so the upper layer covers it.
		drawCell(g, col, row, dstX, dstY, lowerLayer);
		drawCell(g, col, row, dstX, dstY, upperLayer);
	}

	/**
	 * Moves the whole horizontal distance first and then the vertical one, in steps of at most 16,
	 * updating viewX or viewY after each step so that every scrollView call sees only that step.
	 * From 0 to 40 this gives steps to 16, 32 and 40.
	 */
	private void smoothScrollTo(int x, int y) {
		int dx = Math.abs(x - viewX);
		int dy = Math.abs(y - viewY);

		int curX = viewX;
		int curY = viewY;

		if (dx != 0) {
			int step = x - curX > 0 ? 16 : -16;
			while (x - curX != 0) {
				if (dx < 16) {
					curX = x;
				} else {
					curX += step;
				}
				scrollView(curX, curY);
				viewX = curX;
				dx = Math.abs(x - curX);
			}
		}

		if (dy != 0) {
			int step = y - curY > 0 ? 16 : -16;
			while (y - curY != 0) {
				if (dy < 16) {
					curY = y;
				} else {
					curY += step;
				}
				scrollView(curX, curY);
				viewY = curY;
				dy = Math.abs(y - curY);
			}
		}
	}

	/**
	 * A stale buffer is repainted from the top-left visible tile at offset 0, 0, stopping at the
	 * map's right and bottom edges; x 37 gives start column 2 and fineX 5. After that, a move on
	 * one axis of up to 16 pixels is a single scrollView call, and diagonal or longer moves go
	 * through smoothScrollTo.
	 */
	private void setViewOrigin(int x, int y) {
		if (!bufferValid) {
			int startCol = x >> 4;
			int startRow = y >> 4;
			int bufferX = 0;

			for (int col = 0; col < bufferCols; col++) {
				int bufferY = 0;
				int tileCol;
				if ((tileCol = col + startCol) >= cols)
					break;

				for (int row = 0; row < bufferRows && row + startRow < rows; row++) {
					drawBufferTile(bufferGraphics, tileCol, row + startRow, bufferX, bufferY);
					bufferY += 16;
				}

				bufferX += 16;
			}

			fineX = x - (startCol << 4);
			fineY = y - (startRow << 4);

			bufferOffsetX = 0;
			bufferOffsetY = 0;
			bufferValid = true;
			return;
		}

		int dx = Math.abs(x - viewX);
		int dy = Math.abs(y - viewY);

		if (dx != 0 && dy != 0) {
			smoothScrollTo(x, y);
			return;
		}

		if (dx <= 16 && dy <= 16) {
			if (dx != 0 || dy != 0) {
				scrollView(x, y);
			}
			return;
		}

		smoothScrollTo(x, y);
	}

	/**
	 * When mapReady is false, the buffer is drawn and then the backdrop and the tiles over it are
	 * drawn straight to the screen, because drawBufferTile leaves those rows out of the buffer.
	 * The view is recorded last, because setViewOrigin measures from the previous frame's view.
	 */
	public final void render(Graphics g, int viewX, int viewY) {
		if (!Game.battle.mapReady) {
			setViewOrigin(viewX, viewY);
			drawBackdropBuffer(g);

			if (backdropId > 0) {
				// Clips to the part of the backdrop still on screen: an image 160 pixels high seen
				// from viewY 40 leaves 120 rows.
				g.setClip(0, 0, 240, ImageCache.getInstance().getImage(backdropId).getHeight() - viewY);

				int pixelWidth = mapWidth;
				int tileX = viewX;
				int tileY = viewY;

				Image i = ImageCache.getInstance().getImage(backdropId);
				int iW = i.getWidth();
				int iH = i.getHeight();

				// For example, an image 480 wide on a 960-pixel map at view x 360 gives an offset
				// of 360 * 240 / 720 = 120.
				if (backdropMode == 0) {
					int offsetX;
					// Mode 0 pans the backdrop in proportion to the view position; a map no wider
					// than the screen does not scroll, and its backdrop stays at its left edge.
					if ((offsetX = mapWidth > 240 ? tileX * (iW - 240) / (mapWidth - 240) : 0) < 0) {
						offsetX = 0;
					} else if (offsetX > iW - 240) {
						offsetX = iW - 240;
					}

					g.drawImage(i, -offsetX, 0, 0);
				} else if (backdropMode == 1) {
					tiling: for (int y = 0; y < 320; y += iH) {
						for (int x = 0; x < 240; x += iW) {
							if (backdropScrollLimit > 0 && y >= backdropScrollLimit)
								break tiling;

							g.drawImage(i, x, y, 0);
						}
					}
				} else if (backdropMode == 2) {
					// Copies repeat every image width from map x 0 and scroll with the view on
					// both axes.
					for (int x = 0; x < pixelWidth; x += iW) {
						g.drawImage(i, x - tileX, -tileY, 0);
					}
				} else if (backdropMode == 3) {
					// With an image 100 wide, the copies at 0 and 200 use drawImage, and those at
					// 100 and 300 go through Draw.drawRegion with argument 2.
					for (int x = 0; x < pixelWidth; x += iW) {
						if ((x / iW & 1) == 1) {
							Draw.drawRegion(g, i, 0, 0, iW, iH, 2, x - tileX, -tileY, 0);
						} else
							g.drawImage(i, x - tileX, -tileY, 0);
					}
				}

				// Restores the full-screen clip for the drawing that follows.
				g.setClip(0, 0, 240, 320);
			}

			Image i = ImageCache.getInstance().getImage(backdropId);

			// Tiles whose top edge lies within the backdrop's height are drawn over it from the
			// top-left visible tile; view x 37 starts at column 2 with screen x -5.
			int tileX = viewX >> 4;
			int tileY = viewY >> 4;
			int fineOffsetX = viewX - (tileX << 4);
			int fineOffsetY = viewY - (tileY << 4);

			// Tiles overlapping the backdrop are drawn directly on top of it
			int screenX = -fineOffsetX;
			for (int col = 0; col < cols; col++) {
				int screenY = -fineOffsetY;
				int tileCol;
				if ((tileCol = col + tileX) >= cols)
					break;

				int tileRow;
				for (int row = 0; row < rows && (tileRow = row + tileY) < rows
						&& i != null && tileRow << 4 <= i.getHeight(); row++) {
					drawCell(g, tileCol, row + tileY, screenX, screenY, lowerLayer);
					drawCell(g, tileCol, row + tileY, screenX, screenY, upperLayer);
					screenY += 16;
				}

				screenX += 16;
			}
		} else {
			setViewOrigin(viewX, viewY);
			drawBackdropBuffer(g);
		}

		this.viewX = viewX;
		this.viewY = viewY;
	}

	/**
	 * A target cell off the map cancels the move. A carried actor is only kept inside its
	 * carrier's body box and moved on the back or front layer. Any other actor has its target cut
	 * at the first blocked cell along its move direction (0 up, 1 down, 2 left, 3 right); if it
	 * cannot move at all, it may slide around a corner. A flag-10 cell at the result fires the
	 * tile event before moveTo.
	 */
	public final void moveActor(Actor actor, int direction, int sx, int sy, int toX, int toY, boolean useMap, boolean ignored) {
		int dx = toX >> 4;
		int dy = toY >> 4;
		if (dx < 0 || dx >= cols || dy < 0 || dy >= rows)
			return;

		Rect box = new Rect();

		if (actor.isCarried()) {
			Actor anchor = actor.carrier;
			anchor.getBodyBox(box);
			box.translate(anchor.posX, anchor.posY);

			// Keep the actor inside its anchor's area
			if (!box.isEmpty() && !box.contains(toX, toY)) {
				int clampedX;
				// Clamps the target into the box horizontally, and on the next line vertically.
				toX = (clampedX = toX < box.left ? box.left : toX) > box.right ? box.right : clampedX;
				int clampedY;
				toY = (clampedY = toY > box.bottom ? box.bottom : toY) < box.top ? box.top : clampedY;
			}

			// useMap selects the back layer; otherwise the actor is rescheduled on the front
			// layer.
			if (useMap) {
				Game.backLayer.reschedule(actor, toX, toY);
				return;
			}

			Game.frontLayer.reschedule(actor, toX, toY);
			return;
		}

		int moveDir = direction;
		// A negative speed reverses the move direction: up with down and left with right.
		if (actor.speed < 0) {
			switch (direction) {
				case 0:
					moveDir = 1;
					break;

				case 1:
					moveDir = 0;
					break;

				case 2:
					moveDir = 3;
					break;

				case 3:
					moveDir = 2;
					break;

				default:
					break;
			}
		}

		switch (moveDir) {
			case 0: {
				int correctedY = toY;
				int col = sx >> 4;
				int fromRow = sy >> 4;
				int toRow = correctedY >> 4;

				// An actor exactly on a column edge straddles two columns (sx 48 tests columns 2
				// and 3); if either is blocked in the target row, it stays put and may slide.
				if (sx - (col << 4) == 0 && (!isWalkable(sx - 1 >> 4, toRow, actor) || !isWalkable(col, toRow, actor))) {
					actor.targetX = sx;
					actor.targetY = sy;
					adjustActorTarget(actor);
					break;
				}

				// Walks up while the next cell is walkable, and stops on a cell holding a script
				// for the hero. With sy 100 (row 6), toY 70 (row 4) and row 4 blocked, the walk
				// stops at row 5, so the target becomes 5 * 16 + 4 = 84.
				int steps = Math.abs(fromRow - toRow) + 1;
				int y = fromRow;
				for (int tiles = 0; tiles < steps && isWalkable(col, y - 1, actor) && !canPlayerStep(actor, col << 4, y << 4); y--, tiles++) {
				}

				int limit = (y << 4) + 4;
				if (correctedY < limit) {
					correctedY = limit;
				}

				// The actor gained nothing while in state 1, so a sideways slide is tried.
				if (correctedY == sy && actor.state == 1) {
					actor.targetX = toX;
					actor.targetY = correctedY;
					adjustActorTarget(actor);
					break;
				}

				actor.targetX = toX;
				actor.targetY = correctedY;
				break;
			}

			case 1: {
				int correctedY = toY;
				int col = sx >> 4;
				int fromRow = sy >> 4;
				int toRow = correctedY >> 4;

				if (sx - (col << 4) == 0 && (!isWalkable(sx - 1 >> 4, toRow, actor) || !isWalkable(col, toRow, actor))) {
					actor.targetX = sx;
					actor.targetY = sy;
					adjustActorTarget(actor);
					break;
				}

				// As going up, but the walk ends on the last free row and the target is capped at
				// that row's bottom pixel, (y << 4) - 1.
				int steps = Math.abs(fromRow - toRow) + 1;
				int y = fromRow + 1;
				for (int tiles = 0; tiles < steps && isWalkable(col, y, actor) && !canPlayerStep(actor, col << 4, y - 1 << 4); y++, tiles++) {
				}

				int limit = (y << 4) - 1;
				if (correctedY > limit) {
					correctedY = limit;
				}

				if (correctedY == sy && actor.state == 1) {
					actor.targetX = toX;
					actor.targetY = correctedY;
					adjustActorTarget(actor);
					break;
				}

				actor.targetX = toX;
				actor.targetY = correctedY;
				break;
			}

			case 2: {
				int correctedX = toX;
				int fromCol = sx >> 4;
				int row = sy >> 4;
				int toCol = correctedX >> 4;

				if (sy - (row << 4) == 0 && (!isWalkable(toCol, sy - 1 >> 4, actor) || !isWalkable(toCol, row, actor))) {
					actor.targetX = sx;
					actor.targetY = sy;
					adjustActorTarget(actor);
					break;
				}

				// The horizontal cases use the same walk with a 5-pixel margin from the edge of
				// the last free column.
				int steps = Math.abs(fromCol - toCol) + 1;
				int x = fromCol;
				for (int tiles = 0; tiles < steps && isWalkable(x - 1, row, actor) && !canPlayerStep(actor, x << 4, row << 4); x--, tiles++) {
				}

				int limit = (x << 4) + 5;
				if (correctedX < limit) {
					correctedX = limit;
				}

				if (correctedX == sx && actor.state == 1) {
					actor.targetX = correctedX;
					actor.targetY = toY;
					adjustActorTarget(actor);
					break;
				}

				actor.targetX = correctedX;
				actor.targetY = toY;
				break;
			}

			case 3: {
				int correctedX = toX;
				int fromCol = sx >> 4;
				int row = sy >> 4;
				int toCol = correctedX >> 4;

				if (sy - (row << 4) == 0 && (!isWalkable(toCol, sy - 1 >> 4, actor) || !isWalkable(toCol, row, actor))) {
					actor.targetX = sx;
					actor.targetY = sy;
					adjustActorTarget(actor);
					break;
				}

				// With sx 40 (column 2), toX 90 (column 5) and column 4 blocked, the walk ends
				// with x at 4, so the target is capped at 64 - 5 = 59.
				int steps = Math.abs(fromCol - toCol) + 1;
				int x = fromCol + 1;
				for (int tiles = 0; tiles < steps && isWalkable(x, row, actor) && !canPlayerStep(actor, x - 1 << 4, row << 4); x++, tiles++) {
				}

				int limit = (x << 4) - 5;
				if (correctedX > limit) {
					correctedX = limit;
				}

				if (correctedX == sx && actor.state == 1) {
					actor.targetX = correctedX;
					actor.targetY = toY;
					adjustActorTarget(actor);
					break;
				}

				actor.targetX = correctedX;
				actor.targetY = toY;
				break;
			}

			default:
				break;
		}

		int tx = actor.targetX;
		int ty = actor.targetY;

		// Tile flag 10 fires a map event, at most every 500 ms per actor
		if (tileFlags[columnOffsets[tx >> 4] + (ty >> 4)] == 10 && (actor.lastTileEventTime == 0L || Clock.now - actor.lastTileEventTime > 500L)) {
			actor.lastTileEventTime = Clock.now;
			Game.battle.onTileEvent(tx, ty);
		}

		// Called whether or not the target was changed, using whatever the direction case left in
		// targetX and targetY.
		actor.moveTo(tx, ty);
	}

	/**
	 * True only when mapReady is set, the mover is the hero, the pixel's cell holds a script, and
	 * no event script is still running.
	 */
	private boolean canPlayerStep(Actor actor, int px, int py) {
		if (!Game.battle.mapReady)
			return false;

		if (actor == Game.hero && getObject(px, py) != null) {
			if (Game.eventScript != null && !Game.eventScript.isFinished())
				return false;

			return true;
		}

		return false;
	}

	// Slides a blocked actor sideways around a corner when the side is clear
	private void adjustActorTarget(Actor actor) {
		// A slide is tried only for an actor in state 1 that is not already moving along its
		// facing axis and stands away from the map border. The slide target is packed as x << 16 |
		// y, and 0 means no slide.
		int packed;

		if (actor.state != 1) {
			packed = 0;
		} else if (actor.posX != actor.targetX && (actor.facing == 2 || actor.facing == 3)) {
			packed = 0;
		} else if (actor.posY != actor.targetY && (actor.facing == 0 || actor.facing == 1)) {
			packed = 0;
		} else {
			int px = actor.posX;
			int py = actor.posY;
			int col = px >> 4;
			int row = py >> 4;

			if (col > 0 && row > 0 && col < cols - 1 && row < rows - 1) {
				int upY;
				if ((upY = py - actor.speed) < 0)
					upY = 0;

				int downY;
				if ((downY = py + actor.speed) > mapHeight)
					downY = mapHeight;

				int leftX;
				if ((leftX = px - actor.speed) < 0)
					leftX = 0;

				int rightX;
				if ((rightX = px + actor.speed) > mapWidth)
					rightX = mapWidth;

				// A side counts as clear when every cell swept over one speed-step is walkable and
				// SceneObjects reports the area free.
				boolean northClear = canSweep(actor.posX, actor.posY, px, upY, 0, actor)
						&& SceneObjects.getInstance().isAreaFree(px, upY);

				boolean southClear = canSweep(actor.posX, actor.posY, px, downY, 1, actor)
						&& SceneObjects.getInstance().isAreaFree(px, downY);

				boolean westClear = canSweep(actor.posX, actor.posY, leftX, py, 2, actor)
						&& SceneObjects.getInstance().isAreaFree(leftX, py);

				boolean eastClear = canSweep(actor.posX, actor.posY, rightX, py, 3, actor)
						&& SceneObjects.getInstance().isAreaFree(rightX, py);

				int slideX = 0;
				int slideY = 0;
				// Facing up or down, the actor slides west or east when that side is clear and the
				// diagonal cell ahead on that side is walkable; facing left or right, it slides
				// north or south the same way. If both sides qualify, the later check wins: east
				// over west, north over south.
				switch (actor.facing) {
					case 0: {
						boolean firstCornerFree = isWalkable(col - 1, row - 1, actor);
						boolean secondCornerFree = isWalkable(col + 1, row - 1, actor);

						if (westClear && firstCornerFree) {
							slideX = actor.posX - actor.speed;
							slideY = actor.posY;
						}

						if (eastClear && secondCornerFree) {
							slideX = actor.posX + actor.speed;
							slideY = actor.posY;
						}
						break;
					}

					case 1: {
						boolean firstCornerFree = isWalkable(col - 1, row + 1, actor);
						boolean secondCornerFree = isWalkable(col + 1, row + 1, actor);

						if (westClear && firstCornerFree) {
							slideX = actor.posX - actor.speed;
							slideY = actor.posY;
						}

						if (eastClear && secondCornerFree) {
							slideX = actor.posX + actor.speed;
							slideY = actor.posY;
						}
						break;
					}

					case 2: {
						boolean firstCornerFree = isWalkable(col - 1, row + 1, actor);
						boolean secondCornerFree = isWalkable(col - 1, row - 1, actor);

						if (southClear && firstCornerFree) {
							slideY = actor.posY + actor.speed;
							slideX = actor.posX;
						}

						if (northClear && secondCornerFree) {
							slideY = actor.posY - actor.speed;
							slideX = actor.posX;
						}
						break;
					}

					case 3: {
						boolean firstCornerFree = isWalkable(col + 1, row - 1, actor);
						boolean secondCornerFree = isWalkable(col + 1, row + 1, actor);

						if (southClear && secondCornerFree) {
							slideY = actor.posY + actor.speed;
							slideX = actor.posX;
						}

						if (northClear && firstCornerFree) {
							slideY = actor.posY - actor.speed;
							slideX = actor.posX;
						}
						break;
					}

					default:
						break;
				}

				packed = (slideX << 16) | slideY;
			} else {
				packed = 0;
			}
		}

		if (packed == 0)
			return;

		// Unpacks the slide target into the actor's target only when a slide was found.
		actor.targetX = packed >> 16;
		actor.targetY = packed & 0xffff;
	}

	/**
	 * Checks every cell from the start cell to the end cell along one axis, both included; any
	 * other direction value passes.
	 */
	private boolean canSweep(int x1, int y1, int x2, int y2, int direction, Actor actor) {
		int col = x1 >> 4;
		int row = y1 >> 4;
		int toCol = x2 >> 4;
		int toRow = y2 >> 4;

		switch (direction) {
			case 0:
				for (int y = toRow; y <= row; y++) {
					if (!isWalkable(col, y, actor))
						return false;
				}
				break;

			case 1:
				for (int r = row; r <= toRow; r++) {
					if (!isWalkable(col, r, actor))
						return false;
				}
				break;

			case 2:
				for (int c = toCol; c <= col; c++) {
					if (!isWalkable(c, row, actor))
						return false;
				}
				break;

			case 3:
				for (int c = col; c <= toCol; c++) {
					if (!isWalkable(c, row, actor))
						return false;
				}
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * True when the hero's cell flag is 6 + facing, so facing 3 needs flag 9; cells off the map
	 * return false.
	 */
	public final boolean isFacingJumpTile() {
		int cx = Game.hero.posX >> 4;
		int cy = Game.hero.posY >> 4;
		int d = Game.hero.facing;
		if ((cx >= 0) && (cy >= 0) && (cx < cols) && (cy < rows)
				&& tileFlags[columnOffsets[cx] + cy] >= 6 && (d + 6) == tileFlags[columnOffsets[cx] + cy]) {
			return true;
		} else
			return false;
	}

	/**
	 * Steps from the hero's cell in the facing direction at least once, keeps going over flag-6
	 * cells, then takes one more step, and returns x << 16 | y. At (5, 5) facing down with rows 6
	 * and 7 flagged 6, the loop stops at row 8 and the result is (5 << 16) | 9.
	 */
	public final int findJumpLanding() {
		int cx = Game.hero.posX >> 4;
		int cy = Game.hero.posY >> 4;
		int d = Game.hero.facing;
		do {
			if (d == 0)
				cy--;

			if (d == 1)
				cy++;

			if (d == 2)
				cx--;

			if (d == 3)
				cx++;
		} while (tileFlags[columnOffsets[cx] + cy] == 6);

		switch (d) {
			case 0:
				cy--;
				break;

			case 1:
				cy++;
				break;

			case 2:
				cx--;
				break;

			case 3:
				cx++;
				break;

			default:
				break;
		}

		return (cx << 16) | cy;
	}

	/**
	 * Counts the same steps as findJumpLanding and adds one if the final cell is not flag 6,
	 * returning pixels. In the same example the loop counts 3, row 9 adds 1, and the result is 64,
	 * which matches the landing four cells away.
	 */
	public final int getJumpDistance() {
		int cx = Game.hero.posX >> 4;
		int cy = Game.hero.posY >> 4;
		int dir = Game.hero.facing;
		int count = 0;
		do {
			if (dir == 0)
				cy--;

			if (dir == 1)
				cy++;

			if (dir == 2)
				cx--;

			if (dir == 3)
				cx++;

			count++;
		} while (tileFlags[columnOffsets[cx] + cy] == 6);

		switch (dir) {
			case 0:
				cy--;
				break;

			case 1:
				cy++;
				break;

			case 2:
				cx--;
				break;

			case 3:
				cx++;
				break;

			default:
				break;
		}

		if (tileFlags[columnOffsets[cx] + cy] != 6) {
			count++;
		}

		return count << 4;
	}

	public final boolean isWalkable(int cx, int cy, Actor actor) {
		if (cx >= 0 && cy >= 0 && cx < cols && cy < rows) {
			// Pass-through actors with a zero passCount ignore every flag, but cells off the map
			// still block them.
			if (actor.passThrough && actor.passCount == 0) {
				return true;
			}

			byte flag;
			// Flag 1 blocks everyone, 2 only actors on the upper layer, 3 only those below; 4 lifts
			// an actor to the upper layer and 5 brings it down, and both let it pass.
			if ((flag = tileFlags[columnOffsets[cx] + cy]) == 1) {
				return false;
			} else if (flag == 2) {
				if (!actor.isOnUpperLayer()) {
					return true;
				}

				return false;
			} else if (flag == 3) {
				return actor.isOnUpperLayer();
			} else if (flag == 4 && !actor.isOnUpperLayer()) {
				// Flags 4 and 5 have a side effect: the actor moves between layers and is
				// re-queued, so checking a path can change the actor's layer.
				actor.removeFromQueue();
				actor.setUpperLayer(true);
				actor.addToQueue();
				return true;
			} else if (flag == 5 && actor.isOnUpperLayer()) {
				actor.removeFromQueue();
				actor.setUpperLayer(false);
				actor.addToQueue();
				return true;
			} else
				return true;
		} else
			return false;
	}

	/**
	 * Changes the flag of one cell, as a door opens or a passage closes (opcode 76).
	 */
	public final void setTile(int cx, int cy, byte flag) {
		tileFlags[columnOffsets[cx] + cy] = flag;
	}

	/**
	 * Unlike isWalkable, only flag 1 blocks here; the check ignores layers and has no side
	 * effects.
	 */
	public final boolean isPassable(int cx, int cy) {
		if (cx >= 0 && cy >= 0 && cx < cols && cy < rows) {
			byte flag;
			if ((flag = tileFlags[columnOffsets[cx] + cy]) == 1) {
				return false;
			} else
				return true;
		} else
			return false;
	}

	/**
	 * False only off the map or on a flag-1 cell. Flags 3 and 4, or a cell between two flag-2
	 * cells in its column, also lift the hero to the upper layer.
	 */
	public final boolean triggerTileAt(int cx, int cy) {
		if (cx >= 0 && cy >= 0 && cx < cols && cy < rows) {
			byte flag;
			if ((flag = tileFlags[columnOffsets[cx] + cy]) == 1) {
				return false;
			} else if (flag == 3 || flag == 4) {
				Game.hero.setUpperLayer(true);
				return true;
			} else {
				// Reads the cells directly above and below in the same column, which is adjacent
				// in the column-major layout; past the top or bottom row there is no cell.
				byte above = cy > 0 ? tileFlags[columnOffsets[cx] + cy - 1] : 0;
				byte below = cy < rows - 1 ? tileFlags[columnOffsets[cx] + cy + 1] : 0;
				if (above == 2 && below == 2) {
					Game.hero.setUpperLayer(true);
					return true;
				} else
					return true;
			}
		} else
			return false;
	}

	/**
	 * The write order is read back field for field by load: name, level, active scripts as (key,
	 * script name) pairs, the pushed table or a 0 count, pending level, and placed records.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeUTF(mapName);
		out.writeShort(levelId);
		int qty = objectTable.size();
		out.writeShort(qty);

		for (int i = 0; i < qty; i++) {
			out.writeShort(objectTable.keyAt(i));
			out.writeUTF(((ScriptRunner) objectTable.getAt(i)).scriptName);
		}

		if (savedObjectTable == null) {
			out.writeShort(0);
		} else {
			qty = savedObjectTable.size();
			out.writeShort(qty);
			for (int i = 0; i < qty; i++) {
				out.writeShort(savedObjectTable.keyAt(i));
				out.writeUTF(((ScriptRunner) savedObjectTable.getAt(i)).scriptName);
			}
		}

		out.writeShort(pendingLevelId);

		out.writeShort(placedCount);
		for (int j = 0; j < placedCount; j++) {
			out.writeLong(placedRecords[j]);
		}
	}

	/**
	 * levelId comes from the stream, since loadMap does not set it. Slots that share a script name
	 * share one ScriptRunner within a table, but the cache is cleared between the two tables, so
	 * they never share runners.
	 */
	public final void load(DataInputStream in) throws IOException {
		placedRecords = new long[20];
		placedSprites = new Sprite[20];
		placedCount = 0;
		mapName = in.readUTF();
		levelId = in.readShort();
		loadMap(mapName);

		objectTable.clear();
		savedObjectTable = null;

		Hashtable table = new Hashtable();
		short qty = in.readShort();
		for (int i = 0; i < qty; i++) {
			short slot = in.readShort();
			String scriptName = in.readUTF();
			ScriptRunner runner = (ScriptRunner) table.get(scriptName);

			if (runner == null) {
				runner = new ScriptRunner(scriptName);
				table.put(scriptName, runner);
			}

			objectTable.put(slot, runner);
		}

		table.clear();
		qty = in.readShort();
		if (qty != 0) {
			savedObjectTable = new ObjectTable();
			for (int i = 0; i < qty; i++) {
				short slot = in.readShort();
				String scriptName = in.readUTF();
				ScriptRunner runner = (ScriptRunner) table.get(scriptName);

				if (runner == null) {
					runner = new ScriptRunner(scriptName);
					table.put(scriptName, runner);
				}

				savedObjectTable.put(slot, runner);
			}
		}

		// A pending id equal to levelId leaves pendingLevelId as it was.
		setPendingLevelId("" + in.readShort());
		loadPlacedRecords(in);
	}

	/**
	 * Returns a direction 0 up, 1 down, 2 left or 3 right, or 10 for none. For the player it is a
	 * direct choice that keeps the current drawnFrame when that still points toward the target and
	 * otherwise prefers the horizontal move. Facing up with the target down-right gives 3. Other
	 * units get a best-first search over cells, limited to 20 expansions.
	 */
	public final int findRouteDirection(Unit unit, int sx, int sy, int tx, int ty, boolean isPlayer) {
		if (sx == tx && ty == sy) {
			return 10;
		}

		if (isPlayer) {
			int horizontal = 10;
			int vertical = 10;

			if (sx != tx)
				if (sx < tx)
					horizontal = 3;
				else
					horizontal = 2;

			if (sy != ty)
				if (sy < ty)
					vertical = 1;
				else
					vertical = 0;

			if (unit.drawnFrame != horizontal && unit.drawnFrame != vertical) {
				if (horizontal == 10) {
					if (vertical == 10) {
						return 10;
					}

					return vertical;
				}

				if (vertical == 10 || horizontal != unit.drawnFrame) {
					return horizontal;
				}

				return vertical;
			}

			return unit.drawnFrame;
		}

		this.targetTileX = tx;
		this.targetTileY = ty;

		// -101 marks the goal cell, -100 the start cell
		setSearchMark(tx, ty, -101);

		setSearchMark(sx, sy, -100);

		pathFound = false;
		int currX = sx;
		int currY = sy;
		// The first pass expands from the start with parent -1. Each later pass takes the head
		// node, the closest by Manhattan distance, unlinks it and expands its four neighbours.
		for (int i = 0; i < 20 && !pathFound; i++) {
			int parent;

			if (i == 0) {
				parent = -1;
			} else {
				parent = this.pathHead;
				byte next = getNextLink(this.pathHead);
				currX = getPathX(this.pathHead);
				currY = getPathY(this.pathHead);

				setPrevLink(this.pathHead, -1);

				setNextLink(this.pathHead, -1);

				if (next >= 0) {
					setPrevLink(next, -1);

					this.pathHead = next;
				} else {
					this.pathHead = 0;
				}
			}

			expandSearchNode(currX - 1, currY, parent);
			expandSearchNode(currX + 1, currY, parent);
			expandSearchNode(currX, currY - 1, parent);
			expandSearchNode(currX, currY + 1, parent);
		}

		// Walk back along the parents to the first step from the start
		int node = this.pathHead;
		byte stepX = 0;
		byte stepY = 0;
		// A parent stored as 255 reads back as -1, so this loop ends at the node next to the
		// start; its cell is the first step.
		while (node != -1) {
			stepX = getPathX(node);
			stepY = getPathY(node);
			node = (byte) pathNodes[node];
		}

		// Clears every cell the search marked so searchMarks is all zero for the next call; slots
		// that were never filled point at cells whose marks are already 0.
		setSearchMark(sx, sy, 0);

		setSearchMark(tx, ty, 0);

		for (int i = 0; i < pathLinks.length; i++) {
			setSearchMark(getPathX(i), getPathY(i), 0);
		}

		this.pathHead = 0;
		pathNodeCount = 0;

		if (stepX == 0 && stepY == 0) {
			return 10;
		}

		// Compares the start with the first step, testing vertical moves first.
		if (sy > stepY) {
			return 0;
		}

		if (sy < stepY) {
			return 1;
		}

		if (sx > stepX) {
			return 2;
		}

		if (sx < stepX) {
			return 3;
		}

		return 10;
	}

	/**
	 * Skips cells off the map, flag-1 cells and cells already visited, the start included. The
	 * goal sets pathFound but is still given a node. Each new node goes into the open list sorted
	 * by distance; a tie with the head makes the new node the head.
	 */
	private boolean expandSearchNode(int cx, int cy, int parent) {
		if (pathFound)
			return true;

		if (cx < 0 || cx >= cols || cy < 0 || cy >= rows) {
			return false;
		}

		if (tileFlags[columnOffsets[cx] + cy] == 1) {
			return false;
		}

		if (getSearchMark(cx, cy) == -101) {
			pathFound = true;
		}

		if ((getSearchMark(cx, cy) != 0) && (getSearchMark(cx, cy) != -101)) {
			return false;
		}

		int distance = Math.abs(cx - targetTileX) + Math.abs(cy - targetTileY);

		int depth = pathNodeCount;

		setSearchMark(cx, cy, depth + 50);

		pathNodes[depth] = ((cx & 255) << 16) | ((cy & 255) << 8) | (parent & 255);

		pathLinks[depth] = 0xffff0000 | ((distance & 255) << 8);

		int node = depth;

		// Insert the node into the list ordered by distance estimate
		if (pathHead != 0 || pathNodeCount != pathHead) {
			int current = pathHead;

			byte storedDistance;
			if ((storedDistance = getPathDistance(current)) < distance) {
				boolean cheaper = false;
				while (storedDistance <= distance) {
					byte next;
					if ((next = getNextLink(current)) < 0) {
						cheaper = true;
						break;
					}

					storedDistance = getPathDistance(next);
					current = next;
				}

				int index = 0;
				if (!cheaper && getPrevLink(current) != -1 && getNextLink(getPrevLink(current)) != -1) {
					index = getPrevLink(current);
				}

				if (cheaper) {
					index = current;
				}

				setNextLink(index, node);

				setPrevLink(node, index);

				if (!cheaper) {
					setPrevLink(current, node);

					setNextLink(node, current);
				}

				if (!cheaper && current == pathHead) {
					pathHead = node;
				}
			} else {
				setNextLink(node, current);
				setPrevLink(current, node);

				pathHead = node;
			}
		}

		pathNodeCount++;
		return false;
	}

	private byte getSearchMark(int px, int py) {
		int idx = columnOffsets[px] + py;

		return searchMarks[idx];
	}

	private void setSearchMark(int px, int py, int mark) {
		int idx = columnOffsets[px] + py;
		searchMarks[idx] = (byte) mark;
	}

	private byte getPathX(int i) {
		return (byte) (pathNodes[i] >> 16);
	}

	private byte getPathY(int i) {
		return (byte) (pathNodes[i] >> 8);
	}

	/**
	 * 16777215 is 0x00FFFFFF, which keeps all but the top byte.
	 */
	private void setNextLink(int index, int value) {
		pathLinks[index] &= 16777215;
		pathLinks[index] |= (value & 255) << 24;
	}

	/**
	 * The unsigned shift leaves 0..255, and the byte cast turns 255 back into -1.
	 */
	private byte getNextLink(int index) {
		return (byte) (pathLinks[index] >>> 24);
	}

	private byte getPrevLink(int index) {
		return (byte) (pathLinks[index] >> 16);
	}

	/**
	 * -16711681 is 0xFF00FFFF, which clears bits 16 to 23 before the new previous link is stored.
	 */
	private void setPrevLink(int index, int value) {
		pathLinks[index] &= -16711681;
		pathLinks[index] |= (value & 255) << 16;
	}

	private byte getPathDistance(int index) {
		return (byte) (pathLinks[index] >> 8);
	}

	static {
		// Opened once when the class loads, so each later map load only reads an entry.
		bufferValid = false;
		archive = new PackageArchive("/map.idx", "/map.pkg");
	}
}
