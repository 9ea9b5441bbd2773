/*
 * Acts as the full-screen canvas and runs the game loop on its own thread, started by the
 * constructor. The loop works on a stack of up to five Scenes: each frame it repaints, advances
 * Clock, updates every stacked scene in push order, then sleeps out the rest of frameDelay. Only
 * the topmost scene receives keys and pointers. state is shared between the loop, paint() and the
 * input callbacks: pausing draws a loading text once, and the next key or pointer release resumes
 * play.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenManager extends Canvas implements Runnable {

    /**
     * Stack of scenes. Entry screenCount-1 is the top and receives input.
     */
    private static Scene[] screens = new Scene[5];
    /**
     * Target frame length in milliseconds.
     */
    private static int frameDelay = 100;
    public boolean running = true;
    /**
     * 0 means running, 1 means paused with the prompt not yet drawn, 2 means the prompt is shown
     * and the next release resumes play.
     */
    int state;
    private String loadingText;
    static long lastFrameTime = 0L;
    static int screenCount = 0;

    static Rect screenRect = new Rect(0, 0, 240, 320);

    static Rect mapRect = new Rect(0, 0, 240, 470);

    static int tick;

    static int unusedCounter;
    private static long frameStartTime;

    private static int frameCounter;
    private static MusicPlayer sound = null;

    /**
     * Game.currentScene gets the version text before the first dot, so "3.2.1" gives 3. A version
     * with no dot makes substring throw.
     */
    public ScreenManager() {
        this.setFullScreenMode(true);
        String version = Game.midlet.getAppProperty("MIDlet-Version");
        Game.currentScene = Integer.parseInt(
            version.substring(0, version.indexOf(".")));
        new Thread(this).start();
    }

    /**
     * Shortens each frame to 80 ms, which raises the frame rate.
     */
    public static void setLowFps() {
        frameDelay = 80;
    }

    public static void setNormalFps() {
        frameDelay = 100;
    }

    /**
     * The three layer queues are reused by clearing them, so this can run again. The menu is built
     * only once. The save store is opened before loadInfo() reads from it.
     */
    public static void initGame() {
        ImageCache.getInstance();
        ActorRegistry.init();
        if (sound == null) sound = MusicPlayer.getInstance();
        MissionManager.getInstance();
        Game.loadItems();
        Game.loadNpcData();
        Game.loadCollect();
        Game.loadExchange();
        if (Game.frontLayer == null) Game.frontLayer = new ScheduleQueue();
        else Game.frontLayer.clear();
        if (Game.mainLayer == null) Game.mainLayer = new ScheduleQueue();
        else Game.mainLayer.clear();
        if (Game.backLayer == null) Game.backLayer = new ScheduleQueue();
        else Game.backLayer.clear();
        ScheduleQueue.resetPool();
        ImageCache.getInstance().cache.clear();
        ScriptRunner.init();
        Game.initEvents();
        BitmapFont.getInstance();
        if (Game.menu == null) {
            Game.menu = new SmsScreen();
            Game.menu.loadResources();
        }
        Game.openSaveStore();
        Game.loadInfo();
    }

    public static void pushTitle() {
        pushScreen(new SplashScreen());
    }

    public static void pushScreen(Scene s) {
        screens[screenCount] = s;
        ++screenCount;
    }

    public static void popScreen() {
        // An empty stack is left as it is.
        if (screenCount <= 0) return;
        screens[screenCount - 1] = null;
        --screenCount;
    }

    public final void paint(Graphics g) {
        try {
            System.currentTimeMillis();
            g.setFont(BitmapFont.defaultFont);
            // Paints a black screen with text 110 centred once, then moves to state 2 so later
            // paints draw nothing until play resumes.
            if (state == 1) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                if (loadingText == null) {
                    loadingText = new String(TextTable.getInstance().getText((short) 110));
                }
                g.drawString(loadingText, 120, 160, Graphics.HCENTER | Graphics.TOP);
                ++state;
                return;
            }
            if (state != 0) return;
            System.currentTimeMillis();
            int start = -1;
            // Paints from the highest active scene up to the top, so scenes below it are hidden.
            // If no scene is active, nothing is painted.
            for (int i = screenCount - 1; i >= 0; i--) {
                if (screens[i].active) {
                    start = i;
                    break;
                }
            }
            if (start >= 0) {
                for (int i = start; i < screenCount; i++) {
                    screens[i].paint(g);
                }
            }
            System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void repaintFrame() {
        repaint();
        serviceRepaints();
    }

    private static void sleepFrame(int ms) {
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }
    }

    /**
     * The outer loop survives exceptions and pauses. Only clearing running ends it, and it then
     * releases music and destroys the midlet.
     */
    public final synchronized void run() {
        while (running) {
            try {
                while (running && state == 0) {
                    frameStartTime = System.currentTimeMillis();
                    repaintFrame();
                    ++frameCounter;
                    Clock.update();
                    long delta;
                    if (screenCount != 0) {
                        lastFrameTime = delta = System.currentTimeMillis();
                        for (int i = 0; i < screenCount; i++) {
                            screens[i].update();
                        }
                        // Music does not advance while the battle menu is open.
                        if (sound != null && (Game.battle == null ||
                                !Game.battle.inMenu)) {
                            sound.update();
                        }
                        delta = System.currentTimeMillis();
                    }

                    long elapsed;
                    // Sleeps for the rest of frameDelay. The frame time, never less than
                    // frameDelay, is added to playTime: a 30 ms frame at delay 100 sleeps 70 and adds
                    // 100.
                    if ((elapsed = (delta = System.currentTimeMillis()) -
                            frameStartTime) < frameDelay) {
                        Thread.sleep(frameDelay - elapsed);

                        QuestManager.getInstance().playTime += frameDelay;
                    } else {
                        QuestManager.getInstance().playTime += elapsed;
                    }
                }
                // In state 1 a repaint draws the pause prompt, and paint() advances the state to
                // 2.
                if (state == 1) {
                    this.repaintFrame();
                    sleepFrame(100);
                } else {
                    sleepFrame(100);
                }
            } catch (Exception ignored) {
            }
        }
        MusicPlayer.getInstance().release();
        Game.midlet.destroyApp(false);
        Game.midlet.notifyDestroyed();
    }

    protected final void hideNotify() {
        pauseGame();
    }

    public final void pauseGame() {
        // Pausing from state 2 returns to 1 so the prompt is drawn again. Clearing keyBits drops
        // keys that were held when focus was lost.
        if (state == 0 || state == 2) state = 1;
        if (Game.battle != null && Game.battle.keys != null) {
            Game.battle.keys.keyBits = 0;
        }
        MusicPlayer.getInstance().paused = true;
        MusicPlayer.getInstance().stop();
    }

    public final void keyPressed(int code) {
        // Presses are ignored while the pause prompt is up, so the release that resumes play
        // reaches no scene.
        if (state > 1) return;
        if (screenCount == 0) return;
        screens[screenCount - 1].keyPressed(code);
    }

    public final void keyReleased(int code) {
        // The release that resumes play is consumed here and does not reach the scene.
        if (state > 1) {
            state = 0;
            MusicPlayer.getInstance().resume();
            return;
        }
        if (screenCount == 0) return;
        screens[screenCount - 1].keyReleased(code);
    }

    public final void pointerPressed(int x, int y) {
        if (state > 1) return;
        if (screenCount == 0) return;
        screens[screenCount - 1].pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        if (state > 1) {
            state = 0;
            MusicPlayer.getInstance().resume();
            return;
        }
        if (screenCount == 0) return;
        screens[screenCount - 1].pointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
    }
}
