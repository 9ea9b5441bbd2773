/*
 * Shows a loading screen with one randomly chosen tip and a text line whose last three characters
 * reveal one more per paint. Below them the hero, or its mount, animates. startThread launches at
 * most one background thread, guarded by the static running flag. That thread repaints the canvas
 * every 500 ms while repaintEnabled is set and the canvas state is 0. paint advances the frame
 * counter itself, so the animation speed follows that repaint rate.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Scene implements Runnable {

    private char[] loadingText;
    private int textLength;
    private int textBaseY;
    private int frame;
    private BitmapFont painter = null;
    private static int frameLimit = 3; // 最大帧数
    private short[] tipIds = new short[]{6, 8, 9, 10, 11, 13, 16, 17, 18, 19, 20, 237, 238, 239, 240};
    private char[][] tips;
    private int tipIndex;
    private int tipCount;
    static boolean running = false;
    static boolean repaintEnabled = false;

    public LoadingScreen() {
        TextTable textTable = TextTable.getInstance();
        loadingText = textTable.getText((short) 4);
        textLength = loadingText.length;

        painter = BitmapFont.getInstance();
        textBaseY = 288;
        active = true;

        tipCount = tipIds.length;
        tips = new char[tipCount][];
        for (int i = 0; i < tipCount; i = (short) (++i)) {
            tips[i] = textTable.getText(tipIds[i]);
        }

        // The tip is picked once here and stays the same for the life of this screen.
        tipIndex = Game.randomInt(0, tipCount - 1);
    }

    public final void startThread() {
        if (running) {
            return;
        }

        running = true;
        new Thread(this).start();
    }

    public final synchronized void run() {
        while (running) {
            if (repaintEnabled && Game.canvas.state == 0) {
                Game.canvas.repaint();
                Game.canvas.serviceRepaints();
            }
            try {
                Thread.sleep(500L);
            }
            catch (Exception e) {
            }
        }
    }

    public final void update() {
    }

    public final void paint(Graphics graphics) {
        Draw.clearScreen(graphics, 0);

        graphics.setColor(16777215);
        painter.drawWrappedText(graphics, tips[tipIndex], 20, 80, 200);

        // Example: with a 10-character text, frames 0, 1, 2 and 3 draw 7, 8, 9 and 10 characters.
        painter.drawChars(graphics, loadingText, 0, textLength - frameLimit + frame, 10, textBaseY);

        frame++;
        if (frame > frameLimit) {
            frame = 0;
        }

        if (Game.hero != null && Game.hero.visible) {
            int y = textBaseY - 40;
            // A visible mount is drawn 40 pixels higher in two layers, and the early return skips
            // drawing the hero.
            if (Game.hero.mount != null && Game.hero.mount.visible) {
                Game.hero.mount.frames.drawFrame(graphics, 3, frame, 50, y, Game.hero.mount);
                Game.hero.mount.frames.drawFrame(graphics, 9, frame, 50, y, Game.hero.mount);
                return;
            }
            Game.hero.frames.drawFrame(graphics, 3, frame, 50, textBaseY, Game.hero);
        }
    }
}
