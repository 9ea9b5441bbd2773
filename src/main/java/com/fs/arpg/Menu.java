/*
 * Runs the battle panels as one state machine keyed by phase. Script opcodes and Battle call the
 * public openers, and all of them go through the private open, which resets selection, scroll and
 * detail. Each update call moves the ticker and types out talk text; keyPressed moves the
 * selection and passes FIRE to choose, which calls the page fillers; paint draws the page that
 * phase names. The fillers rebuild rows and the parallel rowObjects, which choose reads back by
 * the selected index. close clears Battle's inMenu and pendingDialog and, for pages opened with a
 * signal, reports the selected index to the waiting script through Battle.signalOwner.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle's panels (battle.menuScreen): the talk window of opcodes 8, 105/16 and 115, the
 * scrolling text of opcode 112, the lists that scripts open, and the in-game menu with its
 * pages (missions, items, equipment, skills, achievements, SMS shop, save), the gold shop and
 * the results window.
 */
public final class Menu {

    /**
     * Page ids stored in phase; 0 means no page, and paint and keyPressed switch on these values.
     */
    static final int TALK = 1;
    static final int CHOICE = 2;
    static final int MAIN = 3;
    static final int MISSIONS = 4;
    static final int ITEMS = 5;
    static final int EQUIP = 6;
    static final int SKILLS = 7;
    static final int ACHIEVEMENTS = 8;
    static final int SHOP = 9;
    static final int RESULT = 10;
    static final int UPGRADE = 11;
    static final int ENTRIES = 12;
    static final int ARENA = 14;
    static final int REPLAY = 15;

    private static final String[] MAIN_ROWS = {"任务", "物品", "装备", "技能", "成就", "商城", "保存", "返回"};

    /** Speaker name of the talk window. */
    char[] speakerName;
    /**
     * Talk text that update reveals two characters per call, counted by shownChars.
     */
    char[] bodyText;
    /** Portrait image id, -1 none. */
    short portraitId;
    /** Portrait side: 0 left, else right. */
    short portraitSide;
    /** The talk window sits at the top of the screen. */
    boolean atTop;
    /**
     * When true, paintTalk skips the portrait even if portraitId is set.
     */
    boolean textOnly;
    /** Talk windows close by themselves once their text is out. */
    boolean autoSkip;
    /** The player may not open the menu (105/17). */
    boolean locked;
    boolean comboMode;
    int selectedSkill;
    int tutorialStep;
    int tutorialOffset;
    /**
     * Challenge type stored by setup; nothing in this class reads it back.
     */
    int challengeMode;
    char[] completedText = "完成".toCharArray();

    /** Ticker of opcode 112. */
    char[] scrollText;
    /**
     * Ticker x position; update moves it 2 pixels left per call and drops the ticker once it
     * passes -scrollWidth.
     */
    int scrollX;
    int scrollY;
    int scrollWidth;
    /**
     * Plain system font used only for the ticker; every other text goes through BitmapFont.
     */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Shown page, 0 none. */
    int phase;
    /** Characters of the talk text shown so far. */
    int shownChars;
    /** Mode set by scripts and by the hero (setMode). */
    int mode;

    /** Upgrade page: pay gold instead of materials. */
    boolean goldUpgrade;
    /** Skill id granted by the last upgrade. */
    int grantedSkill;

    /**
     * Answer rows of an opcode 115 talk window; while non-null the window draws and navigates
     * these instead of bodyText.
     */
    private char[][] choices;
    private int selected;
    /**
     * First visible list row; paintList shows eight rows starting here, and keyPressed keeps
     * selected inside that window.
     */
    private int top;
    /**
     * Party member index (0 to 4) on the item, equipment, skill and upgrade pages, or the
     * achievement tab; LEFT and RIGHT cycle it modulo 5.
     */
    private int tab;
    /**
     * Calls counted after the talk text is fully shown, used by autoSkip.
     */
    private int autoTicks;
    private boolean signalOnClose;

    /** Rows of the list pages: their texts, and the object each row stands for. */
    private String[] rows;
    /**
     * Parallel to rows: the Task, Skill, Item or Integer that each row stands for, or null where
     * rows carry no object.
     */
    private Object[] rowObjects;
    /**
     * Text drawn in the window below a list, such as a status message or a description; moving the
     * selection clears it.
     */
    private char[] detail;

    private short[] shopIds;
    private boolean selling;
    private String[] resultLines;
    private Task upgradeTask;
    private String arenaText;

    /**
     * All state starts empty; phase 0 means no page is shown.
     */
    public Menu() {
    }

    public final boolean isOpen() {
        return phase != 0;
    }

    public final void setMode(int value) {
        mode = value;
        // Mode 0 drops an open talk window by clearing phase directly, so unlike close() no script
        // is signalled and inMenu is left as it is.
        if (value == 0 && phase == TALK) {
            phase = 0;
        }
    }

    /** Starts typing the talk text again. */
    public final void refresh() {
        // Resetting autoTicks as well means an auto-skipping window waits the full delay again
        // after the new text is typed.
        shownChars = 0;
        autoTicks = 0;
    }

    /** Opcode 8: opens the talk window with speakerName, bodyText and the portrait. */
    public final void prepareText() {
        open(TALK, true);
        // Clearing choices makes paintTalk and keyPressed treat the window as plain text.
        choices = null;
        textOnly = false;
        shownChars = 0;
    }

    /** Opcode 115: a talk window whose answer goes to the stat talkIndex (onSignal 115). */
    public final void setChoices(char[][] list) {
        open(TALK, true);
        // With bodyText null, update does no typing and paintTalk draws only the choices.
        bodyText = null;
        choices = list;
        selected = 0;
        shownChars = 0;
    }

    /** Opcode 99: opens the menu, "t2_E6" on its third row; the script goes on when it closes. */
    public final void open(String id) {
        // openMain comes first because the private open inside it resets signalOnClose to false;
        // the flag is set afterwards.
        openMain();
        signalOnClose = true;
        if (id.length() > 1 && id.charAt(0) == 't') {
            // The digit after 't' picks a main-menu row. For "t2_E6", '2' - '0' is 2, which opens
            // the equipment page; only rows 0 to 4 are accepted, so shop, save and back cannot be
            // reached this way.
            int row = id.charAt(1) - '0';
            if (row >= 0 && row < 5) {
                openPage(row);
            }
        }
    }

    /** Opcode 113/14: the arena page; the text is the challenge's description. */
    public final void setup(int type, int value, String data) {
        challengeMode = type;
        arenaText = data;
    }

    public final void show(int page) {
        if (page == ARENA) {
            // An ARENA detail is set to an empty array when no text is stored, so paint's
            // drawWrappedText always receives an array.
            open(ARENA, true);
            detail = arenaText != null ? arenaText.toCharArray() : new char[0];
        } else {
            // Other pages only set phase here; their rows keep whatever an earlier filler left.
            open(page, true);
        }
    }

    /** Opcode 113/105: the last challenge's results again. */
    public final void openReplay() {
        open(REPLAY, true);
        // Builds one line: the word for challenge, the challangeIndex stat, a space, then
        // QuestManager's battleWins count.
        detail = new StringBuffer().append("挑战").append(Game.getStat("challangeIndex")).append(" ")
                .append(QuestManager.getInstance().battleWins).toString().toCharArray();
    }

    /** Opcode 50: a list of item ids; the choice ends the script's wait with 100. */
    public final void setEntries(short[] ids) {
        rows = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Item item = Game.getItem(ids[i]);
            // An unknown id shows as its number; for ids {3, 99} with no item 99, the rows are
            // item 3's description and "99".
            rows[i] = item != null ? new String(item.description) : "" + ids[i];
        }
        // close reports the chosen index with signal value 100 for this page.
        open(ENTRIES, true);
    }

    /** Opcode 116: picture choice; the choice goes to talkIndex. */
    public final void openChoices(String[] labels) {
        rows = labels;
        open(CHOICE, true);
    }

    /** The menu the player opens with a soft key. */
    public final void openMain() {
        rows = MAIN_ROWS;
        // Opened without a signal, so closing the player's own menu wakes no script.
        open(MAIN, false);
        Game.battle.inMenu = true;
    }

    /** Gold shop: buy the items of itemIds, or (LEFT/RIGHT) sell the hero's own. */
    public final void openShop(short[] itemIds) {
        shopIds = itemIds;
        selling = false;
        // The list is filled before open so that phase becomes SHOP with a fresh selection; the
        // pendingDialog registration lets Battle know a dialog is up.
        fillShop();
        open(SHOP, false);
        Game.battle.inMenu = true;
        Game.battle.session.pendingDialog = this;
    }

    /** Results of an encounter (Hero.payRewards). */
    public final void setResult(int gold, int[] exp, boolean[] levelUps, short[] itemIds, short[] counts, int length,
            boolean wait) {
        // length caps the number of lines. With length 4, two active roles and three items, the
        // lines are gold, two role lines and only the first item, because each loop stops once n
        // reaches length.
        String[] lines = new String[length];
        int n = 0;
        lines[n++] = "获得金钱" + gold;
        // Five role slots are checked, and only active roles get a line; exp and levelUps are
        // indexed by role.
        for (int i = 0; i < 5 && n < length; i++) {
            if (Game.hero.isRoleActive(i)) {
                lines[n++] = Hero.characterNames[i] + " 经验+" + exp[i] + (levelUps[i] ? " 升级" : "");
            }
        }
        for (int i = 0; itemIds != null && i < itemIds.length && n < length; i++) {
            Item item = Game.getItem(itemIds[i]);
            lines[n++] = "获得" + (item != null ? new String(item.description) : "" + itemIds[i]) + "x" + counts[i];
        }
        // The array is trimmed to the lines actually written, so paintLines sees no null entries.
        resultLines = new String[n];
        System.arraycopy(lines, 0, resultLines, 0, n);
        open(RESULT, wait);
        Game.battle.session.pendingDialog = this;
    }

    /** The upgrade page for a task reward (Battle.onYes, action 118). */
    final void openUpgrade(Task task) {
        upgradeTask = task;
        tab = 0;
        // fillItems sets phase to EQUIP, so open must run after it to leave the page on UPGRADE
        // with the equipment list in rows.
        fillItems(EQUIP);
        open(UPGRADE, false);
    }

    private void open(int page, boolean signal) {
        // Resets selection, scroll, detail and the auto-skip counter but leaves rows, rowObjects,
        // choices and tab alone; callers fill those themselves.
        phase = page;
        signalOnClose = signal;
        selected = 0;
        top = 0;
        detail = null;
        autoTicks = 0;
    }

    /** Closes the page; a page that a script opened lets the script go on. */
    public final void close() {
        // phase and signalOnClose are copied before being cleared, so the panel is already shut
        // when advanceTask and signalOwner run, yet the checks below still know which page closed.
        int page = phase;
        boolean signal = signalOnClose;
        phase = 0;
        signalOnClose = false;
        Battle battle = Game.battle;
        battle.inMenu = false;
        battle.session.pendingDialog = null;
        // Closing the upgrade page opened for a task reward moves that task on with value 200,
        // once; clearing upgradeTask first prevents a second advance.
        if (page == UPGRADE && upgradeTask != null) {
            upgradeTask = null;
            battle.advanceTask(200);
        }
        if (signal) {
            // The reported index is the selected row; for a plain talk window it is 0, because
            // open reset it.
            int index = selected;
            if (page == CHOICE) {
                Game.setStat("talkIndex", index);
            }
            battle.signalOwner(page == ENTRIES ? 100 : 0, index);
        }
    }

    // ── Frame ────────────────────────────────────────────────────────────────

    public final void update() {
        if (scrollText != null) {
            // The ticker moves 2 pixels per call. With scrollWidth 100 and an even start, it is
            // dropped when scrollX reaches -102.
            scrollX -= 2;
            if (scrollX < -scrollWidth) {
                scrollText = null;
            }
        }
        if (phase == TALK && bodyText != null) {
            if (shownChars < bodyText.length) {
                // Typing adds two characters per call, clamped to the length; 7 characters show as
                // 2, 4, 6, then 7.
                shownChars += 2;
                if (shownChars > bodyText.length) {
                    shownChars = bodyText.length;
                }
            } else if (autoSkip && ++autoTicks > 20) {
                close();
            }
        }
    }

    public final void keyPressed(int key) {
        // Each action accepts a negative device code or a keypad digit: 53, 50, 56, 52 and 54 are
        // the character codes of '5', '2', '8', '4' and '6'.
        boolean fire = key == -5 || key == 53;
        boolean back = key == -7 || key == -6;
        boolean up = key == -1 || key == 50;
        boolean down = key == -2 || key == 56;
        boolean left = key == -3 || key == 52;
        boolean right = key == -4 || key == 54;
        // Default row count for list pages; TALK replaces it with the number of choices.
        int count = rows != null ? rows.length : 0;
        switch (phase) {
            case TALK:
                // In a choice window only UP, DOWN and FIRE act; FIRE closes, which sends the
                // selected answer.
                if (choices != null) {
                    count = choices.length;
                    if (up && selected > 0) {
                        selected--;
                    } else if (down && selected < count - 1) {
                        selected++;
                    } else if (fire) {
                        close();
                    }
                } else if (fire || back) {
                    // The first FIRE or back press shows the rest of the text at once, and only a
                    // second press closes.
                    if (bodyText != null && shownChars < bodyText.length) {
                        shownChars = bodyText.length;
                    } else {
                        close();
                    }
                }
                return;
            case RESULT:
            case ARENA:
            case REPLAY:
                if (fire || back) {
                    close();
                }
                return;
            default:
                break;
        }
        // The shared list navigation below applies to every page not handled above; moving clears
        // detail so stale messages vanish.
        if (up && selected > 0) {
            selected--;
            detail = null;
        } else if (down && selected < count - 1) {
            selected++;
            detail = null;
        } else if ((left || right) && phase == SHOP) {
            selling = !selling;
            fillShop();
        } else if ((left || right) && (phase == ACHIEVEMENTS || phase == SKILLS || phase == EQUIP
                || phase == ITEMS || phase == UPGRADE)) {
            // Adding 4 modulo 5 steps back by one: LEFT from tab 0 gives 4, RIGHT from tab 4 gives
            // 0.
            tab = (tab + (right ? 1 : 4)) % 5;
            refill();
        } else if (key == 48 && phase == UPGRADE && count > 0) {
            upgrade(true);
        } else if (fire && count > 0) {
            choose();
        } else if (back) {
            // Top-level pages close on back, and sub-pages of the main menu return to it; tab is
            // left as it is until openPage resets it.
            if (phase == MAIN || phase == SHOP || phase == CHOICE || phase == ENTRIES || phase == UPGRADE) {
                close();
            } else {
                rows = MAIN_ROWS;
                phase = MAIN;
                selected = 0;
                top = 0;
                detail = null;
            }
        }
        // Keeps selected inside the eight visible rows: moving down to row 8 with top 0 gives top
        // 1.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + 8) {
            top = selected - 7;
        }
    }

    /** FIRE on a row. */
    private void choose() {
        Hero hero = Game.hero;
        // The row object is null when rowObjects is missing or shorter than the selection.
        Object row = rowObjects != null && selected < rowObjects.length ? rowObjects[selected] : null;
        switch (phase) {
            case MAIN:
                openPage(selected);
                break;
            case CHOICE:
            case ENTRIES:
                close();
                break;
            case MISSIONS:
                break;
            // Kind 0 items are consumables: they need their materials, are applied to member tab,
            // and one is used up. Other kinds only show their description.
            case ITEMS: {
                Skill item = (Skill) row;
                if (item.template.kind == 0 && !item.hasMaterials()) {
                    detail = "材料不足".toCharArray();
                } else if (item.template.kind == 0) {
                    item.applyToSlot(tab);
                    hero.consumeItemTimes(item, 1);
                    refill();
                } else {
                    detail = item.getDescription().toCharArray();
                }
                break;
            }
            case EQUIP: {
                Skill item = (Skill) row;
                // Equipment kinds 1 to 6 map to the member's equipment columns 0 to 5.
                int column = item.template.kind - 1;
                // Worn rows on this page are the current member's own gear, so FIRE takes them
                // off. Otherwise any item already in that column is unequipped before the new one
                // goes in.
                if (item.wornBy >= 0) {
                    item.unequipFromSlot(tab);
                    hero.equipment[tab][column] = null;
                } else {
                    Skill old = hero.equipment[tab][column];
                    if (old != null) {
                        old.unequipFromSlot(tab);
                    }
                    item.equipToSlot(tab);
                    hero.equipment[tab][column] = item;
                }
                // Stats are recalculated after every change, before the list is rebuilt with the
                // new "E " marks.
                hero.recalcStats(tab);
                refill();
                break;
            }
            case UPGRADE:
                upgrade(false);
                break;
            case SKILLS: {
                // Row objects hold global skill indexes tab*6 + row. On tab 2, row 4 is index 16,
                // checked as checkUnlock(2, 4).
                int index = ((Integer) row).intValue();
                int blocked = hero.checkUnlock(tab, index - tab * 6);
                // A skill advances only when checkUnlock returns 0 and its level is below 3;
                // otherwise the shortfall message is shown.
                if (blocked == 0 && hero.skillLevels[index] < 3) {
                    hero.advanceSkill(index);
                    refill();
                } else {
                    detail = "条件不足".toCharArray();
                }
                break;
            }
            case ACHIEVEMENTS:
                // Tab 0 rows carry no object, so FIRE does nothing on the summary.
                if (row != null) {
                    detail = QuestManager.getInstance().buildDescription(((Integer) row).intValue());
                }
                break;
            case SHOP:
                trade();
                break;
            default:
                break;
        }
    }

    /** A row of the main menu. */
    private void openPage(int row) {
        tab = 0;
        switch (row) {
            case 0:
                fillMissions();
                break;
            case 1:
                fillItems(ITEMS);
                break;
            case 2:
                fillItems(EQUIP);
                break;
            case 3:
                // Skills and achievements set phase before refill, because refill picks its filler
                // by phase.
                phase = SKILLS;
                refill();
                break;
            case 4:
                phase = ACHIEVEMENTS;
                refill();
                break;
            case 5:
                close();
                // The shop row closes this panel first, then resets Game.menu.
                Game.menu.reset();
                return;
            case 6:
                // Saving stays on the main menu and shows the outcome in detail; the return skips
                // the reset below that would clear it.
                detail = Game.battle.saveGame() ? "保存成功".toCharArray() : "保存失败".toCharArray();
                return;
            default:
                close();
                return;
        }
        // The fill methods do not reset the selection themselves, so it is reset here after a page
        // opens.
        selected = 0;
        top = 0;
        detail = null;
    }

    private void refill() {
        int keep = selected;
        switch (phase) {
            case ITEMS:
            case EQUIP:
            case UPGRADE:
                fillItems(phase);
                break;
            case SKILLS:
                fillSkills();
                break;
            case ACHIEVEMENTS:
                fillAchievements();
                break;
            default:
                break;
        }
        // Keeps the previous selection where possible: with five rows, row 4 selected and the last
        // item used up, four rows remain and the selection becomes row 3; an empty list gives 0.
        selected = rows.length == 0 ? 0 : Math.min(keep, rows.length - 1);
    }

    /** The mission log: main tasks by state, then the side tasks; the selected one's text below. */
    private void fillMissions() {
        Task[] main = MissionManager.getInstance().getMissionsByState();
        Task[] side = MissionManager.getInstance().getSideMissions();
        // main may be null and then counts as zero rows; the side list is used as returned.
        int n = (main != null ? main.length : 0) + side.length;
        rows = new String[n];
        rowObjects = new Object[n];
        int i = 0;
        for (int k = 0; main != null && k < main.length; k++, i++) {
            rowObjects[i] = main[k];
            // Main task markers are filled for active, hollow for in progress, blank otherwise;
            // side tasks use filled or hollow diamonds.
            rows[i] = (main[k].active ? "● " : main[k].inProgress ? "○ " : "  ") + new String(main[k].nameChars);
        }
        for (int k = 0; k < side.length; k++, i++) {
            rowObjects[i] = side[k];
            rows[i] = (side[k].active ? "◆ " : "◇ ") + new String(side[k].nameChars);
        }
        phase = MISSIONS;
    }

    /**
     * Items of party member tab: the consumables and the passive items, or the equipment (what
     * the member wears, then what nobody wears) for equipping and upgrading.
     */
    private void fillItems(int page) {
        Hero hero = Game.hero;
        Skill[] list;
        if (page == ITEMS) {
            // The list holds consumables (type 0) followed by passive items.
            Skill[] usable = hero.getItemsOfType(0);
            Skill[] passive = hero.getPassiveItems();
            list = new Skill[usable.length + passive.length];
            System.arraycopy(usable, 0, list, 0, usable.length);
            System.arraycopy(passive, 0, list, usable.length, passive.length);
        } else {
            // The buffer allows for every carried item plus the six worn slots. The member's worn
            // gear comes first, then the unworn items of kinds 1 to 6.
            Skill[] buffer = new Skill[hero.itemCount + 6];
            int n = 0;
            for (int c = 0; c < 6; c++) {
                if (hero.equipment[tab][c] != null) {
                    buffer[n++] = hero.equipment[tab][c];
                }
            }
            for (int c = 1; c <= 6; c++) {
                Skill[] kind = hero.getItemsOfType(c);
                for (int i = 0; i < kind.length; i++) {
                    if (kind[i].wornBy == -1) {
                        buffer[n++] = kind[i];
                    }
                }
            }
            list = new Skill[n];
            System.arraycopy(buffer, 0, list, 0, n);
        }
        rows = new String[list.length];
        rowObjects = list;
        for (int i = 0; i < list.length; i++) {
            Skill item = list[i];
            StringBuffer text = new StringBuffer();
            // Rows read "E " for worn gear, then the name, then " x" quantity on the items page or
            // " +" level on the equipment pages.
            if (item.wornBy >= 0) {
                text.append("E ");
            }
            text.append(item.template.description);
            if (page == ITEMS) {
                text.append(" x").append(item.quantity);
            } else {
                text.append(" +").append(item.level);
            }
            rows[i] = text.toString();
        }
        phase = page;
    }

    /** Upgrades the selected equipment, paying materials, or gold when withGold. */
    private void upgrade(boolean withGold) {
        Skill item = (Skill) rowObjects[selected];
        // Skill's upgrade pays without looking: the page checks the level cap and the gold first.
        int[] costs = item.getCostList();
        // The check uses the first cost entry, doubled for a gold upgrade: a cost of 300 needs 300
        // gold normally and 600 with gold.
        int gold = costs.length > 0 ? costs[0] << (withGold ? 1 : 0) : 0;
        if (item.level >= item.getMaxLevel() || Game.hero.gold < gold) {
            detail = "无法强化".toCharArray();
            return;
        }
        // goldUpgrade is true only for the duration of the applyToSlot call, so the upgrade reads
        // it there.
        goldUpgrade = withGold;
        short before = item.level;
        // The slot is the wearer's when the item is worn, otherwise the current tab.
        item.applyToSlot(item.wornBy >= 0 ? item.wornBy : tab);
        goldUpgrade = false;
        // Success is judged by the level rising, not by the call returning.
        detail = (item.level > before ? "强化成功" : "无法强化").toCharArray();
        refill();
    }

    /** The six skills of party member tab. */
    private void fillSkills() {
        Hero hero = Game.hero;
        rows = new String[6];
        rowObjects = new Object[6];
        for (int s = 0; s < 6; s++) {
            int index = tab * 6 + s;
            String text = hero.describeSkill(index);
            int bar = text.indexOf('|');
            // describeSkill gives "name|text". "Fire|Burns" at level 2 becomes the row "Fire Lv2";
            // with no bar, or a bar at position 0, the whole string is used.
            rows[s] = (bar > 0 ? text.substring(0, bar) : text) + " Lv" + hero.skillLevels[index];
            rowObjects[s] = new Integer(index);
        }
        detail = null;
    }

    /** Tab 0 the play summary, tabs 1 to 4 the achievements of tiers 0 to 3. */
    private void fillAchievements() {
        QuestManager quests = QuestManager.getInstance();
        // Tab 0 shows the summary with no row objects, and tabs 1 to 4 list tiers 0 to 3 by their
        // sorted ids.
        if (tab == 0) {
            rows = quests.getSummary();
            rowObjects = null;
        } else {
            int[] ids = quests.getSortedIds(tab - 1);
            rows = new String[ids.length];
            rowObjects = new Object[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // A row names its achievement; FIRE shows the description (buildDescription).
                rows[i] = quests.titles[ids[i]];
                rowObjects[i] = new Integer(ids[i]);
            }
        }
        detail = null;
    }

    private void fillShop() {
        Hero hero = Game.hero;
        // Selling lists unworn items with a quantity above zero, each priced at a quarter of its
        // cost. Buying lists each shop id with its current price, computed through a fresh Skill
        // wrapper.
        if (selling) {
            int n = 0;
            Skill[] own = new Skill[hero.itemCount];
            for (int i = 0; i < hero.itemCount; i++) {
                if (hero.items[i].wornBy == -1 && hero.items[i].quantity > 0) {
                    own[n++] = hero.items[i];
                }
            }
            rows = new String[n];
            rowObjects = new Object[n];
            for (int i = 0; i < n; i++) {
                rowObjects[i] = own[i];
                rows[i] = new String(own[i].template.description) + " x" + own[i].quantity + "  " + own[i].getCostQuarter();
            }
        } else {
            rows = new String[shopIds.length];
            rowObjects = new Object[shopIds.length];
            for (int i = 0; i < shopIds.length; i++) {
                Item item = Game.getItem(shopIds[i]);
                rowObjects[i] = item;
                rows[i] = new String(item.description) + "  " + new Skill(item).getCost();
            }
        }
        // Toggling between buying and selling always starts again at the top of the list.
        selected = 0;
        top = 0;
        detail = null;
    }

    /**
     * Buys the selected item at its current price (Item.getSellPrice through Skill.getCost, which
     * rises with each purchase of items 4-7, 9, 10), or sells an own item for a quarter of its base
     * price (Skill.getCostQuarter).
     */
    private void trade() {
        Hero hero = Game.hero;
        if (selling) {
            Skill item = (Skill) rowObjects[selected];
            // A sale pays first, then removes one unit and rebuilds the list, so an item sold out
            // disappears.
            hero.addGold(item.getCostQuarter());
            hero.consumeItemTimes(item, 1);
            fillShop();
            return;
        }
        Item item = (Item) rowObjects[selected];
        int price = new Skill(item).getCost();
        if (hero.gold < price) {
            detail = "金钱不足".toCharArray();
            return;
        }
        hero.spendGold(price);
        // Spending is added to the gold-spent stat before the item is given.
        Game.addStat("花费金钱", price);
        hero.addItemsById(item.id, 1);
        // Counting each purchase of items 4 to 7, 9 and 10 raises their next price through
        // Skill.getCost.
        switch (item.id) {
            case 4:
                Skill.boughtItem4++;
                break;
            case 5:
                Skill.boughtItem5++;
                break;
            case 6:
                Skill.boughtItem6++;
                break;
            case 7:
                Skill.boughtItem7++;
                break;
            case 9:
                Skill.boughtItem9++;
                break;
            case 10:
                Skill.boughtItem10++;
                break;
            default:
                break;
        }
        detail = ("购买了" + new String(item.description)).toCharArray();
        // Only the bought row is rewritten, so its shown price includes the count just raised.
        rows[selected] = new String(item.description) + "  " + new Skill(item).getCost();
    }

    // ── Paint ────────────────────────────────────────────────────────────────

    public final void paint(Graphics g, int x, int y) {
        // Pages are drawn in fixed coordinates relative to (x, y): panels span x 4 to 236, titles
        // centre on x 120, and the translation is undone at the end.
        g.translate(x, y);
        BitmapFont bitmapFont = BitmapFont.getInstance();
        if (scrollText != null) {
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.drawChars(scrollText, 0, scrollText.length, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
        }
        switch (phase) {
            case 0:
                break;
            case TALK:
                paintTalk(g, bitmapFont);
                break;
            case RESULT:
                paintLines(g, bitmapFont, "结果", resultLines);
                break;
            case ARENA:
            case REPLAY:
                DialogBox.drawFramedPanel(g, 10, 60, 220, 200);
                bitmapFont.drawWrappedText(g, detail, 20, 70, 200);
                break;
            default:
                paintList(g, bitmapFont);
                break;
        }
        g.translate(-x, -y);
    }

    private void paintTalk(Graphics g, BitmapFont bitmapFont) {
        // The 100-pixel talk box sits at y 4 or y 216. A portrait goes below a top box or above a
        // bottom one, against the left edge at x 4 or right-aligned to x 236.
        int boxY = atTop ? 4 : 216;
        if (!textOnly && portraitId >= 0) {
            Image portrait = ImageCache.getInstance().getImage(portraitId);
            if (portrait != null) {
                int px = portraitSide == 0 ? 4 : 236 - portrait.getWidth();
                g.drawImage(portrait, px, atTop ? boxY + 100 : boxY - portrait.getHeight(), 0);
            }
        }
        DialogBox.drawFramedPanel(g, 4, boxY, 232, 100);
        if (speakerName != null && speakerName.length > 0) {
            bitmapFont.drawShadowed(g, speakerName, 12, boxY + 6, 0xFFD000, 0);
        }
        if (choices != null) {
            int color = g.getColor();
            for (int i = 0; i < choices.length; i++) {
                if (i == selected) {
                    g.setColor(0x406080);
                    // Choice rows are 16 pixels apart from boxY + 22; the highlight is drawn
                    // before the text, and the previous colour is restored for it.
                    g.fillRect(10, boxY + 22 + i * 16, 220, 16);
                    g.setColor(color);
                }
                bitmapFont.drawCharsAt(g, choices[i], 16, boxY + 24 + i * 16);
            }
        } else if (bodyText != null) {
            // Only the first shownChars characters are copied, so the wrapped text grows as update
            // types it.
            char[] shown = new char[shownChars];
            System.arraycopy(bodyText, 0, shown, 0, shownChars);
            bitmapFont.drawWrappedText(g, shown, 12, boxY + 24, 216);
        }
    }

    private void paintLines(Graphics g, BitmapFont bitmapFont, String title, String[] lines) {
        DialogBox.drawFramedPanel(g, 10, 40, 220, 240);
        bitmapFont.drawCenteredText(g, title.toCharArray(), 120, 48);
        // At most 12 lines fit the 240-pixel panel, 16 pixels apart from y 68.
        for (int i = 0; lines != null && i < lines.length && i < 12; i++) {
            bitmapFont.drawCharsAt(g, lines[i].toCharArray(), 20, 68 + i * 16);
        }
    }

    private void paintList(Graphics g, BitmapFont bitmapFont) {
        DialogBox.drawFramedPanel(g, 10, 20, 220, 280);
        // The title reflects the page: the shop shows its mode and the hero's gold, member pages
        // the member's name, and achievements the summary or the tier tab number.
        String title = phase == MAIN ? "菜单" : phase == SHOP ? (selling ? "出售  金钱" : "购买  金钱") + Game.hero.gold
                : phase == ITEMS || phase == EQUIP || phase == SKILLS || phase == UPGRADE ? Hero.characterNames[tab]
                : phase == ACHIEVEMENTS ? (tab == 0 ? "统计" : "成就" + tab) : phase == MISSIONS ? "任务" : "";
        bitmapFont.drawCenteredText(g, title.toCharArray(), 120, 28);
        int color = g.getColor();
        for (int i = top; rows != null && i < rows.length && i < top + 8; i++) {
            // Eight rows 18 pixels apart from y 48 fit above the detail window at y 200.
            int rowY = 48 + (i - top) * 18;
            if (i == selected) {
                g.setColor(0x406080);
                g.fillRect(16, rowY - 2, 208, 18);
                g.setColor(color);
            }
            bitmapFont.drawCharsAt(g, rows[i].toCharArray(), 22, rowY);
        }
        // Below the list, detail text wins; otherwise the selected mission draws its own
        // description, or the selected skill shows the text after its '|'.
        if (detail != null) {
            bitmapFont.drawScrollWindow(g, detail, 20, 200, 200, 96, 0);
        } else if (phase == MISSIONS && rowObjects != null && selected < rowObjects.length) {
            ((Task) rowObjects[selected]).draw(g, 20, 200, 200);
        } else if (phase == SKILLS && rowObjects != null) {
            String describe = Game.hero.describeSkill(((Integer) rowObjects[selected]).intValue());
            int bar = describe.indexOf('|');
            // With no bar, indexOf gives -1, so substring(0) shows the whole description.
            bitmapFont.drawScrollWindow(g, describe.substring(bar + 1).toCharArray(), 20, 200, 200, 96, 0);
        }
    }
}
