package com.fs.arpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows each image listed in /logo.fs for two seconds, centred on a 240x320 white screen, then
 * opens SoundPromptScreen.
 */
public final class SplashScreen extends Scene {

    private long lastFrameTime;
    private Vector images = new Vector();
    private Image currentImage;
    private int imageX;
    private int imageY;
    private int frameIndex;

    public SplashScreen() {
        active = true;
        
        // Format: image names joined by '&', optionally followed by ';' and extra text fields
        String data = Draw.readText("/logo.fs");
        // Without images the first update moves on: the screen must be on the stack to leave it.
        if (data == null) {
            return;
        } else {
            data = data.trim();
            if (data.length() == 0) {
                return;
            } else {
                int sepIndex = data.indexOf(';');
                String imageNames = data;
                String extra = null;
                // Only a positive index splits; a leading ';' leaves the ';' inside imageNames.
                if (sepIndex > 0) {
                    imageNames = data.substring(0, sepIndex);
                    extra = data.substring(sepIndex + 1);
                }

                loadImages(imageNames);
                if (extra != null) {
                    sepIndex = extra.indexOf(';');
                    // With a second ';' the text before it goes to Game.linkName and the rest to
                    // Game.linkUrl; otherwise all of it goes to Game.linkUrl.
                    if (sepIndex > 0) {
                        Game.linkName = extra.substring(0, sepIndex);
                        Game.linkUrl = extra.substring(sepIndex + 1);
                    } else {
                        Game.linkUrl = extra;
                    }
                }

                // If no image loaded, the first update skips the splash, as without the file.
                if (images.isEmpty()) {
                    return;
                } else {
                    currentImage = (Image) images.elementAt(0);
                    centerImage();
                }
            }
        }
    }

    private void centerImage() {
        // Centring on a fixed 240x320 area, e.g. a 200x100 image lands at (20,110).
        imageX = (240 - currentImage.getWidth()) >> 1;
        imageY = (320 - currentImage.getHeight()) >> 1;
        // Restarting the clock here gives each image its full two seconds.
        lastFrameTime = System.currentTimeMillis();
    }

    private void loadImages(String paths) {
        images = new Vector();
        int start = 0;
        while (start < paths.length()) {
            // The search starts at start+1, so an empty name between two '&' is not split off and
            // its '&' stays in the next name.
            int end = paths.indexOf('&', start + 1);
            if (end < 0) {
                end = paths.length();
            }
            String fileName = paths.substring(start, end);
            try {
                byte[] data = Draw.readResource("/" + fileName);
                Image img = Image.createImage(data, 0, data.length);
                images.addElement(img);
            } catch (Exception ignored) {
            }
            start = end + 1;
        }
    }

    private static void goToNextScreen() {
        ScreenManager.popScreen();
        SoundPromptScreen menu = new SoundPromptScreen();
        ScreenManager.pushScreen(menu);
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        if (currentImage == null) {
            return;
        }
        g.drawImage(currentImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }

    public final void update() {
        long now = System.currentTimeMillis();
        // Returns until two seconds have passed since the current image was shown.
        if (now - lastFrameTime < 2000L) {
            return;
        }
        frameIndex++;
        if (frameIndex >= images.size()) {
            goToNextScreen();
        } else {
            lastFrameTime = now;
            currentImage = (Image) images.elementAt(frameIndex);
            centerImage();
        }
    }
}
