/*
 * Asks whether to play with sound, showing a title and two labels from the text table. Key code -6
 * or a tap on the left box turns sound on, while -7 or a tap on the right box mutes it. Either
 * choice replaces this screen with a TitleMenuScreen and calls showLoading on it.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class SoundPromptScreen extends Scene {

    private char[] title;
    private char[] soundOnText;
    private int soundOnX;
    private char[] soundOffText;
    private int soundOffX;
    private int buttonY;
    private BitmapFont textRenderer;
    private MusicPlayer music;

    public SoundPromptScreen() {
        active = true;
        TextTable table;
        music = MusicPlayer.getInstance();
        table = TextTable.getInstance();
        title = table.getText((short) 0);
        soundOnText = table.getText((short) 1);
        soundOffText = table.getText((short) 2);
        textRenderer = BitmapFont.getInstance();
        // Both labels share this baseline, and the tap boxes are placed relative to it.
        buttonY = 307;
        soundOnX = 2;
        // Right-aligns the sound-off label so it ends 2 pixels from the 240-pixel edge.
        soundOffX = 238 - textRenderer.measureChars(soundOffText);
        // The returned instance is discarded, so only the call's side effects matter.
        ImageCache.getInstance();
    }

    public final void paint(Graphics g) {
        Draw.clearScreen(g, 0);
        g.setColor(0xffffff);
        Draw.drawText(g, title, 100, 280);
        textRenderer.drawChars(g, soundOnText, 0, soundOnText.length, soundOnX, buttonY);
        textRenderer.drawChars(g, soundOffText, 0, soundOffText.length, soundOffX, buttonY);
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -6:
                startWithSound();
                break;
            case -7:
                startMuted();
                break;
        }
    }

    public final void pointerPressed(int x, int y) {
        // The tap boxes are 40 by 22 and start 11 above buttonY: one at the left edge and one
        // ending at x 240, under the two labels.
        if (Game.inRect(x, y, 0, buttonY - 11, 40, 22)) {
            startWithSound();
        } else if (Game.inRect(x, y, 200, buttonY - 11, 40, 22)) {
            startMuted();
        }
    }

    private void startWithSound() {
        TitleMenuScreen titleMenu;
        // Popping first means the prompt does not stay under the title menu on the screen stack.
        ScreenManager.popScreen();
        music.audible = true;
        titleMenu = new TitleMenuScreen();
        ScreenManager.pushScreen(titleMenu);
        titleMenu.showLoading();
    }

    private void startMuted() {
        TitleMenuScreen titleMenu;
        ScreenManager.popScreen();
        music.audible = false;
        // Muting also zeroes the volume, not only the audible flag.
        music.volume = 0;
        titleMenu = new TitleMenuScreen();
        ScreenManager.pushScreen(titleMenu);
        titleMenu.showLoading();
    }
}
