package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game scene (Game.battle): runs the map, the hero, the scene objects and the scripts each
 * frame, paints them with the HUD, its dialog box and its Menu, and hands the player's answers to
 * the script waiting in scriptOwner.
 */
public final class Battle extends Scene implements Behavior {

    /** Frames of the looping status effects (heal, rage, aura, shield). */
    static final int loopLength = 8;

    /** Frames of a bar's hit flash; Unit reads hit[barFrame - hitFlashTimer]. */
    static final int barFrame = 1;

    /** The script that a new game runs first. */
    static final String START_SCRIPT = "start";

    /** HUD images: bar frame, status icon strip, damage digits, big damage digits, item icon. */
    private static final short IMG_HEALTH = 201;
    private static final short IMG_STATUS = 202;
    private static final short IMG_DIGITS = 203;
    private static final short IMG_BIG_DIGITS = 204;
    private static final short IMG_ITEM = 205;

    /** HUD sprites: hit popup, tutorial icon, heal, rage, aura, shield, stun, touch buttons. */
    private static final short SPR_HIT = 180;
    private static final short SPR_STATUS = 181;
    private static final short SPR_HEAL = 182;
    private static final short SPR_RAGE = 183;
    private static final short SPR_AURA = 184;
    private static final short SPR_SHIELD = 185;
    private static final short SPR_STUN = 186;
    private static final short SPR_BUTTONS = 187;

    /** Keys held this frame; DialogBox and Hero read it. */
    GameState keys = new GameState();

    /** The one dialog box of the scene: texts, prompts, lists. */
    DialogBox messageBox;

    /** Talk window, panels and the in-game menu pages. */
    Menu menuScreen;

    SceneObjects sceneObjects;

    Session session = new Session();

    /** The script parked by an opcode that shows something; signalled when the panel closes. */
    ScriptRunner scriptOwner;

    /** A script waiting for an actor to arrive (Actor.stepPath). */
    ScriptRunner pendingAction;

    /** A script run once the fight on the map is over (opcode 130, challangeEnd). */
    ScriptRunner pendingScript;
    int pendingState;
    int pendingFlag2;

    Task activeTask;
    Task pendingTask;
    boolean taskShown;
    boolean waitingForInput;

    boolean inMenu;
    boolean busy;
    boolean inDialog;
    boolean fieldMode;
    boolean inputEnabled = true;
    boolean suppressSprites;
    boolean overlayActive;
    boolean hudHidden;
    boolean scriptFlag;
    boolean outsideMode;
    boolean cameraLocked;
    /** True while a map is loaded and shown (TileMap.render, canPlayerStep). */
    boolean mapReady;
    boolean actionPending;
    boolean secondaryPending;
    boolean dialogOpen;
    boolean dialogLocked;
    boolean textVisible = true;
    boolean ambientOn;
    boolean autoPending;
    boolean aiming;
    boolean resultPending;
    int resultIndex;
    boolean comboActive;
    boolean comboDone;
    int comboTimer;
    boolean inCombat;
    boolean battleActive;
    /** The map of the challenge's start, kept while opcode 113 plays on a rebuilt copy of it. */
    private TileMap challengeMap;
    boolean locked;
    boolean refreshPending;
    boolean pendingFlag;
    char[] pendingChars;

    /** AI gates read by Unit. */
    int hostileAi = 1;
    boolean aiHeld;

    long lastClickTime;
    int lastX;
    int lastY;
    int crosshairX;
    int crosshairY;
    int scrollOffset;

    int cameraX;
    int cameraY;
    int viewportWidth = 240;
    int viewportHeight = 320;
    int mapSeq;
    String nameSuffix = "";

    /** 0 roaming, 2 in an encounter. */
    int phase;
    int turnLimit;
    int turnCount;
    boolean turnReady;
    Object lastAction;
    int pendingIndex;
    int battleMode = 41;

    boolean fadeIn;
    boolean fadeOut;
    int panelY;
    char[] pendingPanel;

    boolean flashing;
    int flashDuration;
    int flashTick;
    int flashStep;
    char[] flashText;
    boolean flashVisible;
    int flashColor;
    int flashAlpha;

    int effectStartTime;
    int pauseOffset;

    Unit currentActor;
    Unit lastTarget;
    Unit lastHit;
    Unit scriptUnit;
    ActorNode currentBox;
    ActorNode lastNode;
    int lastDirection;

    Object recording;
    int recordCount;

    Sprite crosshair;
    Sprite hitPopup;
    Sprite statusIcon;
    Sprite healEffect;
    Sprite rageEffect;
    Sprite auraEffect;
    Sprite shieldEffect;
    Sprite stunEffect;
    Sprite[] buttonSprites = new Sprite[4];
    Actor[] slots = new Actor[4];
    boolean[] slotActive = new boolean[4];
    boolean[] unlocked = new boolean[4];

    BitmapFont font;
    Image healthIcon;
    Image statusIcons;
    Image damageFont;
    Image bigDamageFont;
    Image itemIcon;

    // ── Own state of the loop and the panels ────────────────────────────────

    /** Log lines at the top left, each shown for three seconds. */
    private Vector messages = new Vector();
    private Vector messageTimes = new Vector();

    /** Floating damage numbers: x, y, value, age, critical. */
    private int[][] popups = new int[16][5];
    private int popupCount;

    /** Bubbles and marks on the map by key; waiting ones signal scriptOwner when their animation ends. */
    private Hashtable bubbles = new Hashtable();
    private Hashtable bubbleWaits = new Hashtable();
    private Hashtable bubbleOnce = new Hashtable();

    private int shakeTime;
    private int flashTime;

    private Image backgroundImage;
    private boolean mapShown;
    private char[] textAt;
    private int textAtX;
    private int textAtY;
    private char[] caption;
    private int captionEnd;
    private char[] notice;
    private int noticeEnd;
    private char[] overlayText;
    private Hashtable boxes = new Hashtable();
    private boolean indicatorOn;
    private int indicatorX;
    private int indicatorY;

    private int transition;
    private int transitionTick;

    private Sprite overlaySprite;
    private int overlayTargetX;
    private int overlayTargetY;
    private boolean overlayWaiting;

    private Sprite[] emotes;
    private ScriptRunner emoteRunner;

    private boolean targetsOn;
    private int targetCount;
    private int[][] targetAreas;

    private ScriptRunner walkRunner;
    private int walkX;
    private int walkY;
    private int walkDirection;

    private ScriptRunner boundRunner;
    private int boundKey;

    private boolean boxWasOpen;

    public Battle() {
        this.active = true;
        messageBox = new DialogBox();
        messageBox.listener = this;
        menuScreen = new Menu();
        sceneObjects = SceneObjects.getInstance();
        font = BitmapFont.getInstance();
        ImageCache images = ImageCache.getInstance();
        healthIcon = images.getImage(IMG_HEALTH);
        statusIcons = images.getImage(IMG_STATUS);
        damageFont = images.getImage(IMG_DIGITS);
        bigDamageFont = images.getImage(IMG_BIG_DIGITS);
        itemIcon = images.getImage(IMG_ITEM);
        hitPopup = loadSprite(SPR_HIT, 0);
        statusIcon = loadSprite(SPR_STATUS, 0);
        healEffect = loadSprite(SPR_HEAL, 0);
        rageEffect = loadSprite(SPR_RAGE, 0);
        auraEffect = loadSprite(SPR_AURA, 0);
        shieldEffect = loadSprite(SPR_SHIELD, 0);
        stunEffect = loadSprite(SPR_STUN, 0);
        // All four touch buttons share sprite 187 and differ only by frame index.
        for (int i = 0; i < 4; i++) {
            buttonSprites[i] = loadSprite(SPR_BUTTONS, i);
        }
    }

    private static Sprite loadSprite(short id, int frame) {
        Sprite sprite = new Sprite();
        ActorRegistry.getInstance().loadSprite(id, sprite);
        // The frame is set only when the resource loaded; otherwise the sprite keeps null frames.
        if (sprite.frames != null) {
            sprite.frameIndex = (short) frame;
            sprite.restart();
        }
        return sprite;
    }

    // ── Start, restore ───────────────────────────────────────────────────────

    /**
     * New game: fresh stats, then the opening script, whose opcode 2 creates the hero (with
     * Hero.newGame and SmsScreen.showUnlockedFeatures) and whose opcode 11 loads the first map.
     */
    public final void start() {
        // The hero is cleared first so that opcode 2 of the opening script creates it.
        Game.hero = null;
        sceneObjects.reset();
        clearLayers();
        ScriptRunner opening = new ScriptRunner(START_SCRIPT);
        opening.execute();
        // A script that waits (a dialog, a walk) is kept as the event script, and runScripts
        // resumes it each frame.
        if (!opening.hasEnded()) {
            Game.eventScript = opening;
        }
        // This runs after the script so the map that its opcode 11 loaded is shown. With no hero
        // or an empty map it does nothing.
        refreshTiles();
    }

    /**
     * Load: reads record 1 of knights.fs in the order showSaveScreen wrote it and puts the
     * player back on the saved map.
     */
    public final void restore() {
        sceneObjects.reset();
        clearLayers();
        try {
            // The read order must match saveGame exactly. A failure partway keeps what was read so
            // far, and the code after the catch still runs.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.saveData));
            Game.readStats(in);
            Hero hero = new Hero();
            Game.hero = hero;
            // The hero's sprite file is loaded before its saved state is read over it.
            hero.load("role1.dat");
            hero.read(in);
            Game.tileMap = new TileMap();
            Game.tileMap.load(in);
            sceneObjects.load(in);
            MissionManager.getInstance().load(in);
            QuestManager.getInstance().load(in);
            in.close();
        } catch (Exception e) {
        }
        SmsScreen.showUnlockedFeatures();
        refreshTiles();
    }

    /** Opcode 78 mode 1, a story save point: saves, shows it, and the script goes on. */
    public final void showSaveScreen() {
        messageBox.show((saveGame() ? "保存成功" : "保存失败").toCharArray());
    }

    /**
     * Writes the game into record 1 of knights.fs: stats, hero, map, scene objects, missions,
     * achievements, in the order restore reads them.
     */
    final boolean saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Same order as restore reads it. writeSave runs only after every part is in the
            // buffer, and any exception returns false.
            Game.writeStats(out);
            Game.hero.write(out);
            Game.tileMap.save(out);
            sceneObjects.save(out);
            MissionManager.getInstance().save(out);
            QuestManager.getInstance().save(out);
            out.close();
            Game.writeSave(bytes.toByteArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void clearLayers() {
        Game.backLayer.clear();
        Game.mainLayer.clear();
        Game.frontLayer.clear();
        ScheduleQueue.resetPool();
        // All three script slots are emptied, so nothing from before resumes in runScripts.
        Game.eventScript = null;
        Game.skillScript = null;
        Game.currentScript = null;
    }

    // ── Frame ────────────────────────────────────────────────────────────────

    public final void update() {
        // The tick counter advances even on frames that the busy menu swallows.
        Clock.ticks++;
        if (Game.menu != null && Game.menu.isBusy()) {
            return;
        }
        if (outsideMode) {
            runScripts();
            return;
        }
        // The action is read before update, so the check below sees the prompt code the box had
        // before this frame's keys closed it.
        int action = messageBox.action;
        if (messageBox.isOpen()) {
            messageBox.update();
        }
        // A box that closed this frame with no prompt code (a plain text) feeds key 200 to the
        // shown task reward.
        if (boxWasOpen && !messageBox.isOpen() && pendingTask != null && action == 0) {
            advanceTask(200);
        }
        boxWasOpen = messageBox.isOpen();
        menuScreen.update();
        dialogOpen = boxWasOpen || menuScreen.phase == Menu.TALK;
        updatePanels();
        runScripts();
        Hero hero = Game.hero;
        if (hero == null) {
            return;
        }
        // Both flags are recomputed every frame from the current panels and scripts.
        session.frozen = inMenu || menuScreen.isOpen();
        session.suspended = holdsInput();
        // The hero roams the field (talk, switch character, mount) outside an encounter.
        fieldMode = phase == 0;
        hero.act();
        // While the hero is down act only scrolls the view: tickParty still runs (fightOver).
        if (hero.downed) {
            hero.tickParty();
        }
        if (walkRunner != null) {
            stepWalk();
        }
        sceneObjects.updateActors();
        sceneObjects.updateProjectiles();
        sceneObjects.updateCollisions();
        Game.backLayer.updateAll();
        Game.mainLayer.updateAll();
        Game.frontLayer.updateAll();
        if (!cameraLocked) {
            refreshView();
        }
        // In an encounter, busy lasts only while an event script is running.
        if (phase == 2 && busy && Game.eventScript == null) {
            busy = false;
        }
        // The encounter ends once no hostile is left and the event script is done. endEncounter
        // sets phase 0, so this fires once.
        if (phase == 2 && countEnemies() == 0 && (Game.eventScript == null || Game.eventScript.isFinished())) {
            endEncounter(Game.endEventName);
        }
        // Missions and quests are checked only every 16th tick.
        if ((Clock.ticks & 15) == 0) {
            MissionManager.getInstance().updateMissions();
            QuestManager.getInstance().checkAll();
        }
    }

    /** A dialog, a panel, a running script or InputState keeps the keys from the hero. */
    private boolean holdsInput() {
        return InputState.blocked || InputState.locked || !inputEnabled || messageBox.isOpen() || menuScreen.isOpen()
                || inMenu || waitingPanel() || walkRunner != null || isRunning(Game.eventScript)
                || isRunning(Game.currentScript);
    }

    private static boolean isRunning(ScriptRunner runner) {
        return runner != null && !runner.hasEnded();
    }

    /** Advances the event scripts; a finished one is dropped. */
    private void runScripts() {
        if (Game.eventScript != null) {
            Game.eventScript.execute();
            // The field is checked again because execute itself may clear or replace it.
            if (Game.eventScript != null && Game.eventScript.hasEnded()) {
                Game.eventScript = null;
                actionPending = false;
                secondaryPending = false;
            }
        }
        if (Game.skillScript != null) {
            Game.skillScript.execute();
            if (Game.skillScript != null && Game.skillScript.hasEnded()) {
                Game.skillScript = null;
            }
        }
        if (Game.currentScript != null) {
            Game.currentScript.execute();
            if (Game.currentScript != null && Game.currentScript.hasEnded()) {
                Game.currentScript = null;
            }
        }
        // The pending script starts only while roaming with no event script. A nonzero
        // pendingState also waits until no hostile is left. It is reset so it runs from the top.
        if (pendingScript != null && Game.eventScript == null && phase == 0
                && (pendingState == 0 || countEnemies() == 0)) {
            ScriptRunner runner = pendingScript;
            pendingScript = null;
            runner.reset();
            Game.eventScript = runner;
        }
        // An owner whose script has ended is dropped, so signals no longer reach it.
        if (scriptOwner != null && scriptOwner.hasEnded()) {
            scriptOwner = null;
        }
    }

    /** Hostile units on the map whose death Unit.die() has not yet paid (it marks them for removal). */
    private int countEnemies() {
        int count = 0;
        // Only the first actorsByName.size() slots of actors are scanned; empty slots are skipped.
        int total = sceneObjects.actorsByName.size();
        for (int i = 0; i < total; i++) {
            Unit unit = sceneObjects.actors[i];
            if (unit != null && unit.unitType.isHostile && !unit.isMarkedForRemoval()) {
                count++;
            }
        }
        return count;
    }

    /** Timers of the HUD and the panels. */
    private void updatePanels() {
        if (shakeTime > 0) {
            shakeTime--;
        }
        if (flashTime > 0) {
            flashTime--;
        }
        for (int i = 0; i < popupCount; i++) {
            // A popup lives 20 frames. The last entry moves into the freed slot and i steps back
            // to check it. The old last slot gets a new array so that no two slots share one.
            if (++popups[i][3] > 20) {
                popupCount--;
                popups[i] = popups[popupCount];
                popups[popupCount] = new int[5];
                i--;
            }
        }
        // Times are appended in order, so only the oldest needs checking. Lines older than 3000 ms
        // are dropped.
        while (messageTimes.size() > 0 && Clock.now - ((Integer) messageTimes.elementAt(0)).intValue() > 3000) {
            messages.removeElementAt(0);
            messageTimes.removeElementAt(0);
        }
        if (caption != null && Clock.now > captionEnd) {
            caption = null;
        }
        if (notice != null && Clock.now > noticeEnd) {
            notice = null;
        }
        if (flashing) {
            flashTick++;
            // The text blinks every 4 ticks until flashDuration ticks have passed.
            if ((flashTick & 3) == 0) {
                flashVisible = !flashVisible;
                flashStep++;
            }
            if (flashTick >= flashDuration) {
                flashing = false;
            }
        }
        Enumeration keysOfBubbles = bubbles.keys();
        while (keysOfBubbles.hasMoreElements()) {
            Object key = keysOfBubbles.nextElement();
            Sprite bubble = (Sprite) bubbles.get(key);
            // A bubble without frames is neither updated nor removed.
            if (bubble.frames == null) {
                continue;
            }
            boolean wait = bubbleWaits.get(key) != null;
            // Only wait or once bubbles are taken away when their animation ends. Others stay
            // until showSpeech removes them.
            if ((wait || bubbleOnce.get(key) != null) && bubble.isFinished()) {
                bubbles.remove(key);
                bubbleWaits.remove(key);
                bubbleOnce.remove(key);
                if (wait) {
                    signalOwner(0, 0);
                }
            } else {
                bubble.update();
            }
        }
        if (emotes != null) {
            boolean done = true;
            for (int i = 0; i < emotes.length; i++) {
                if (emotes[i] != null && emotes[i].frames != null && !emotes[i].isFinished()) {
                    emotes[i].update();
                    done = false;
                }
            }
            // Done when every emote is finished or has no frames.
            if (done) {
                ScriptRunner runner = emoteRunner;
                // The fields are cleared before the signal, so any emotes the runner starts in
                // onSignal are kept.
                emotes = null;
                emoteRunner = null;
                if (runner != null) {
                    runner.onSignal(0, 0, null);
                }
            }
        }
        if (overlaySprite != null && overlaySprite.frames != null) {
            // The sprite moves at most 8 px per axis per frame, so 20 px away takes 8, 8, 4.
            overlaySprite.posX += clampStep(overlayTargetX - overlaySprite.posX);
            overlaySprite.posY += clampStep(overlayTargetY - overlaySprite.posY);
            // The owner is signalled only once the sprite has arrived and its animation is
            // finished.
            if (overlayWaiting && overlaySprite.posX == overlayTargetX && overlaySprite.posY == overlayTargetY
                    && overlaySprite.isFinished()) {
                overlayWaiting = false;
                signalOwner(0, 0);
            } else {
                overlaySprite.update();
            }
        }
        if (transition != 0) {
            // A transition lasts 16 frames. Type 101 ends without a signal and is not painted.
            if (++transitionTick >= 16) {
                int type = transition;
                transition = 0;
                if (type != 101) {
                    signalOwner(0, 0);
                }
            }
        }
        // The panel slides in 30 px a frame up to y 20, and out until y -280. From -280, sliding
        // in takes ten frames.
        if (fadeIn && panelY < 20) {
            panelY += 30;
            if (panelY > 20) {
                panelY = 20;
            }
        } else if (fadeOut) {
            panelY -= 30;
            if (panelY <= -280) {
                fadeOut = false;
                pendingPanel = null;
                signalOwner(0, 0);
            }
        }
        if (comboActive) {
            comboTimer++;
        }
    }

    private static int clampStep(int delta) {
        if (delta > 8) {
            return 8;
        }
        if (delta < -8) {
            return -8;
        }
        return delta;
    }

    /** A panel of Battle that waits for a key. */
    private boolean waitingPanel() {
        return backgroundImage != null || mapShown || textAt != null || pendingPanel != null || transition != 0;
    }

    /** Closes the waiting panel on a key and tells the script. */
    private boolean closePanel() {
        // One panel closes per key, in this order.
        if (backgroundImage != null) {
            backgroundImage = null;
        } else if (mapShown) {
            mapShown = false;
        } else if (textAt != null) {
            textAt = null;
        } else if (pendingPanel != null && fadeIn && panelY == 20) {
            fadeIn = false;
            fadeOut = true;
            return true;
        } else {
            return pendingPanel != null || transition != 0;
        }
        signalOwner(0, 0);
        return true;
    }

    /** Tells the parked script what the player did. */
    final void signalOwner(int value, int index) {
        ScriptRunner owner = scriptOwner;
        if (owner != null) {
            owner.onSignal(value, index, null);
        }
    }

    public final void paint(Graphics g) {
        if (outsideMode && Game.outsideScene != null) {
            Game.outsideScene.paint(g);
            return;
        }
        // The screen is a fixed 240 x 320.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (Game.hero != null && mapReady && backgroundImage == null) {
            int sx = 0;
            int sy = 0;
            if (shakeTime > 0) {
                // sx flips every tick and sy every two ticks, so the picture jitters by 3 and 2
                // px.
                sx = (shakeTime & 1) == 0 ? 3 : -3;
                sy = (shakeTime & 2) == 0 ? 2 : -2;
            }
            int cx = cameraX + sx;
            int cy = cameraY + sy;
            Game.tileMap.render(g, cx, cy);
            g.setClip(0, 0, 240, 320);
            Game.tileMap.drawSprites(g, cx, cy);
            Game.backLayer.draw(g, cx, cy);
            Game.mainLayer.draw(g, cx, cy);
            Game.frontLayer.draw(g, cx, cy);
            g.setClip(0, 0, 240, 320);
            paintBubbles(g, cx, cy);
            paintPopups(g, cx, cy);
            if (indicatorOn) {
                g.setColor(0xFFFF00);
                int ix = indicatorX - cx;
                // The mark sits 24 px above the point and bobs 0 to 3 px with the ticks.
                int iy = indicatorY - cy - 24 + (Clock.ticks & 3);
                g.fillTriangle(ix - 5, iy, ix + 5, iy, ix, iy + 6);
            }
            if (!hudHidden) {
                paintHud(g);
            }
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (overlaySprite != null && overlaySprite.frames != null) {
            overlaySprite.paint(g, 0, 0);
        }
        if (emotes != null) {
            for (int i = 0; i < emotes.length; i++) {
                if (emotes[i] != null && emotes[i].frames != null) {
                    emotes[i].paint(g, cameraX, cameraY);
                }
            }
        }
        // flashScreen whites out the whole screen for two frames, over the map and sprites.
        if (flashTime > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
        }
        if (flashing && flashVisible && flashText != null) {
            // Centred on x 120 by moving half the text width to the left.
            font.drawShadowed(g, flashText, 120 - (font.measureChars(flashText) >> 1), 150, flashColor, 0);
        }
        if (caption != null) {
            DialogBox.drawFramedPanel(g, 20, 30, 200, 24);
            font.drawCenteredText(g, caption, 120, 36);
        }
        if (notice != null) {
            DialogBox.drawFramedPanel(g, 20, 140, 200, 30);
            font.drawCenteredText(g, notice, 120, 149);
        }
        if (overlayText != null) {
            font.drawCenteredText(g, overlayText, 120, 290);
        }
        Enumeration e = boxes.elements();
        while (e.hasMoreElements()) {
            Object[] box = (Object[]) e.nextElement();
            int[] r = (int[]) box[1];
            DialogBox.drawFramedPanel(g, r[0], r[1], r[2], r[3]);
            font.drawWrappedText(g, (char[]) box[0], r[0] + 6, r[1] + 6, r[2] - 12);
        }
        if (mapShown) {
            DialogBox.drawFramedPanel(g, 10, 40, 220, 240);
            font.drawCenteredText(g, (Game.tileMap.levelId + "").toCharArray(), 120, 150);
        }
        if (textAt != null) {
            font.drawWrappedText(g, textAt, textAtX, textAtY, 240 - textAtX);
        }
        if (pendingPanel != null) {
            DialogBox.drawFramedPanel(g, 10, panelY, 220, 280);
            font.drawWrappedText(g, pendingPanel, 20, panelY + 10, 200);
        }
        if (transition != 0 && transition != 101) {
            // Black bars close in 20 px a tick for 8 ticks until they meet at 160, then open
            // again. Tick 3 gives 60 px each.
            int h = transitionTick < 8 ? transitionTick * 20 : (16 - transitionTick) * 20;
            g.setColor(0);
            g.fillRect(0, 0, 240, h);
            g.fillRect(0, 320 - h, 240, h);
        }
        if (textVisible) {
            menuScreen.paint(g, 0, 0);
        }
        messageBox.paint(g);
        // A busy Game.menu paints last, over everything.
        if (Game.menu != null && Game.menu.isBusy()) {
            Game.menu.paint(g);
        }
    }

    /** The party's HP and MP bars and the message log. */
    private void paintHud(Graphics g) {
        Hero hero = Game.hero;
        int y = 4;
        for (int i = 0; i < 5; i++) {
            // Role 0 is always shown; other roles only when active.
            if (i > 0 && !hero.isRoleActive(i)) {
                continue;
            }
            // A zero max HP is skipped, which keeps the division below from dividing by zero. The
            // MP bar likewise needs max MP above zero.
            if (hero.maxHp[i] <= 0) {
                continue;
            }
            g.setColor(0x202020);
            g.fillRect(4, y, 52, 8);
            g.setColor(0xD02020);
            // The bar is 50 px scaled by HP, so 30 of 120 HP gives 12 px.
            g.fillRect(5, y + 1, 50 * hero.hp[i] / hero.maxHp[i], 3);
            if (hero.maxMp[i] > 0) {
                g.setColor(0x2040D0);
                g.fillRect(5, y + 4, 50 * hero.mp[i] / hero.maxMp[i], 3);
            }
            y += 10;
        }
        for (int i = 0; i < messages.size(); i++) {
            font.drawShadowed(g, (char[]) messages.elementAt(i), 60, 4 + i * 14, 0xFFFFFF, 0);
        }
    }

    private void paintBubbles(Graphics g, int cx, int cy) {
        Enumeration e = bubbles.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Sprite bubble = (Sprite) bubbles.get(key);
            if (bubble.frames == null) {
                continue;
            }
            bubble.paint(g, cx, cy);
        }
    }

    /** Damage numbers rise from the target, critical ones in the big digits. */
    private void paintPopups(Graphics g, int cx, int cy) {
        for (int i = 0; i < popupCount; i++) {
            int[] p = popups[i];
            Image digits = p[4] != 0 ? bigDamageFont : damageFont;
            // The digit strip holds ten glyphs side by side. The number is centred on the target
            // and rises 2 px per frame: a 3-digit value with 8 px glyphs starts 12 px to its left.
            int glyph = digits.getWidth() / 10;
            int x = p[0] - cx - (glyph * Draw.digitCount(p[2]) >> 1);
            Draw.drawNumber(g, p[2], digits, glyph, 0, x, p[1] - cy - (p[3] << 1));
        }
    }

    public final void keyPressed(int keyCode) {
        if (Game.menu != null && Game.menu.isBusy()) {
            Game.menu.onKeyPressed(keyCode);
            return;
        }
        if (outsideMode && Game.outsideScene != null) {
            Game.outsideScene.keyPressed(keyCode);
            return;
        }
        // The bound key wakes the runner but does not return. The same key still goes on to the
        // handlers below.
        if (boundRunner != null && GameState.toKeyIndex(keyCode) == boundKey) {
            ScriptRunner runner = boundRunner;
            boundRunner = null;
            runner.onSignal(0, 0, null);
        }
        // An open box takes every key through keys, which it reads.
        if (messageBox.isOpen()) {
            keys.recordKey(keyCode);
            return;
        }
        if (menuScreen.isOpen()) {
            menuScreen.keyPressed(keyCode);
            return;
        }
        if (aiming && crosshair != null) {
            aim(keyCode);
            return;
        }
        if (targetsOn && (keyCode == -5 || keyCode == 53)) {
            hitTarget(crosshairX, crosshairY);
            return;
        }
        if (waitingPanel()) {
            // Only fire (-5, 53) and the menu keys (-6, -7) close a panel. Other keys are
            // swallowed while it is up.
            if (keyCode == -5 || keyCode == 53 || keyCode == -6 || keyCode == -7) {
                closePanel();
            }
            return;
        }
        // In an encounter, -7 escapes instead of opening the menu.
        if (keyCode == -7 && phase == 2 && !holdsInput()) {
            endEncounter(Game.escapeEventName);
            return;
        }
        if ((keyCode == -6 || keyCode == -7) && !menuScreen.locked && !holdsInput() && Game.hero != null) {
            menuScreen.openMain();
            return;
        }
        keys.recordKey(keyCode);
        // Keys are recorded even when input is held. The hero gets them only when nothing holds
        // input.
        if (!holdsInput() && Game.hero != null) {
            Game.hero.handleKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (outsideMode && Game.outsideScene != null) {
            Game.outsideScene.keyReleased(keyCode);
            return;
        }
        // The box reads keys itself, so they are kept while it is open.
        if (!messageBox.isOpen()) {
            keys.clear();
        }
    }

    /** lastX/lastY: the tap on the map, relative to the screen centre (opcode 86/5 adds 120, 160). */
    public final void pointerPressed(int x, int y) {
        // Set before any routing, so every tap updates lastX/lastY even when a menu takes it.
        lastX = x - 120 + cameraX;
        lastY = y - 160 + cameraY;
        if (Game.menu != null && Game.menu.isBusy()) {
            Game.menu.onPointerPressed(x, y);
            return;
        }
        if (outsideMode && Game.outsideScene != null) {
            Game.outsideScene.pointerPressed(x, y);
            return;
        }
        if (messageBox.isOpen()) {
            messageBox.handlePointer(x, y);
            return;
        }
        if (menuScreen.isOpen()) {
            // A tap on an open menu counts as fire.
            menuScreen.keyPressed(-5);
            return;
        }
        if (aiming && crosshair != null) {
            // The crosshair goes to the tap in map coordinates. A tap at x 200 with cameraX 40
            // gives lastX 120 and posX 240.
            crosshair.posX = 120 + lastX;
            crosshair.posY = 160 + lastY;
            aim(-5);
            return;
        }
        if (targetsOn) {
            // Target areas are in map coordinates.
            hitTarget(x + cameraX, y + cameraY);
            return;
        }
        if (waitingPanel()) {
            closePanel();
        }
    }

    /** The crosshair of opcode 86/5: the direction keys move it, FIRE shoots and the script goes on. */
    private void aim(int keyCode) {
        switch (keyCode) {
            case -5:
            case 53:
                aiming = false;
                signalOwner(0, 0);
                break;
            case -1:
            case 50:
                crosshair.posY -= 8;
                break;
            case -2:
            case 56:
                crosshair.posY += 8;
                break;
            case -3:
            case 52:
                crosshair.posX -= 8;
                break;
            case -4:
            case 54:
                crosshair.posX += 8;
                break;
            default:
                break;
        }
    }

    public final void pointerReleased(int x, int y) {
        if (outsideMode && Game.outsideScene != null) {
            Game.outsideScene.pointerReleased(x, y);
        }
    }

    // ── Behavior (the dialog box's listener) ─────────────────────────────────

    /** Yes on a prompt: acts on the prompt's action code. */
    public final void onYes() {
        int code = messageBox.action;
        // The code is cleared before acting, so a second answer to the same prompt finds 0.
        messageBox.action = 0;
        switch (code) {
            case 20:
                Game.menu.setSmsType(Game.menu.smsType);
                break;
            case 109:
                // The revive is free only while the story is locked (the mini-game asks with text
                // 132 once it is bought): then it is SMS type 2.
                if (SmsScreen.allStoryUnlocked) {
                    Game.menu.setSmsType(2);
                    break;
                }
                Game.hero.respawn();
                resumeSmsListener();
                break;
            case 122:
                // The free "杀" is granted as SMS type 4 grants it: the stat named by text 113 is 1
                // and the parked script (breakAttack) goes on to strike.
                Game.setStat(new String(TextTable.getInstance().getText((short) 113)), 1);
                resumeSmsListener();
                break;
            case 118:
                // A reward this key does not finish opens the upgrade page and waits for input.
                if (pendingTask != null && !pendingTask.advance(200)) {
                    waitingForInput = true;
                    menuScreen.openUpgrade(pendingTask);
                }
                break;
            default:
                signalOwner(200, 0);
                break;
        }
    }

    /** No on a prompt. */
    public final void onNo() {
        int code = messageBox.action;
        messageBox.action = 0;
        // No on a reward feeds key 400. On the SMS codes it only resumes the parked script.
        if (code == 118) {
            advanceTask(400);
        } else if (code == 20 || code == 109 || code == 122) {
            resumeSmsListener();
        } else {
            signalOwner(400, 0);
        }
    }

    /** The script that opcode 61 parked on the SMS screen goes on. */
    private static void resumeSmsListener() {
        ScriptRunner listener = Game.menu.listener;
        if (listener != null) {
            // Cleared before the signal, so the listener is resumed only once.
            Game.menu.listener = null;
            listener.onSignal(0, 0, null);
        }
    }

    public final ScriptRunner getWaitingScript() {
        // Only a paused owner counts as waiting.
        if (scriptOwner != null && scriptOwner.paused) {
            return scriptOwner;
        }
        return null;
    }

    /** Feeds a key to the shown task reward; at its end the task is done. */
    final void advanceTask(int key) {
        Task task = pendingTask;
        if (task != null && task.advance(key)) {
            pendingTask = null;
            waitingForInput = false;
            task.active = false;
            Task done = activeTask;
            // Only an owner parked at opcode 23 gets the id of activeTask.
            if (done != null && scriptOwner != null && scriptOwner.opcode == 23) {
                signalOwner(done.id, 0);
            }
        }
    }

    // ── Camera and map ───────────────────────────────────────────────────────

    public final void centerCamera() {
        if (Game.hero == null) {
            return;
        }
        cameraX = Game.hero.posX - (viewportWidth >> 1);
        cameraY = Game.hero.posY - (viewportHeight >> 1);
    }

    public final void clampCamera() {
        TileMap map = Game.tileMap;
        // A map smaller than the view is pinned to its origin. Otherwise the camera stays between
        // 0 and map size minus view size: a 400 px wide map with a 240 px view gives 0 to 160.
        if (map.mapWidth < viewportWidth) {
            cameraX = map.originX;
        } else if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > map.mapWidth - viewportWidth) {
            cameraX = map.mapWidth - viewportWidth;
        }
        if (map.mapHeight < viewportHeight) {
            cameraY = map.originY;
        } else if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > map.mapHeight - viewportHeight) {
            cameraY = map.mapHeight - viewportHeight;
        }
    }

    public final void setFocus(int target) {
        centerCamera();
        clampCamera();
    }

    /** The camera follows the hero within the map. */
    public final void refreshView() {
        if (Game.hero != null && Game.hero.downed) {
            // While the hero is down, the camera follows scrollOffset instead of him.
            cameraX = scrollOffset;
        } else {
            centerCamera();
        }
        clampCamera();
    }

    /** A new map is in Game.tileMap: show it with the hero on it. */
    public final void refreshTiles() {
        // With no hero or an empty map nothing changes, and mapReady keeps its value.
        if (Game.hero == null || Game.tileMap.mapWidth == 0) {
            return;
        }
        mapReady = true;
        // The hero is taken off both layers before the insert, so it is not left in frontLayer or
        // placed twice in mainLayer.
        Game.frontLayer.remove(Game.hero);
        Game.mainLayer.remove(Game.hero);
        Game.mainLayer.insert(Game.hero);
        centerCamera();
        clampCamera();
    }

    public final void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public final void showFullScreen() {
        hudHidden = true;
    }

    public final void showMap(boolean show) {
        mapShown = show;
    }

    public final void warpTo(int x, int y) {
        Game.hero.moveTo(x, y);
    }

    public final void finishWarp() {
        Game.hero.state = 2;
        Game.hero.beginAction();
        centerCamera();
        clampCamera();
    }

    /** Walks the hero to (x, y); the runner is signalled on arrival. */
    public final void walkTo(ScriptRunner runner, int x, int y, int direction) {
        walkRunner = runner;
        walkX = x;
        walkY = y;
        walkDirection = direction;
    }

    private void stepWalk() {
        Hero hero = Game.hero;
        // Each step is half of the clamped distance: at most 4 px per axis per frame, and under 2
        // px it rounds to 0. From 10 px away the steps are 4, 4, 1, then the hero arrives.
        int dx = clampStep(walkX - hero.posX) / 2;
        int dy = clampStep(walkY - hero.posY) / 2;
        if (dx == 0 && dy == 0) {
            hero.moveTo(walkX, walkY);
            hero.facing = walkDirection;
            hero.state = 2;
            hero.beginAction();
            ScriptRunner runner = walkRunner;
            walkRunner = null;
            // Opcodes 18, 48 and 126 wait for the arrival; 118 walks on without waiting.
            if (runner.opcode == 18 || runner.opcode == 48 || runner.opcode == 126) {
                runner.onSignal(0, 0, null);
            }
            return;
        }
        // Horizontal movement decides the facing: 3 for +x, 2 for -x, 1 for +y, 0 for -y.
        int direction = dx > 0 ? 3 : dx < 0 ? 2 : dy > 0 ? 1 : 0;
        // The walk animation restarts only when the state or facing changes.
        if (hero.state != 1 || hero.facing != direction) {
            hero.state = 1;
            hero.facing = direction;
            hero.beginAction();
        }
        // An axis whose step rounded to 0 snaps straight to the target.
        hero.moveTo(hero.posX + (dx == 0 ? walkX - hero.posX : dx), hero.posY + (dy == 0 ? walkY - hero.posY : dy));
    }

    /** Tile flag 10: runs the script placed on the cell. */
    public final void onTileEvent(int x, int y) {
        ScriptRunner script = Game.tileMap.getObject(x, y);
        // A tile script does not start while another currentScript is running. It is reset so it
        // runs from the top.
        if (script != null && !isRunning(Game.currentScript)) {
            script.reset();
            Game.currentScript = script;
        }
    }

    // ── Texts and panels ─────────────────────────────────────────────────────

    public final void clearText() {
        messages.removeAllElements();
        messageTimes.removeAllElements();
    }

    /** A line in the log at the top of the screen. */
    public final void showMessage(char[] text) {
        // The log keeps at most four lines, and the oldest goes first.
        if (messages.size() >= 4) {
            messages.removeElementAt(0);
            messageTimes.removeElementAt(0);
        }
        messages.addElement(text);
        messageTimes.addElement(new Integer(Clock.now));
    }

    /** A number or text rising over a point of the map; null text shows nothing. */
    public final void showText(char[] text, int x, int y, int color) {
        if (text != null) {
            showMessage(text);
        }
    }

    /** The game-over epitaph: lines split at '|'. */
    public final void showStory(String text) {
        StringBuffer buffer = new StringBuffer();
        String[] lines = Draw.split(text, '|');
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                buffer.append('\n');
            }
            buffer.append(lines[i]);
        }
        messageBox.show(buffer.toString().toCharArray());
    }

    /**
     * Puts a bubble or mark on the map under key; a null bubble takes it away. wait: scriptOwner
     * is signalled when its animation ends; once: it goes away when its animation ends.
     */
    public final void showSpeech(Sprite bubble, String key, boolean show, boolean wait, boolean once) {
        if (bubble == null || !show) {
            bubbles.remove(key);
            bubbleWaits.remove(key);
            bubbleOnce.remove(key);
            return;
        }
        // A new bubble under the same key replaces the old one, and its flags are set anew.
        bubbles.put(key, bubble);
        if (wait) {
            bubbleWaits.put(key, key);
        } else {
            bubbleWaits.remove(key);
        }
        if (once) {
            bubbleOnce.put(key, key);
        } else {
            bubbleOnce.remove(key);
        }
    }

    public final void showDamage(Actor target, int amount, boolean critical) {
        // At most 16 popups. More are dropped until old ones expire.
        if (popupCount >= popups.length) {
            return;
        }
        int[] p = popups[popupCount++];
        p[0] = target.posX;
        p[1] = target.posY - 40;
        p[2] = amount;
        p[3] = 0;
        p[4] = critical ? 1 : 0;
    }

    public final void showCaption(String text) {
        caption = text.toCharArray();
        captionEnd = Clock.now + 2000;
    }

    public final void showNotice(String text, int duration, boolean show) {
        if (!show) {
            notice = null;
            return;
        }
        notice = text.toCharArray();
        noticeEnd = Clock.now + duration;
    }

    public final void setTextOverlay(boolean show, String text) {
        overlayText = show ? text.toCharArray() : null;
    }

    public final void setTextAt(char[] text, int x, int y) {
        textAt = text;
        textAtX = x;
        textAtY = y;
    }

    /** A full-screen picture until a key (opcode 24). */
    public final void setBackgroundImage(Image image) {
        backgroundImage = image;
    }

    /** A sprite that moves to (x, y) on the screen; scriptOwner goes on when it is there. */
    public final void showSprite(Sprite sprite, boolean show, int x, int y) {
        overlaySprite = show ? sprite : null;
        overlayWaiting = show;
        overlayTargetX = x;
        overlayTargetY = y;
    }

    public final void showEmotes(Sprite[] list, ScriptRunner runner) {
        emotes = list;
        emoteRunner = runner;
    }

    public final void setIndicator(short track, boolean on, int x, int y) {
        indicatorOn = on;
        indicatorX = x;
        indicatorY = y;
    }

    /** A framed text box named label; an empty label removes them all. */
    public final void setBox(String label, int x, int y, int width, int height) {
        // The label is also the text shown in the box. An empty label, or a width of 0 or less,
        // clears all boxes.
        if (label.length() == 0 || width <= 0) {
            boxes.clear();
            return;
        }
        boxes.put(label, new Object[] {label.toCharArray(), new int[] {x, y, width, height}});
    }

    /** Turns the scene object named label (a chest, a door) to the given state. */
    public final void setBoxState(String label, byte state) {
        ActorNode node = sceneObjects.findObject(label);
        if (node != null) {
            // The state is used as the node's facing, so it picks the preset frame.
            node.facing = state;
            node.applyDirection();
        }
    }

    /** While on, talk windows close by themselves once their text is out. */
    public final void setDialogMode(boolean on, byte type, int duration) {
        menuScreen.autoSkip = on;
    }

    /** Picture choice of opcode 116; the choice goes to talkIndex. */
    public final void showChoices(short count, String[] labels, int[] scripts, int[] images, short targetImage) {
        menuScreen.openChoices(labels);
    }

    /** Opcode 105/3: the hero and currentActor turn to each other, then the script goes on. */
    public final void startTalk() {
        Unit actor = currentActor != null ? currentActor : lastTarget;
        Hero hero = Game.hero;
        if (actor != null && hero != null) {
            currentActor = actor;
            int dx = hero.posX - actor.posX;
            int dy = hero.posY - actor.posY;
            // The actor turns along the larger offset; a tie turns it vertically.
            if (Math.abs(dx) > Math.abs(dy)) {
                actor.facing = dx > 0 ? 3 : 2;
            } else {
                actor.facing = dy > 0 ? 1 : 0;
            }
            // XOR 1 gives the opposite facing (0 and 1, 2 and 3), so the hero faces the actor.
            hero.facing = actor.facing ^ 1;
            actor.beginAction();
            hero.beginAction();
        }
        // The script goes on even when there is no one to talk to.
        signalOwner(0, 0);
    }

    /** Takes the dialog box and the talk window away (opcodes 33, 113). */
    public final void closeDialog() {
        dialogOpen = false;
        if (messageBox.isOpen()) {
            messageBox.close();
        }
        if (menuScreen.phase == Menu.TALK) {
            menuScreen.phase = 0;
        }
    }

    public final void startTransition(int type) {
        transition = type;
        transitionTick = 0;
    }

    /** Areas the player must hit (105/15); scriptOwner goes on when count are hit. */
    public final void setTargets(boolean on, int count, int[] x, int[] y, int[] w, int[] h) {
        targetsOn = on;
        targetCount = count;
        if (!on) {
            targetAreas = null;
            return;
        }
        // All four arrays must be as long as x. count may be less than the number of areas, and
        // each area counts once because a hit one is nulled.
        targetAreas = new int[x.length][];
        for (int i = 0; i < x.length; i++) {
            targetAreas[i] = new int[] {x[i], y[i], w[i], h[i]};
        }
    }

    private void hitTarget(int x, int y) {
        for (int i = 0; i < targetAreas.length; i++) {
            int[] r = targetAreas[i];
            if (r != null && Game.inRect(x, y, r[0], r[1], r[2], r[3])) {
                targetAreas[i] = null;
                if (--targetCount <= 0) {
                    targetsOn = false;
                    signalOwner(0, 0);
                }
                return;
            }
        }
    }

    /** A frame's effect id: 1 shakes, 2 flashes, 0 stops. */
    public final void setEffect(int id) {
        if (id == 1) {
            shakeScreen();
        } else if (id == 2) {
            flashScreen();
        } else if (id == 0) {
            shakeTime = 0;
        }
    }

    public final void shake(int strength) {
        // Stronger hits shake longer: strength 4 gives 10 frames.
        shakeTime = 6 + strength;
    }

    public final void shakeScreen() {
        shakeTime = 6;
    }

    public final void flashScreen() {
        flashTime = 2;
    }

    public final void clearEffects() {
        shakeTime = 0;
        flashTime = 0;
        flashing = false;
        popupCount = 0;
        bubbles.clear();
        bubbleWaits.clear();
        bubbleOnce.clear();
    }

    // ── Sound ────────────────────────────────────────────────────────────────

    public final void setMusicOn(boolean on) {
        MusicPlayer player = MusicPlayer.getInstance();
        if (on) {
            player.resume();
        } else {
            player.stop();
        }
    }

    public final void setVolume(boolean on, int volume) {
        MusicPlayer player = MusicPlayer.getInstance();
        player.audible = on;
        player.volume = volume;
    }

    // ── Scripts and tasks ────────────────────────────────────────────────────

    /** Opcode 42: the runner waits until the player presses the key of index keyIndex. */
    public final void bindScript(ScriptRunner runner, short keyIndex) {
        boundRunner = runner;
        boundKey = keyIndex;
    }

    /** A unit's animation frame carries an effect id. */
    public final void triggerEvent(int event, Unit unit) {
        setEffect(event);
    }

    /** Starts the reward text of the first finished active task. */
    public final void refreshTasks() {
        if (pendingTask != null) {
            return;
        }
        Task[][] lists = new Task[][] {MissionManager.getInstance().getMissionsByState(),
                MissionManager.getInstance().getSideMissions()};
        for (int l = 0; l < lists.length; l++) {
            Task[] tasks = lists[l];
            if (tasks == null) {
                continue;
            }
            for (int i = 0; i < tasks.length; i++) {
                // pendingTask was null on entry, so a task is taken only if pendingTask is set
                // once its update() returns.
                if (tasks[i].active && tasks[i].update() && pendingTask != null) {
                    activeTask = tasks[i];
                    taskShown = true;
                    return;
                }
            }
        }
    }

    // ── Encounters, HUD slots ────────────────────────────────────────────────

    /** An enemy saw the hero: the party forms up and fightStart runs. */
    public final void begin(Unit enemy) {
        // phase is set before the event runs, so the start event already sees the encounter.
        phase = 2;
        lastTarget = enemy;
        markCombat();
        Game.hero.setState(1);
        Game.hero.enterBattle();
        runEvent(Game.startEventName);
    }

    /** The encounter ends; eventName (fightEnd, fightEscape) runs. */
    private void endEncounter(String eventName) {
        phase = 0;
        battleActive = false;
        inCombat = false;
        busy = false;
        Game.hero.setState(-1);
        Game.hero.endBattle();
        // phase is 0 before the event runs, so the check in update does not end the encounter
        // again.
        runEvent(eventName);
    }

    private static void runEvent(String name) {
        ScriptRunner runner = (ScriptRunner) Game.eventMap.get(name);
        // An unknown event name does nothing.
        if (runner != null) {
            runner.reset();
            Game.eventScript = runner;
        }
    }

    public final void setPhase(int value) {
        phase = value;
        if (value == 0) {
            battleActive = false;
            inCombat = false;
            busy = false;
        }
    }

    public final void markCombat() {
        inCombat = true;
    }

    public final void checkHit(Rect area, Actor target) {
        markCombat();
        lastHit = target instanceof Unit ? (Unit) target : lastHit;
    }

    /** The scene objects were reset: forget what pointed into them. */
    public final void clear() {
        currentActor = null;
        currentBox = null;
        lastTarget = null;
        lastNode = null;
        lastHit = null;
        pendingAction = null;
        popupCount = 0;
    }

    /** Opcode 33, 113: leave any encounter and drop the panels. */
    public final void resetBattle() {
        // Only a running encounter is ended here, and no end event runs.
        if (phase == 2) {
            phase = 0;
            battleActive = false;
            inCombat = false;
            busy = false;
            Game.hero.endBattle();
        }
        clearEffects();
    }

    public final void refreshBattle() {
        refreshStatus();
        refreshView();
    }

    public final void closeBattleMenu() {
        closeMenu();
    }

    public final void clearLists() {
        lastAction = null;
        pendingIndex = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
            slotActive[i] = false;
        }
    }

    public final void resetTurn() {
        turnCount = 0;
        turnReady = true;
    }

    public final void advanceTurn() {
        turnCount++;
    }

    public final void refreshStatus() {
        refreshPending = false;
    }

    public final void setTarget(Unit target) {
        currentActor = target;
    }

    /** Companion pos learned its skill: its slot holds the companion. */
    public final void setSlot(int pos, int skill) {
        // The companion with the same index fills the slot. A position past the four slots is
        // ignored.
        if (pos < slots.length) {
            slots[pos] = Game.hero.companions[pos];
            slotActive[pos] = true;
            unlocked[pos] = false;
        }
    }

    public final void clearSlot(int pos) {
        if (pos < slots.length) {
            slotActive[pos] = false;
        }
    }

    public final void refreshSlot(int pos) {
        if (pos >= 0 && pos < slots.length) {
            unlocked[pos] = false;
            slotActive[pos] = slots[pos] != null;
        }
    }

    // ── Menu, result, arena ──────────────────────────────────────────────────

    /** Takes any page away without answering a script (opcodes 33, 113). */
    public final void closeMenu() {
        menuScreen.phase = 0;
        inMenu = false;
        session.pendingDialog = null;
    }

    public final void showMenu() {
        menuScreen.openMain();
    }

    /** Opcode 119: the script waits until the player has closed the menu. */
    public final void waitMenu() {
        menuScreen.open("");
    }

    public final void returnToGame() {
        closeMenu();
        hudHidden = false;
        setViewport(240, 320);
    }

    public final void showPendingScreen() {
        autoPending = false;
        menuScreen.open("");
    }

    public final void prepareResult() {
        resultPending = false;
        resultIndex = 0;
    }

    /** Challenge: the map's triggers are kept aside while the arena runs. */
    public final void beginChallenge() {
        challengeMap = Game.tileMap;
        // Each beginChallenge must be followed by exactly one restoreMap, which pops this table
        // even when no map was kept.
        challengeMap.pushObjectTable();
        menuScreen.challengeMode = 1;
    }

    public final void setupArena() {
        sceneObjects.resetScene();
        refreshTiles();
        phase = 0;
    }

    public final void clearArena() {
        sceneObjects.resetScene();
        clearEffects();
        menuScreen.challengeMode = 0;
    }

    /** Back to the map whose trigger table beginChallenge pushed. */
    public final void restoreMap() {
        if (challengeMap != null) {
            Game.tileMap = challengeMap;
            challengeMap = null;
        }
        Game.tileMap.popObjectTable();
        refreshTiles();
    }
}
