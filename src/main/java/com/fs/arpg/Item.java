/*
 * Holds one item record read from a binary stream, with its name, description, price, rarity,
 * opaque data and optional icon region. kind decides the equip slot and the elite status. Prices
 * for ids 4, 5, 6, 7, 9 and 10 are recomputed from Skill purchase counters; other ids keep the
 * stored price.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {

    public short id;
    public char[] name;
    char[] description;
    public byte kind;
    public int rarity;
    byte data[];
    /**
     * Static, so every item shares one sheet. It is fetched the first time any item with icon data
     * is read, and each item keeps only its own region.
     */
    private static Image icon;
    private int iconX;
    private int iconY;
    private int iconWidth;
    public int iconHeight;
    public int type;
    /**
     * Read from the stream and overwritten by getSellPrice or getBuyPrice for the listed ids;
     * other ids return the stored value.
     */
    private int price;

    public Item() {
        id = 0;
        kind = 0;
    }

    /**
     * getEquipSlot is called twice here, so elite status depends only on kind.
     */
    public final boolean isElite() {
        // Slot 1 to 5 comes from the two-digit kinds in getEquipSlot; kind 100 also counts as elite.
        if ((getEquipSlot() > 0 && getEquipSlot() <= 5) || kind == 100) {
            return true;
        }
        return false;
    }

    public final int getEquipSlot() {
        switch (kind) {
            case 11:
            case 12:
            case 13:
            case 14:
                return 1;

            case 21:
            case 22:
                return 2;

            case 31:
            case 32:
                return 3;

            case 41:
            case 42:
                return 4;

            case 51:
            case 52:
                return 5;

            default:
                // Any other kind is returned unchanged, so kinds 1 to 5 are elite too.
                return kind;
        }
    }

    /**
     * The sell price grows with the Skill counter for that id, for example boughtItem6 = 3 gives
     * 1000 + 3 * 200 = 1600.
     */
    public final int getSellPrice() {
        switch (id) {
            case 4:
                price = 500 + Skill.boughtItem4 * 100;
                break;

            case 5:
                price = 500 + Skill.boughtItem5 * 100;
                break;

            case 6:
                price = 1000 + Skill.boughtItem6 * 200;
                break;

            case 7:
                price = 1000 + Skill.boughtItem7 * 200;
                break;

            case 9:
                price = 1000 + Skill.boughtItem9 * 300;
                break;

            case 10:
                price = 1000 + Skill.boughtItem10 * 300;
                break;
        }

        return price;
    }

    /**
     * The buy price is fixed per id, while the sell price rises with the purchase counters.
     */
    public final int getBuyPrice() {
        switch (id) {
            case 4:
            case 5:
                price = 500;
                break;

            case 6:
            case 7:
            case 9:
            case 10:
                price = 1000;
                break;
        }

        return price;
    }

    /**
     * The fields are read in this order: short id, UTF name, UTF description, byte type, unsigned
     * short price, byte rarity, a short-length data blob, then a flag that announces an icon
     * region. The & 0xffff keeps the price in the range 0 to 65535.
     */
    public final void read(DataInputStream dataInputStream) throws IOException {
        id = dataInputStream.readShort();
        name = dataInputStream.readUTF().toCharArray();
        description = dataInputStream.readUTF().toCharArray();
        type = dataInputStream.read();
        price = dataInputStream.readShort() & 0xffff;
        rarity = dataInputStream.read();
        data = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(data);

        if (dataInputStream.readBoolean()) {
            // This value is read but not used
            dataInputStream.readShort();

            if (icon == null) {
                icon = ImageCache.getInstance().getImage((short) 69);
            }

            iconX = dataInputStream.readShort();
            iconY = dataInputStream.readShort();
            iconWidth = dataInputStream.readShort();
            iconHeight = dataInputStream.readShort();
        }
    }

    /**
     * Draws this item's region of the shared icon sheet with its top-left at (x, y), and nothing
     * if no sheet was loaded.
     */
    public final void draw(Graphics graphics, int x, int y) {
        if (icon == null) {
            return;
        }
        Draw.drawRegion(graphics, icon, iconX, iconY, iconWidth, iconHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
