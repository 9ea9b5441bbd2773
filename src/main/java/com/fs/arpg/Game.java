/*
 * Central static state and startup loading for the game: it holds the shared screen, layer, hero,
 * battle and script references, a table of named integer stats, and the save bytes kept in a
 * single record-store record. The load methods (items, NPC levels, scene scripts, collect and
 * exchange data, info text) each parse one bundled resource of short counts, ints and
 * length-prefixed byte blocks into static fields, swallowing any failure. Stats are written and
 * read through writeStats and readStats, which skip non-positive values and keep the four device
 * entries seeded at class load. Random helpers, a rectangle test and a time formatter round it
 * out.
 */
package com.fs.arpg;

import cost.Cost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class Game {
    public static GameMidlet midlet;
    public static ScreenManager canvas;
    public static Display display;
    public static int currentScene;
    public static Marker input = new Marker();
    public static String linkName;
    public static String linkUrl;
    public static LinkInfo linkInfo = new LinkInfo();
    public static Hero hero;
    public static ScheduleQueue backLayer;
    public static ScheduleQueue mainLayer;
    public static ScheduleQueue frontLayer;
    public static Cost costTracker = new Cost();
    public static OutsideScene outsideScene;
    public static ObjectTable itemCache = new ObjectTable(100);
    public static Hashtable spriteCache = new Hashtable(200);
    /**
     * Seeded from the clock so each run gives a different random sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());
    public static ScriptRunner eventScript;
    public static ScriptRunner skillScript;
    /** The hero's event script (attack, super, party change, tile trigger) while it runs. */
    public static ScriptRunner currentScript;
    public static TileMap tileMap = new TileMap();
    public static Battle battle;
    /**
     * An empty array means no save exists; openSaveStore and writeSave replace it and hasSaveData
     * tests its length.
     */
    public static byte[] saveData = new byte[0];
    private static Hashtable stats = new Hashtable();
    static ObjectTable itemTable;
    static SmsScreen menu = null;
    static char[] titleChars = null;
    static char[] infoChars = null;
    public static Hashtable sceneScripts;
    public static int[] sceneIds;
    static String startEventName = "fightStart";
    static String endEventName = "fightEnd";
    public static String escapeEventName = "fightEscape";
    public static String overEventName = "fightOver";
    public static String attackEventName = "breakAttack";
    public static Hashtable collectData;
    public static Hashtable eventMap = new Hashtable();
    public static long talkCooldown = 300000L;
    public static Hashtable talkTimes = new Hashtable();
    public static Hashtable exchangeData;
    public static int[] exchangeIds;

    static {
        // These four device entries survive reloadStats and cannot be overwritten by readStats,
        // unlike every other stat.
        Integer phoneModel = new Integer(286);
        Integer pointer = new Integer(1);
        Integer memory = new Integer(1);
        Integer sms = new Integer(1);
        stats.put("phoneModel", phoneModel);
        stats.put("pointer", pointer);
        stats.put("memory", memory);
        stats.put("SMS", sms);
    }

    /**
     * Passes when a roll in 0..100 is at or below threshold; threshold 30 passes for 31 of the 101
     * possible rolls, and 100 or more always passes.
     */
    public static boolean rollChance(int threshold, int min, int max) {
        return threshold >= randomInt(0, 100);
    }

    /**
     * The modulus is the inclusive span, so min 3, max 5 gives 3 plus a value in 0..2, i.e. 3 to
     * 5.
     */
    public static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * All comparisons are strict, so points on the rectangle's edge count as outside: with rx 0
     * and rw 10, x 0 and x 10 fail while x 1 to 9 pass.
     */
    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x > rx && x < (rx + rw) && y > ry && y < (ry + rh);
    }

    public static boolean hasSaveData() {
        if (saveData != null && saveData.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops every stat except the four device entries, whose current values (0 if absent) are put
     * back.
     */
    public static void reloadStats() {
        int phoneModel = getStat("phoneModel");
        int pointer = getStat("pointer");
        int memory = getStat("memory");
        int sms = getStat("SMS");
        stats.clear();
        stats.put("phoneModel", new Integer(phoneModel));
        stats.put("pointer", new Integer(pointer));
        stats.put("memory", new Integer(memory));
        stats.put("SMS", new Integer(sms));
    }

    public static void setStat(String name, int value) {
        String key = ScriptRunner.translate(name);
        stats.put(key, new Integer(value));
    }

    public static int getStat(String name) {
        String key = ScriptRunner.translate(name);
        Integer integer = (Integer) stats.get(key);
        if (integer == null) {
            return 0;
        }
        return integer.intValue();
    }

    /**
     * A stat that was never set counts as 0, so adding 5 to a missing stat stores 5.
     */
    public static void addStat(String name, int delta) {
        String key = ScriptRunner.translate(name);
        int current = getStat(key);
        setStat(key, current + delta);
    }

    /**
     * The count is taken in a separate pass with the same value > 0 filter as the write pass, so
     * the short count always matches the number of key/value pairs that follow; stats at zero or
     * below are not saved and read back as 0 via getStat.
     */
    public static void writeStats(DataOutputStream out) throws IOException {
        Enumeration iter = stats.elements();
        int count = 0;
        while (iter.hasMoreElements()) {
            int value = ( (Integer) iter.nextElement()).intValue();
            if (value > 0) {
                ++count;
            }
        }
        out.writeShort(count);
        Enumeration keys = stats.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int value = ( (Integer) stats.get(key)).intValue();
            if (value > 0) {
                out.writeUTF(key);
                out.writeInt(value);
            }
        }
    }

    /**
     * Clears to the device entries first so stats from a previous session do not leak in, then
     * discards any saved device entries so the current device values win.
     */
    public static void readStats(DataInputStream in) throws IOException {
        reloadStats();
        short count = in.readShort();
        for (int i = 0; i < count; ++i) {
            String key = in.readUTF();
            int value = in.readInt();
            if (!key.equals("phoneModel") && !key.equals("pointer") && !key.equals("memory") && !key.equals("SMS")) {
                stats.put(key, new Integer(value));
            }
        }
    }

    /**
     * Each record is a short followed by the item's own data; the table is keyed by item.id as set
     * by item.read, not by that leading short. Any failure stops loading silently with the entries
     * put so far.
     */
    public static void loadItems() {
        try {
            byte[] bytes = Draw.readResource("/items.dat");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            short count = in.readShort();
            itemTable = new ObjectTable(count);
            for (int i = 0; i < count; ++i) {
                short id = in.readShort();
                Item item = new Item();
                // The leading short is kept only as a byte, so values outside -128..127 wrap.
                item.kind = (byte) id;
                item.read(in);
                itemTable.put(item.id, item);
            }
        }
        catch (Exception localException) {
        }
    }

    public static Item getItem(short id) {
        return (Item) itemTable.get(id);
    }

    /**
     * The store holds a single record with id 1; on first run an empty record is added so later
     * setRecord(1, ...) calls in writeSave have something to replace. On failure saveData keeps
     * its previous value.
     */
    public static void openSaveStore() {
        costTracker.init(midlet, display, menu, canvas, 0, 0, 0, 0, null, null, null, null);
        try {
            RecordStore rs = RecordStore.openRecordStore("knights.fs", true);
            if (rs.getNumRecords() == 0) {
                saveData = new byte[0];
                rs.addRecord(saveData, 0, 0);
                rs.closeRecordStore();
            }
            else {
                saveData = rs.getRecord(1);
                rs.closeRecordStore();
            }
        }
        catch (Exception localException) {
        }
    }

    /**
     * The in-memory copy is updated before the write, so hasSaveData reflects the new bytes even
     * if the store write fails.
     */
    public static void writeSave(byte[] data) {
        saveData = data;
        try {
            RecordStore rs = RecordStore.openRecordStore("knights.fs", true);
            rs.setRecord(1, saveData, 0, saveData.length);
            rs.closeRecordStore();
        }
        catch (Exception localException) {
        }
    }

    /**
     * Starts with text 72 as the title; when info.fs exists, the part before the first '&' is
     * prefixed to it and the rest becomes the info body, so "Knights&Help" gives title "Knights"
     * plus text 72 and body "Help".
     */
    public static void loadInfo() {
        titleChars = TextTable.getInstance().getText( (short) 72);
        String text = Draw.readText("/info.fs");
        if (text != null) {
            int idx = text.indexOf('&');
            String title = text.substring(0, idx);
            title += new String(titleChars);
            titleChars = title.toCharArray();
            String body = text.substring(idx + 1);
            infoChars = body.toCharArray();
        }
    }

    /**
     * npcdata.dat holds a flat level table of levelCount rows by levelStride ints, read row after
     * row.
     */
    public static void loadNpcData() {
        try {
            byte[] bytes = Draw.readResource("/npcdata.dat");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            Unit.levelCount = in.readShort();
            Unit.levelStride = in.readShort();
            Unit.levelTable = new int[Unit.levelCount * Unit.levelStride];
            for (int i = 0; i < Unit.levelCount * Unit.levelStride; ++i) {
                Unit.levelTable[i] = in.readInt();
            }
            in = new DataInputStream(new ByteArrayInputStream(Draw.readResource("/scenelv.dat")));
            short scriptCount = in.readShort();
            short idCount = in.readShort();
            sceneIds = new int[idCount];
            for (int i = 0; i < idCount; ++i) {
                sceneIds[i] = in.readInt();
            }
            sceneScripts = new Hashtable(scriptCount);
            for (int i = 0; i < scriptCount; ++i) {
                short id = in.readShort();
                bytes = new byte[in.readShort()];
                in.readFully(bytes, 0, bytes.length);
                // Scripts are keyed by the id's decimal string, so id 12 is stored under "12".
                sceneScripts.put(id + "", bytes);
            }
            in.close();
        }
        catch (Exception e) {}
    }

    /**
     * One runner per event name, keyed by that name, so looking up "fightStart" in eventMap gives
     * its script.
     */
    public static void initEvents() {
        String[] names = new String[] {
            "superStart", "superEnd", "changeActor", startEventName, endEventName, escapeEventName, overEventName, attackEventName};
        for (int i = 0; i < names.length; ++i) {
            ScriptRunner runner = new ScriptRunner(names[i]);
            Game.eventMap.put(names[i], runner);
        }
    }

    /**
     * Blocks are keyed by their position as a decimal string ("0", "1", ...), not by any id in the
     * data.
     */
    public static void loadCollect() {
        try {
            byte[] bytes = Draw.readResource("/collect.dat");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            short count = in.readShort();
            collectData = new Hashtable(count);
            for (int i = 0; i < count; ++i) {
                bytes = new byte[in.readShort()];
                in.readFully(bytes, 0, bytes.length);
                collectData.put(i + "", bytes);
            }
            in.close();
        }
        catch (Exception localException) {
        }
    }

    /**
     * Each entry's short is stored in exchangeIds at the same index i that keys its byte block,
     * linking the two by position.
     */
    public static void loadExchange() {
        try {
            byte[] bytes = Draw.readResource("/exchange.dat");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            short count = in.readShort();
            exchangeData = new Hashtable(count);
            exchangeIds = new int[count];
            for (int i = 0; i < count; ++i) {
                exchangeIds[i] = in.readShort();
                bytes = new byte[in.readShort()];
                in.readFully(bytes, 0, bytes.length);
                exchangeData.put(i + "", bytes);
            }
            in.close();
        }
        catch (Exception localException) {
        }
    }

    /**
     * 59 gives "59s", 125 gives "2m5s" and 3725 gives "1h2m5s"; minutes and seconds are not
     * zero-padded.
     */
    public static String formatTime(int seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }
        if (seconds < 3600) {
            return seconds / 60 + "m" + seconds % 60 + "s";
        }
        return seconds / 3600 + "h" + seconds % 3600 / 60 + "m" + seconds % 60 + "s";
    }
}
