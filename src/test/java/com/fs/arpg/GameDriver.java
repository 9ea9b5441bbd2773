package com.fs.arpg;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless and in this JVM, and drives it as a player would:
 * keys into the canvas, frames painted into a 240x320 image. Each test class runs in a JVM of its
 * own (surefire reuseForks=false), so each starts one game.
 */
final class GameDriver {
    /**
     * Device key codes as GameState.toKeyIndex maps them: RIGHT (-4) is key index 12 and FIRE (-5)
     * is index 14.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameDriver() {
    }

    /** Starts the game with the manifest's properties and a record store kept in memory. */
    static void start() throws Exception {
        // The emulator reads the MIDlet's attributes from a descriptor file, and this temporary
        // one holds the set needed to launch GameMidlet.
        File jad = File.createTempFile("arpg", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: ARPG, , com.fs.arpg.GameMidlet\nMIDlet-Name: ARPG\nMIDlet-Vendor: FS\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n")
                .getBytes("UTF-8"));
        out.close();
        // The system class loader makes the MIDlet's classes the ones the tests read, so Game's
        // statics are shared. The memory record store keeps no saved game between runs.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                jad.getPath(), "com.fs.arpg.GameMidlet"});
        // The canvas can appear after Headless.main returns, and every later call uses
        // Game.canvas.
        waitFor("the canvas", new Check() {
            public boolean done() {
                return Game.canvas != null;
            }
        });
    }

    /** Starts the game and begins a new game from the title menu, up to the end of the opening script. */
    static void newGame() throws Exception {
        start();
        waitForTop(SoundPromptScreen.class);
        press(SOFT_LEFT);
        waitForTop(TitleMenuScreen.class);
        press(FIRE);
        waitForTop(Battle.class);
        // Battle on top is not enough: the opening script must have ended and the hero must exist
        // before a test moves.
        waitFor("the opening script", () -> Game.hero != null && Game.eventScript == null);
    }

    /** Holds a key for some frames. */
    static void hold(int key, int frames) throws InterruptedException {
        key(true, key);
        frames(frames);
        key(false, key);
        // Two frames after the release let the game see it before the next key comes.
        frames(2);
    }

    /**
     * Passes a key press or release to the canvas on the emulator's event thread, where the phone
     * delivers keys (and the billing answers that Display.callSerially brings after them), and
     * waits until the canvas has handled it.
     */
    static void key(final boolean pressed, final int key) throws InterruptedException {
        final Throwable[] error = new Throwable[1];
        final CountDownLatch handled = new CountDownLatch(1);
        // callSerially queues behind the events already on that thread, so keys keep their order
        // with the game's own callbacks.
        Display.getDisplay(Game.midlet).callSerially(() -> {
            try {
                if (pressed) {
                    Game.canvas.keyPressed(key);
                } else {
                    Game.canvas.keyReleased(key);
                }
            } catch (Throwable e) {
                error[0] = e;
            }
            handled.countDown();
        });
        // A failure in the game's key handler comes back as the cause, so it fails the test
        // instead of staying on the event thread.
        if (!handled.await(60, TimeUnit.SECONDS) || error[0] != null) {
            throw new AssertionError("the key " + key + (error[0] != null ? " failed" : " was not handled"), error[0]);
        }
    }

    /** The text of the in-game message box. */
    static String boxText() throws Exception {
        char[] text = (char[]) field(Game.battle.messageBox, "text");
        // Null when the box holds no text.
        return text == null ? null : new String(text);
    }

    /** Holds a key down until the check holds. */
    static void walkUntil(int key, String what, Check check) throws Exception {
        key(true, key);
        waitFor(what, check);
        key(false, key);
    }

    /** Walks right onto map 2, reads its boxes (the arrival mission's reward declined) and on into the ambush. */
    static void walkIntoTheAmbush() throws Exception {
        walkUntil(RIGHT, "map 2", () -> "2".equals(Game.tileMap.mapName));
        readBoxes();
        walkUntil(RIGHT, "the encounter", () -> Game.battle.phase == 2);
    }

    /** Talks to the NPC below the hero and picks an answer of its choice list. */
    static void talk(int answer) throws Exception {
        press(FIRE);
        press(FIRE);
        waitForBox();
        for (int i = 0; i < answer; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Opens a row of the in-game menu. */
    static Menu openPage(int row) throws Exception {
        press(SOFT_LEFT);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        return Game.battle.menuScreen;
    }

    /** Closes the message boxes that come over some frames, as a player reads them. */
    static void readMessageBoxes() throws Exception {
        // Twelve checks four frames apart, about 48 frames in all, catch boxes that open late,
        // such as mission rewards after a pickup.
        for (int i = 0; i < 12; i++) {
            frames(4);
            if (Game.battle.messageBox.isOpen()) {
                waitForBox();
                press(FIRE);
            }
        }
    }

    /** Reads the message boxes and pages that come, declining a yes/no prompt. */
    static void readBoxes() throws Exception {
        for (int i = 0; i < 10; i++) {
            frames(6);
            if (Game.battle.messageBox.isOpen()) {
                waitForBox();
                // Action 118 marks the yes/no prompt. DOWN moves off the first answer, so the FIRE
                // below declines it.
                if (Game.battle.messageBox.action == 118) {
                    press(DOWN);
                }
            }
            // Checked again after the box: a menu page that a box opened is closed by FIRE too.
            if (Game.battle.messageBox.isOpen() || Game.battle.menuScreen.isOpen()) {
                press(FIRE);
            }
        }
    }

    interface Check {
        boolean done() throws Exception;
    }

    /** Waits up to 60 seconds for a check to hold. */
    static void waitFor(String what, Check check) throws Exception {
        // A 60-second deadline, polled every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Lets the game loop run a number of frames; returns at once while the game is paused or ended. */
    static void frames(int count) throws InterruptedException {
        try {
            // The field is looked up once and then cached.
            if (frameCounter == null) {
                frameCounter = ScreenManager.class.getDeclaredField("frameCounter");
                frameCounter.setAccessible(true);
            }
            // The counter steps before the frame's updates run: one more step makes count whole frames.
            int end = frameCounter.getInt(null) + count + 1;
            long timeout = System.currentTimeMillis() + 60000;
            // State 0 is the running loop; in any other state, or once stopped, the counter does
            // not advance. The 60-second limit returns without failing.
            while (frameCounter.getInt(null) < end && Game.canvas.state == 0 && Game.canvas.running
                    && System.currentTimeMillis() < timeout) {
                Thread.sleep(5);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field frameCounter;

    /** Presses and releases a key, leaving the game two frames to act on it. */
    static void press(int key) throws InterruptedException {
        key(true, key);
        // One frame with the key down, so the game's update sees it, and one after the release.
        frames(1);
        key(false, key);
        frames(1);
    }

    /**
     * Waits until the in-game message box takes keys: open, its opening animation over and, for a
     * message, shown more than five frames (DialogBox ignores keys before that).
     */
    static void waitForBox() throws Exception {
        Check up = () -> {
            DialogBox box = Game.battle.messageBox;
            return box.isOpen() && !((Boolean) field(box, "animating")).booleanValue()
                    && (((Integer) field(box, "mode")).intValue() != 1 || ((Integer) field(box, "paintCount")).intValue() > 5);
        };
        waitFor("the message box", up);
        // A box that the running frame opens sets its mode before its text and animation: the
        // next frame shows it whole.
        frames(1);
        waitFor("the message box", up);
    }

    /** The screen on top of the canvas's stack. */
    static Scene top() throws Exception {
        Field screens = ScreenManager.class.getDeclaredField("screens");
        screens.setAccessible(true);
        Scene[] stack = (Scene[]) screens.get(null);
        // An empty stack gives null, which isInstance rejects, so waitForTop keeps waiting.
        return ScreenManager.screenCount == 0 ? null : stack[ScreenManager.screenCount - 1];
    }

    /** Waits for a screen of the class to be on top. */
    static void waitForTop(final Class type) throws Exception {
        waitFor(type.getName(), new Check() {
            public boolean done() throws Exception {
                return type.isInstance(top());
            }
        });
    }

    /** Paints one frame and returns its pixels. */
    static int[] paint() {
        Image image = Image.createImage(240, 320);
        Game.canvas.paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        // With a scan length of 240 the array is filled row by row: pixel (x, y) is rgb[y * 240 +
        // x].
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** A private field of an object, read for the test. */
    static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses, so a field declared in a parent class is found.
        // NoSuchFieldException is thrown only when no class in the chain declares the name.
        Class type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
