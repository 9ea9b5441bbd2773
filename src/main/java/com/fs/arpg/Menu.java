package com.fs.arpg;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Battle's panels (battle.menuScreen): the talk window of opcodes 8, 28, 105/16 and 115, the
 * scrolling text, and the in-game menu pages that the player or a script opens.
 */
public final class Menu {

    /** Speaker name of the talk window. */
    char[] textPanel;
    char[] bodyText;
    /** Portrait image id, -1 none. */
    short argShort0;
    short argShort1;
    boolean argFlag;
    boolean textOnly;
    boolean autoSkip;
    boolean locked;
    boolean comboMode;
    int selectedSkill;
    int tutorialStep;
    int tutorialOffset;
    int challengeMode;
    char[] completedText;

    /** Ticker of opcode 112. */
    char[] scrollText;
    int scrollX;
    int scrollY;
    int scrollWidth;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Current page, 0 none. */
    int phase;
    /** Progress inside the page (typing position of the talk window). */
    int step;

    /** Upgrade page: pay gold instead of materials. */
    boolean goldUpgrade;
    /** Skill id granted by the last upgrade. */
    int grantedSkill;

    public Menu() {
    }

    public final boolean isOpen() {
        return phase != 0;
    }

    public final void setMode(int mode) {
        phase = mode;
    }

    public final void refresh() {
        step = 0;
    }

    public final void prepareText() {
    }

    public final void setChoices(char[][] choices) {
    }

    public final void open(String id) {
    }

    public final void setup(int type, int value, String data) {
    }

    public final void show(int page) {
        phase = page;
    }

    public final void openReplay() {
    }

    public final void setEntries(short[] ids) {
    }

    public final void openShop(short[] itemIds) {
    }

    public final void setResult(int gold, int[] exp, boolean[] levelUps, short[] itemIds, short[] counts, int rows,
            boolean wait) {
    }

    public final void update() {
    }

    public final void paint(Graphics g, int x, int y) {
    }

    public final void keyPressed(int keyCode) {
    }
}
