/*
 * Plays one frame sequence of a shared SpriteFrames at a world position, drawing it relative to
 * the camera. frameIndex picks the sequence, subFrame the frame within it, and tick counts ticks
 * spent on that frame against frameDuration. advance moves time forward and loops via onReset at
 * the end; drawSelf culls against the screen and records what it drew so isFinished can report on
 * the visible frame. Images come either as one sheet or as several sheets indexed per piece.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    protected Rect screenRect;
    FrameLoader animation;
    SpriteFrames frames;
    public short frameIndex;
    public byte subFrame;
    public byte tick;
    public byte drawnFrame;
    /**
     * Ticks left in the frame that was last drawn
     */
    private byte drawnTicksLeft;
    int lastFrame;
    int frameDuration;
    int posX;
    int posY;
    Sprite nextInRow;
    static Rect tmpBox = new Rect();
    int screenX;
    private int screenY;
    public boolean useSingleImage;
    public Image image;
    public Image[] images;
    /**
     * Per piece, the low 16 bits pick an entry of images and the high 16 bits are subtracted from
     * the piece's y to get its y within that image.
     */
    public int[] imageIndex;
    boolean flagged;
    /** Set once FrameLoader has loaded this sprite's images; cleared when they are released. */
    boolean visible;

    public Sprite() {
        useSingleImage = true;
        screenRect = ScreenManager.screenRect;
    }

    public void paint(Graphics g, int cameraX, int cameraY) {
    	// Nothing is drawn while the battle has sprites suppressed or an overlay up.
    	if(Game.battle.suppressSprites||Game.battle.overlayActive) return;
        drawSelf(g, cameraX, cameraY);
    }

    public void update() {
        advance();
    }

    /**
     * Pure black, pure white and 0xFCFCFC pixels become fully transparent; every other pixel keeps
     * its RGB and takes the low 8 bits of alpha as its alpha, so alpha 128 turns 0x00123456 into
     * 0x80123456. The image's own alpha is discarded and the field is replaced by a new image.
     */
    public final void tint(int alpha) {
        if (image == null) {
            return;
        }
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        int[] data = new int[imgWidth * imgHeight];
        image.getRGB(data, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        int length = data.length;
        for (int i = 0; i < length; ++i) {
            if ( (data[i] & 0x00FFFFFF) != 0x00000000 && (data[i] & 0x00FFFFFF) != 0x00FFFFFF) {
                if ( (data[i] & 0x00FFFFFF) == 0x00FCFCFC) {
                    data[i] = 0x00000000;
                }
                else {
                    int d = data[i] & 0x00FFFFFF;
                    d |= alpha << 24 & 0xFF000000;
                    data[i] = d;
                }
            }
            else {
                data[i] = 0x00000000;
            }
        }
        image = Image.createRGBImage(data, imgWidth, imgHeight, true);
    }

    public final void drawSelf(Graphics g, int cameraX, int cameraY) {
        frames.getBounds(frameIndex, subFrame, tmpBox);
        this.screenX = posX - cameraX;
        this.screenY = posY - cameraY;
        tmpBox.translate(this.screenX, this.screenY);
        // Recorded before the culling test so isFinished still works for off-screen sprites; with
        // frameDuration 3 and tick 2 this is 0.
        drawnTicksLeft = (byte) (frameDuration - 1 - tick);
        drawnFrame = subFrame;
        if (!screenRect.intersects(tmpBox)) {
            return;
        }
        frames.drawFrame(g, frameIndex, subFrame, this.screenX, this.screenY, this);
    }

    public final void getBodyBox(Rect rect) {
        frames.getBodyBounds(frameIndex, subFrame, rect);
    }

    public void getAttackBox(Rect rect) {
        frames.getAttackBounds(frameIndex, subFrame, rect);
    }

    public final void getHitBox(Rect rect) {
        frames.getBounds(frameIndex, subFrame, rect);
    }

    /**
     * On the last frame the tick wraps to 0 without moving on, so looping relies on advance
     * checking isLastFrame before calling this.
     */
    public final void nextTick() {
        ++tick;
        if (tick < frameDuration) {
            return;
        }
        tick = 0;
        if (subFrame < lastFrame) {
            ++subFrame;
            loadFrameDuration();
            return;
        }
    }

    public final boolean isLastFrame() {
        if (subFrame == lastFrame && tick == frameDuration - 1) {
            return true;
        }
        return false;
    }

    public final boolean isFinished() {
        if (drawnFrame == lastFrame && drawnTicksLeft == 0) {
            return true;
        }
        return false;
    }

    public void reset() {
        subFrame = 0;
        tick = 0;
        lastFrame = frames.getFrameCount(frameIndex) - 1;
        loadFrameDuration();
    }

    /**
     * Restarts the current sequence from its first frame.
     */
    public final void restart() {
        subFrame = 0;
        tick = 0;
        lastFrame = frames.getFrameCount(frameIndex) - 1;
        loadFrameDuration();
    }

    /**
     * A zero duration is raised to 1 because isLastFrame compares tick with frameDuration - 1,
     * which would be -1 and never match, so the sequence would never loop.
     */
    public final void loadFrameDuration() {
        frameDuration = frames.frameDurations[ (frames.sequenceStart[frameIndex] + subFrame)];
        if (frameDuration == 0) {
            frameDuration = 1;
        }
    }

    /**
     * With lastFrame 2 and durations of 3, the sprite stays 3 ticks on each frame and calls
     * onReset on the ninth call instead of ticking.
     */
    public final void advance() {
        if (isLastFrame()) {
            onReset();
            return;
        }
        nextTick();
    }

    void onReset() {
        reset();
    }

    /**
     * Returns the frame data to the registry and evicts this sprite's image or images from the
     * cache.
     */
    public void unload() {
        ActorRegistry.getInstance().release(frames);
        visible = false;
        if (useSingleImage) {
            ImageCache.getInstance().evictImage(image);
            return;
        }
        ImageCache cache = ImageCache.getInstance();
        for (int i = 0; i < images.length; ++i) {
            cache.evictImage(images[i]);
        }
    }
}
