/*
 * Boots the game: the constructor fills the shared Game references, builds the ScreenManager
 * canvas and pushes the title screen, and the MIDlet lifecycle then shows or pauses that canvas.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private ScreenManager canvas;
    private Display display;

    public GameMidlet() {
        display = Display.getDisplay(this);
        Game.display = display;
        Game.midlet = this;
        canvas = new ScreenManager();
        Game.canvas = canvas;
        ScreenManager.initGame();
        ScreenManager.pushTitle();
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    public void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }
}
