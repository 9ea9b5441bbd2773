package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

    /** A script waiting for an actor to arrive (Actor.update). */
    ScriptRunner pendingAction;

    /** A script run once the map is idle (opcode 117, challangeEnd). */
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
    boolean hideFlag;
    boolean scriptFlag;
    boolean flag;
    boolean outsideMode;
    boolean cameraLocked;
    /** True while a map is loaded and shown (TileMap.render, canPlayerStep). */
    boolean battleLocked;
    boolean actionPending;
    boolean secondaryPending;
    boolean dialogOpen;
    boolean dialogLocked;
    boolean textVisible = true;
    boolean ambientOn;
    boolean autoPending;
    boolean activeFlag;
    boolean resultPending;
    int resultIndex;
    boolean comboActive;
    boolean comboDone;
    int comboTimer;
    boolean inCombat;
    boolean battleActive;
    boolean locked;
    boolean refreshPending;
    boolean pendingFlag;
    char[] pendingChars;

    /** AI gates read by Unit and Actor. */
    int hasDragonFly = 1;
    boolean hasTripleGold;
    boolean hasTripleExp;
    boolean usePositionY;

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
    int viewHeight = 320;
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
    int frameBase;
    int startTick;

    Unit currentActor;
    Unit lastTarget;
    Unit lastHit;
    Unit scriptUnit;
    ActorNode currentBox;
    ActorNode lastNode;
    int lastDirection;

    Object recording;
    int recordCount;

    Sprite pendingEffect;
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

    public Battle() {
        messageBox = new DialogBox();
        messageBox.listener = this;
        menuScreen = new Menu();
        font = BitmapFont.getInstance();
    }

    // ── Start, restore ───────────────────────────────────────────────────────

    public final void start() {
    }

    public final void restore() {
    }

    // ── Frame ────────────────────────────────────────────────────────────────

    public final void update() {
    }

    public final void paint(Graphics g) {
    }

    public final void keyPressed(int keyCode) {
        keys.recordKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keys.clear();
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    // ── Behavior (the dialog box's listener) ─────────────────────────────────

    public final void tick() {
    }

    public final void refresh() {
    }

    public final ScriptRunner getPath() {
        return scriptOwner;
    }

    // ── Camera and map ───────────────────────────────────────────────────────

    public final void centerCamera() {
    }

    public final void clampCamera() {
    }

    public final void setFocus(int target) {
        centerCamera();
        clampCamera();
    }

    public final void refreshView() {
    }

    public final void refreshTiles() {
    }

    public final void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public final void showFullScreen() {
    }

    public final void showMap(boolean show) {
    }

    public final void warpTo(int x, int y) {
    }

    public final void finishWarp() {
    }

    public final void walkTo(ScriptRunner runner, int x, int y, int direction) {
    }

    public final void onTileEvent(int x, int y) {
    }

    // ── Texts and panels ─────────────────────────────────────────────────────

    public final void clearText() {
    }

    public final void showMessage(char[] text) {
    }

    public final void showText(char[] text, int x, int y, int color) {
    }

    public final void showStory(String text) {
    }

    public final void showSpeech(Sprite bubble, String key, boolean show, boolean wait, boolean follow) {
    }

    public final void showDamage(Actor target, int amount, boolean critical) {
    }

    public final void showCaption(String caption) {
    }

    public final void showNotice(String text, int duration, boolean wait) {
    }

    public final void setTextOverlay(boolean show, String text) {
    }

    public final void setTextAt(char[] text, int x, int y) {
    }

    public final void setBackgroundImage(Image image) {
    }

    public final void showSprite(Sprite sprite, boolean show, int x, int y) {
    }

    public final void showEmotes(Sprite[] emotes, ScriptRunner runner) {
    }

    public final void setIndicator(short track, boolean active, int x, int y) {
    }

    public final void setBox(String label, int x, int y, int width, int height) {
    }

    public final void setBoxState(String label, byte state) {
    }

    public final void setDialogMode(boolean active, byte type, int duration) {
    }

    public final void showChoices(short count, String[] labels, int[] scripts, int[] images, short targetImage) {
    }

    public final void startTalk() {
    }

    public final void closeDialog() {
    }

    public final void startTransition(int type) {
    }

    public final void setTargets(boolean on, int count, int[] x, int[] y, int[] w, int[] h) {
    }

    public final void setEffect(int id) {
    }

    public final void shake(int strength) {
    }

    public final void shakeScreen() {
    }

    public final void flashScreen() {
    }

    public final void clearEffects() {
    }

    // ── Sound ────────────────────────────────────────────────────────────────

    public final void setMusicOn(boolean on) {
    }

    public final void setVolume(boolean on, int volume) {
    }

    // ── Scripts and tasks ────────────────────────────────────────────────────

    public final void bindScript(ScriptRunner runner, short kind) {
    }

    public final void triggerEvent(int event, Unit unit) {
    }

    public final void refreshTasks() {
    }

    // ── Encounters, HUD slots ────────────────────────────────────────────────

    public final void begin(Unit enemy) {
    }

    public final void setPhase(int value) {
        phase = value;
    }

    public final void markCombat() {
    }

    public final void checkHit(Rect area, Actor target) {
    }

    public final void clear() {
    }

    public final void resetBattle() {
    }

    public final void refreshBattle() {
    }

    public final void closeBattleMenu() {
    }

    public final void clearLists() {
    }

    public final void resetTurn() {
    }

    public final void advanceTurn() {
    }

    public final void refreshStatus() {
    }

    public final void setTarget(Unit target) {
    }

    public final void setSlot(int pos, int skill) {
    }

    public final void clearSlot(int pos) {
    }

    public final void refreshSlot(int pos) {
    }

    // ── Menu, result, save, arena ────────────────────────────────────────────

    public final void closeMenu() {
    }

    public final void showMenu() {
    }

    public final void waitMenu() {
    }

    public final void returnToGame() {
    }

    public final void showPendingScreen() {
    }

    public final void prepareResult() {
    }

    public final void showSaveScreen() {
    }

    public final void beginChallenge() {
    }

    public final void setupArena() {
    }

    public final void clearArena() {
    }

    public final void restoreMap() {
    }
}
