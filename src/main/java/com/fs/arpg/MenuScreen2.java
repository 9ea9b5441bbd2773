package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * Front menu with two soft-key options. Both open TitleMenuScreen; the left one turns sound on,
 * the right one turns it off.
 */
public final class MenuScreen2 extends Scene {

    private char[] title;
    private char[] startText;
    private int startX;
    private char[] continueText;
    private int continueX;
    private int buttonY;
    private BitmapFont textRenderer;
    private MusicPlayer saveData;

    public MenuScreen2() {
        active = true;
        TextTable table;
        saveData = MusicPlayer.getInstance();
        table = TextTable.getInstance();
        title = table.getText((short) 0);
        startText = table.getText((short) 1);
        continueText = table.getText((short) 2);
        textRenderer = BitmapFont.getInstance();
        buttonY = 307;
        startX = 2;
        // Right-aligns the continue label so it ends 2 pixels from the 240-pixel edge.
        continueX = 238 - textRenderer.measureChars(continueText);
        // Called only for its side effect of creating the shared image cache before the title
        // screen.
        ImageCache.getInstance();
    }

    public final void paint(Graphics g) {
        Draw.clearScreen(g, 0);
        g.setColor(0xffffff);
        Draw.drawText(g, title, 100, 280);
        textRenderer.drawChars(g, startText, 0, startText.length, startX, buttonY);
        textRenderer.drawChars(g, continueText, 0, continueText.length, continueX, buttonY);
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            // -6 and -7 are the soft-key codes this menu uses for the left and right options.
            case -6:
                startNewGame();
                break;
            case -7:
                continueGame();
                break;
        }
    }

    public final void pointerPressed(int x, int y) {
        // The touch areas are 40x22 boxes centred on the text line, in the bottom-left and
        // bottom-right corners.
        if (Game.inRect(x, y, 0, buttonY - 11, 40, 22)) {
            startNewGame();
        } else if (Game.inRect(x, y, 200, buttonY - 11, 40, 22)) {
            continueGame();
        }
    }

    private void startNewGame() {
        TitleMenuScreen titleMenu;
        ScreenManager.popScreen();
        saveData.audible = true;
        titleMenu = new TitleMenuScreen();
        ScreenManager.pushScreen(titleMenu);
        titleMenu.showLoading();
    }

    private void continueGame() {
        TitleMenuScreen titleMenu;
        ScreenManager.popScreen();
        saveData.audible = false;
        // Volume is also zeroed, so the mute lasts even where only volume is checked.
        saveData.volume = 0;
        titleMenu = new TitleMenuScreen();
        ScreenManager.pushScreen(titleMenu);
        titleMenu.showLoading();
    }
}
