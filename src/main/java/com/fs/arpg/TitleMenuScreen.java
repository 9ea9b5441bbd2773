/*
 * Runs the game's title menu: a staged resource load, a carousel of options moved with left and
 * right and chosen with select, the sub-dialogs behind some options, and a page of recommended
 * links read from a resource. update performs the load one step per call while a loading screen is
 * on top, and paint and the input handlers depend on the fields it fills. menuState is shared by
 * paint and the handlers: it picks the option label, the sub-dialog to draw and how keys are read.
 * Input is layered in one order: the yes/no dialog box, then the link page, then an open
 * sub-dialog, then the menu. Pointer taps are turned into key codes and replayed through the same
 * handlers.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏标题菜单主界面
 * 实现了Behavior接口，负责管理游戏主菜单的显示和交互
 */
public final class TitleMenuScreen extends Scene implements Behavior {
    // 菜单状态机相关
    private int menuState;
    /**
     * Number of frames stacked vertically in optionStrip; prepareLinkPrompt raises it from 6 to 7
     * for a desktop link so the extra option has its own frame, and load step 3 recomputes
     * stripFrameHeight from it.
     */
    private int frameCount = 6;
    /**
     * Index into linkIcons, linkNames and linkUrls on the link page; paint advances it on its own
     * and handleLinkKey wraps it at both ends.
     */
    private int selectedIndex;
    private boolean showingLinks;
    /**
     * On the link page, decides whether back ends the game (page reached from the exit prompt) or
     * returns to the menu (page reached from the menu's back key).
     */
    private boolean exitMode;
    /**
     * Set only when loadLinkData parsed at least one link and the page images without an
     * exception; it gates the link page and the exit icon.
     */
    private boolean hasLinks;
    
    // 链接数据
    private String[] linkNames;
    private String[] linkUrls;
    
    // 界面文本
    private char[] leftButtonText;
    private char[] rightButtonText;
    private char[] messageText;
    
    // 对话框状态
    private boolean dialogOpen;
    
    // 图像资源
    private Sprite menuPanel;
    private Image logoImage;
    private Image backgroundImage;
    private Image frameImage;
    private Image optionStrip;
    private Image scrollIcon;
    
    // 工具类
    private int buttonWidth = 48;
    private BitmapFont textRenderer;
    /**
     * Current height of the animated dialog panel; reset to 10 before a sub-dialog opens and grown
     * by 30 per paint up to 200, with content drawn only once it reaches 200.
     */
    private int panelHeight = 10;
    private MusicPlayer soundManager;
    
    // 滚动偏移
    private int scrollOffset;
    /**
     * Height of the wrapped text last drawn by paintScrollingDialog; the scroll handlers read it
     * to decide whether scrolling is allowed and where it stops.
     */
    private int textHeight;
    
    // 加载状态
    private boolean loading = true;
    /**
     * Which step of the staged load update runs next.
     */
    private int loadStep = 0;
    
    // 对话框相关
    private DialogBox dialogBox;
    
    // 剩余待处理的偏移量
    private int leftArrowShift;
    /**
     * Pixel nudge for the menu arrows, set to 2 by a key press and cleared by the next paint, so
     * an arrow shifts outward for one frame.
     */
    private int rightArrowShift;
    
    // 是否为桌面链接
    private boolean isDesktopLink = false;
    private char[] dialogText = null;
    private String linkName = null;
    private Image linkImage = null;
    
    // 选项条带相关
    private int stripFrameHeight;
    private Image[] linkIcons;
    private Image exitIcon;
    private Image navArrow;
    private Image progressStrip;
    private Image dotIndicator;
    
    /**
     * Width in pixels of the link page's filled progress bar; reaching 178 advances to the next
     * link.
     */
    private int progressPos;
    private int linkLeftArrowShift = 0;
    private int linkRightArrowShift = 0;
  
    /**
     * Registering this screen as the dialog's listener lets the yes/no prompts call back into
     * onYes and onNo, which tell the prompts apart by dialogBox.action.
     */
    public TitleMenuScreen() {
        this.active = true;
        this.dialogBox = new DialogBox();
        this.dialogBox.listener = this;
    }

    /**
     * Pushes a loading screen above this one and starts its thread; update then runs the load
     * steps one per call and pops that screen when they are done.
     */
    public final void showLoading() {
        LoadingScreen loadingScreen;
        (loadingScreen = new LoadingScreen()).startThread();
        ScreenManager.pushScreen(loadingScreen);
        this.loading = true;
    }

    public final void onYes() {
        // State 21 is set after the overwrite prompt and state 22 after the exit prompt; onYes
        // acts on them once the dialog box has left them in place.
        if (this.dialogBox.action == 21) {  // 开始游戏确认
            this.dialogOpen = false;
            // releaseResources also stores a fresh Battle in Game.battle, so the scene pushed
            // below is a new one; popping this screen first keeps it off the stack under the
            // battle.
            this.releaseResources();
            MissionManager.getInstance().resetMissions();
            MusicPlayer.getInstance().stop();
            ScreenManager.popScreen();
            Battle battleScene;
            ScreenManager.pushScreen(battleScene = Game.battle);
            battleScene.start();
        } else if (this.dialogBox.action == 22) {  // 退出游戏确认
            // Declining nothing here: with links the exit goes through the link page, whose back
            // key then ends the game.
            if (this.hasLinks) {
                this.showingLinks = true;
                this.exitMode = true;
                this.selectedIndex = 0;
            } else {
                if (Game.linkUrl != null && !Game.linkUrl.equals("null")) {
                    // 有有效链接，显示带链接的对话框
                    this.menuState = 6;
                    this.dialogOpen = true;
                } else {
                    // 无有效链接，结束运行
                    Game.canvas.running = false;
                }
            }
        }
    }

    public final ScriptRunner getWaitingScript() {
        return null;
    }

    /**
     * Evicts this screen's cached images and unloads the menu sprite before a battle starts;
     * afterwards paint cannot run until update's load steps fill these fields again.
     */
    private void releaseResources() {
        ImageCache cache = ImageCache.getInstance();
        Game.battle = new Battle();
        cache.evictImage(this.logoImage);
        cache.evictImage(this.backgroundImage);
        cache.evictImage(this.frameImage);
        cache.evictImage(this.optionStrip);
        cache.evictImage(this.scrollIcon);
        this.menuPanel.unload();
        this.menuPanel = null;
        this.optionStrip = null;
        this.frameImage = null;
        this.scrollIcon = null;
        this.linkIcons = null;
        this.exitIcon = null;
        this.dotIndicator = null;
        this.progressStrip = null;
        this.navArrow = null;
        this.linkImage = null;
    }

    /**
     * Draws one of two screens. With showingLinks set it draws the link page and returns;
     * otherwise it draws the menu, the option label for menuState, any open sub-dialog, and the
     * dialog box on top. Painting also moves state on: the progress bar, the panel growth and the
     * arrow nudges.
     */
    public final void paint(Graphics g) {
        if (showingLinks) {
            // 链接推荐页：显示当前选中项并自动轮换
            
            int midX = 120, midY = 20;
            int dotWidth = dotIndicator.getWidth();
            int dotHeight = dotIndicator.getHeight();
            // iconLeft centres the icon on x=120. Example: a 100-pixel icon, a 10-pixel dot and 4
            // links give spacing (100-10)/3 = 30, so dots start at iconLeft, +30, +60 and +90, the
            // last ending flush with the icon's right edge.
            int iconLeft = midX - (linkIcons[selectedIndex].getWidth() >> 1);
            // Spacing spreads the indicator dots across the icon width; a single link has one dot
            // and no spacing.
            int indicatorSpacing = linkIcons.length > 1 ? (linkIcons[selectedIndex].getWidth() - dotWidth) / (linkIcons.length - 1) : 0;
            // Each link owns an equal slice of progressStrip; a 200-pixel strip with 4 links gives
            // link i the columns from 50*i to 50*i+49.
            int progressWidth = progressStrip.getWidth() / linkIcons.length;
            int progressHeight = progressStrip.getHeight();

            // 清屏
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            // 图标
            g.drawImage(linkIcons[selectedIndex], midX, midY, Graphics.HCENTER | Graphics.TOP);

            // 名称
            g.setColor(0xffffff);
            // The name wraps within the icon's left edge and its mirror on the right, a width of
            // 240 minus twice iconLeft.
            textRenderer.drawWrappedText(g, linkNames[selectedIndex].toCharArray(), iconLeft, midY + linkIcons[selectedIndex].getHeight() + 10, 240 - iconLeft * 2);

            // 箭头左边
            g.drawImage(navArrow, 10 - linkLeftArrowShift, 214, 0);
            // 箭头右边
            Draw.drawRegion(g, navArrow, 0, 0, navArrow.getWidth(), navArrow.getHeight(), 2, 230 + linkRightArrowShift, 214, Graphics.TOP | Graphics.RIGHT);

            // 进度条，满后切换到下一项
            linkLeftArrowShift = 0;
            linkRightArrowShift = 0;
            g.setColor(0xDC1617);
            g.drawRect(29, 263, 178 + 4, 13);
            g.setColor(0xA6A6A6);
            g.fillRect(31, 265, progressPos, 9);
            // Four pixels per frame, so a link stays for 45 paints (4*45 = 180, the first value at
            // or past 178) before selectedIndex moves on, wrapping to 0 after the last link.
            progressPos += 4;
            if(progressPos >= 178) {
                progressPos = 0;
                selectedIndex++;
                if(selectedIndex >= linkIcons.length) selectedIndex = 0;
            }

            for (int i = 0, len = linkIcons.length; i < len; i++) {
                Draw.drawRegion(g, progressStrip, iconLeft + 6 + indicatorSpacing * i, 216, i * progressWidth, 0, progressWidth, progressHeight);

                // The dot image holds two stacked states: the top half marks the selected link,
                // the bottom half the others.
                if (selectedIndex == i) {
                    Draw.drawRegion(g, dotIndicator, iconLeft + indicatorSpacing * i, 212, 0, 0, dotWidth, dotHeight >> 1);
                } else {
                    Draw.drawRegion(g, dotIndicator, iconLeft + indicatorSpacing * i, 212, 0, dotHeight >> 1, dotWidth, dotHeight >> 1);
                }
            }

            g.setColor(0xffffff);
            // In exit mode the back label reads as quit, because back ends the game there.
            if (exitMode) {
                textRenderer.drawAlignedString(g, "退出", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                textRenderer.drawAlignedString(g, "返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            }

            // 下载
            textRenderer.drawAlignedString(g, "免费下载", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        // 绘制底板
        g.setColor(0xEDEEEE);
        g.fillRect(0, 0, 240, 320);
        // backgroundImage is drawn twice, once with transform 2 near the top-left and once
        // untransformed at (93,145).
        Draw.drawRegion(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 8, -12, 0);
        g.drawImage(backgroundImage, 93, 145, 0);

        // 边框
        g.setColor(0x140F06);
        g.drawRect(3, 3, 233, 313);
        g.drawRect(7, 7, 225, 305);
        g.setColor(0x0A3F2B11);
        g.drawRect(5, 5, 229, 309);
        g.setColor(0x97896F);
        g.drawRect(4, 4, 231, 311);
        g.drawRect(6, 6, 227, 307);

        // frameImage is placed in each of the four screen corners, each copy with a different
        // transform and anchored to its own corner.
        g.drawImage(frameImage, 0, 0, 0);
        Draw.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, 240, 0, Graphics.TOP | Graphics.RIGHT);
        Draw.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 3, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        Draw.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 1, 0, 320, Graphics.BOTTOM | Graphics.LEFT);

        DialogBox.drawPanel(g, 60, 280, 120, 24, 0x5B466E);
        final Image corner = DialogBox.frameImage;
        // 面板四角装饰
        final int cornerWidth = corner.getWidth();
        // The top 15 rows of the dialog frame image are placed on the four corners of the 120x24
        // option panel, three pixels outside it.
        Draw.drawRegion(g, corner, 57, 277, 0, 0, cornerWidth, 15);
        Draw.drawRegion(g, corner, 0, 0, cornerWidth, 15, 2, 183, 277, Graphics.TOP | Graphics.RIGHT);
        Draw.drawRegion(g, corner, 0, 0, cornerWidth, 15, 1, 57, 307, Graphics.BOTTOM | Graphics.LEFT);
        Draw.drawRegion(g, corner, 0, 0, cornerWidth, 15, 3, 183, 307, Graphics.BOTTOM | Graphics.RIGHT);

        menuPanel.frames.drawFrame(g, 0, 0, 140, 166, menuPanel);
        g.drawImage(logoImage, 82, 180, 0);

        // 箭头左
        Draw.drawRegion(g, scrollIcon, 30 - leftArrowShift, 281, 0, 0, 16, scrollIcon.getHeight());
        // 箭头右
        Draw.drawRegion(g, scrollIcon, 0, 0, 16, scrollIcon.getHeight(), 2, 210 + rightArrowShift, 281, Graphics.TOP | Graphics.RIGHT);
        leftArrowShift = 0;
        rightArrowShift = 0;

        // The exit icon only appears when the link page can be shown, matching the tap zone in
        // pointerPressed.
        if (hasLinks) {
            g.drawImage(exitIcon, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
        
        // 选项文字
        if(linkImage != null && menuState == 6) {
            g.drawImage(linkImage, 
                    (240 - linkImage.getWidth()) >> 1, 280 + ((24 - linkImage.getHeight()) >> 1), 
                    0);
        } else {
            Draw.drawRegion(g, optionStrip, ((240 - optionStrip.getWidth()) >> 1), 284, 0, this.stripFrameHeight * this.menuState, optionStrip.getWidth(), this.stripFrameHeight);
        }

        // 根据菜单状态绘制对应内容
        if (dialogOpen) {
            switch (menuState) {
                case 2:
                    paintDialogPanel(g);
                    // The panel grows from 10 as 40, 70, ... 190, then 220 is clamped to 200, so
                    // content appears on the seventh paint after opening.
                    if (panelHeight < 200) {
                        if ((panelHeight += 30) >= 200) {
                            panelHeight = 200;
                        }
                    } else {
                        dialogBox.drawVolume(g, 0xffffff, 0xfff4c3, 0xffb814);
                        drawButtonRow(g, messageText, rightButtonText, 240);
                    }
                    break;
                case 3:
                    paintScrollingDialog(g, Game.titleChars);
                    break;
                case 4:
                    paintScrollingDialog(g, Game.infoChars);
                    break;
                case 6: // 链接确认
                    paintDialogPanel(g);
                    if (panelHeight < 200) {
                        if ((panelHeight += 30) >= 200) {
                            panelHeight = 200;
                        }
                    } else {
                        g.setColor(0xfff4c3);
                        BitmapFont.drawWrappedNative(g, dialogText, 20, 70, 196);
                        // A desktop link keeps the usual right label; otherwise the right button
                        // reads cancel, and keyPressed makes it end the game.
                        if(isDesktopLink) drawButtonRow(g, leftButtonText, rightButtonText, 240);
                        else drawButtonRow(g, leftButtonText, "取消".toCharArray(), 240);
                    }
                    break;
            }
        }

        // 提示对话框
        if (dialogBox.isOpen()) {
            dialogBox.paint(g);
        }
    }

    /**
     * Centres a framed panel of height panelHeight in the top 318 rows; at full height 200 its top
     * is (318-200)/2 = 59.
     */
    private final void paintDialogPanel(Graphics g) {
        final int panelTop = (320 - 2 - panelHeight) >> 1;
        g.setColor(0x000000);
        g.drawRect(0, panelTop, 240, panelHeight);
        g.setColor(0x8F5D3A);
        g.drawRect(1, panelTop + 1, 240 - 2, panelHeight - 2);
        g.setColor(0x201911); 
        g.drawRect(2, panelTop + 2, 240 - 4, panelHeight - 4);
        g.setColor(0x5B466E);
        g.fillRect(3, panelTop + 3, 240 - 5, panelHeight - 5);

    }

    /**
     * Draws up to two buttons at y=240, inset 8 pixels from each screen edge, skipping a null
     * label. Both share buttonWidth, which grows to the widest label seen plus 12 and never
     * shrinks, and each label is centred in it. Example: width 48 and a 30-pixel label keep 48 (42
     * is smaller) and inset the text by (48-30)/2 = 9.
     */
    private void drawButtonRow(final Graphics g, final char[] left, final char[] right, final int totalWidth) {
        if (left != null) {
            int textWidth = textRenderer.measureChars(left);
            buttonWidth = buttonWidth < textWidth + 12 ? textWidth + 12 : buttonWidth;
            int centeredLeft = ((buttonWidth) - (textWidth)) >> 1;
            
            DialogBox.drawTitleBar(g, 8, 240, buttonWidth);
            textRenderer.drawShadowed(g, left, 8 + centeredLeft, 245, 0xf0e989, 0);
        }
        if (right != null) {
            int textWidth = textRenderer.measureChars(right);
            buttonWidth = buttonWidth < textWidth + 12 ? textWidth + 12 : buttonWidth;
            int centeredLeft = ((buttonWidth) - (textWidth)) >> 1;

            DialogBox.drawTitleBar(g, 240-8-buttonWidth, 240, buttonWidth);
            textRenderer.drawShadowed(g, right, 240-8-buttonWidth + centeredLeft, 245, 0xf0e989, 0);
        }
    }

    /**
     * Until loading finishes, each call runs one load step; afterwards it only advances an open
     * dialog box. The steps must all run before paint and the key handlers, since textRenderer,
     * the images and the link data are set here.
     */
    public final void update() {
        if (loading) {
            LoadingScreen.running = false;
            switch (this.loadStep) {
            case 0:
                // Step 0 has no break, so the first call also runs step 1's loading.
                MusicPlayer.getInstance().stop();
                ScreenManager.setNormalFps();
            case 1:
                Game.hero = null;
                if(Game.tileMap != null) Game.tileMap.unloadAll();
                ImageCache cache = ImageCache.getInstance();
                Game.battle = new Battle();
                this.menuPanel = new Sprite();
                ActorRegistry.getInstance().loadSprite((short) 178, this.menuPanel);
                this.logoImage = cache.getImage((short) 291);
                this.backgroundImage = cache.getImage((short) 292);
                this.frameImage = cache.getImage((short) 114);
                this.scrollIcon = cache.getImage((short) 112);
                this.optionStrip = cache.getImage((short) 278);
                // Provisional height assuming six frames; step 3 recomputes it after
                // prepareLinkPrompt in step 2 has settled frameCount.
                this.stripFrameHeight = this.optionStrip.getHeight() / 6;
                TextTable.getInstance().getText((short) 110);
                this.leftButtonText = TextTable.getInstance().getText((short) 27);
                this.rightButtonText = TextTable.getInstance().getText((short) 28);
                this.messageText = TextTable.getInstance().getText((short) 194);
                break;
            case 2:
                this.prepareLinkPrompt();
                this.loadLinkData();
                this.textRenderer = BitmapFont.getInstance();
                this.soundManager = MusicPlayer.getInstance();
                break;

            case 3:
                Game.openSaveStore();
                this.stripFrameHeight = this.optionStrip.getHeight() / this.frameCount;
                break;
            }

            // loadStep 4 matches no case, so the fifth call finishes: it selects the load option
            // when save data exists, starts the menu music and pops the loading screen.
            if (loadStep < 4) {
                ++this.loadStep;
            } else {
                if (Game.saveData != null && Game.saveData.length > 0) {
                    this.menuState = 1;
                }
                this.loading = false;
                MusicPlayer.getInstance().play("main.mid");
                ScreenManager.popScreen();
            }
        } else {
            if(dialogBox.isOpen())this.dialogBox.update();
        }
    }


    /**
     * Used by states 3 and 4. Text is clipped to a 196x160 window at (15,70) and drawn shifted up
     * by scrollOffset; the clip is reset to the full screen afterwards so later drawing is not
     * cut. A null text shows only the back button.
     */
    private final void paintScrollingDialog(Graphics g, char[] text) {
        paintDialogPanel(g);
        if (panelHeight < 200) {
            if((this.panelHeight += 30) >= 200) {
                this.panelHeight = 200;
            }
        } else {
            if (text == null) {
                drawButtonRow(g, null, rightButtonText, 240);
                return;
            }

            int clipX = 15;
            g.setClip(clipX, 70, 196, 160);
            g.setColor(0xFFF4C3);
            // drawWrappedText returns the height it used, kept for handleScrollKey and the scroll
            // bar.
            this.textHeight = this.textRenderer.drawWrappedText(g, text, clipX, 70 - this.scrollOffset, 196);
            g.setClip(0, 0, 240, 320);

            // The bar's range ends at textHeight-32, the same limit handleScrollKey applies.
            this.textRenderer.drawScrollBar(g, 221, 86, 144, this.scrollOffset, this.textHeight - 32);
            drawButtonRow(g, null, rightButtonText, 240);
        }
    }

    /**
     * A key goes to the first active layer: the dialog box, then the link page, then the open
     * sub-dialog chosen by menuState, then the menu carousel.
     */
    public final void keyPressed(int key) {
        if(dialogBox.isOpen()) {
            dialogBox.handleKey(key);
            return;
        }
        
        // 链接推荐页
        if (showingLinks) {
            handleLinkKey(key);
            return;
        }
        
        if (dialogOpen) {
            if(dialogBox.isOpen()) {
                this.dialogBox.handleKey(key);
                return;
            }
            switch (menuState) {
                case 2:
                    switch (key) {
                    // In the volume dialog -6, -4 and 54 raise the volume and -3 and 52 lower it.
                    case -6: // 左软键
                    case   -4:
                    case   54:
                        soundManager.volumeUp();
                        break;
                    case   -3:
                    case   52:
                        soundManager.volumeDown();
                        break;
                    case -7:
                        // 返回
                        dialogOpen = false;
                        break;
                    }
                    break;
                case 3:
                    handleScrollKey(key);
                    break;
                case 4:
                    handleScrollKey(key);
                    break;
                case 6:
                    switch (key) {
                    case -6: // 左软键打开链接
                        openLink();
                        break;
                    case -7: // 右
                        if(isDesktopLink) {
                            dialogOpen = false;
                        } else {
                            Game.canvas.running = false;
                        }
                        break;
                    }
                    break;
            }
        } else {
            switch (key) {
            case -7: // (右) 退出选项
                if (hasLinks) {
                    showingLinks = true;
                    exitMode = false;
                    selectedIndex = 0;
                    return;
                } else {
                    return;
                }
            case -5: //  中 （KEY_NUM5）
            case 53:
                // Each sub-dialog opens from a 10-pixel panel with its text scrolled back to the
                // top.
                panelHeight = 10;
                this.textRenderer.resetScroll();
                
                switch (this.menuState) {
                case 0: // 新游戏
                    // With a save present the start waits for onYes under action 21, which repeats
                    // the steps below.
                    if(Game.hasSaveData()) {
                        this.dialogOpen = true;
                        // 已有存档，确认是否覆盖
                        this.dialogBox.showChoice("开始新游戏将会覆盖原有数据。&是否重新开始?".toCharArray());
                        this.dialogBox.action = 21;
                        return;
                    }
                    this.releaseResources();
                    MissionManager.getInstance().resetMissions();
                    MusicPlayer.getInstance().stop();
                    ScreenManager.popScreen();
                    final Battle battleScene;
                    ScreenManager.pushScreen(battleScene = Game.battle);
                    battleScene.start();
                    break;
                case 1: // 读取游戏
                    if (!Game.hasSaveData()) {
                        // 没有发现存档记录
                        this.dialogBox.show("您没有存档".toCharArray());
                        return;
                    }
                    final Battle restoredBattle;
                    // A new Battle replaces the one releaseResources made and is stored in
                    // Game.battle before restore is called on it.
                    this.releaseResources();
                    ScreenManager.popScreen();
                    restoredBattle = new Battle();
                    MusicPlayer.getInstance().stop();
                    MusicPlayer.getInstance().reload();
                    ScreenManager.pushScreen(restoredBattle);
                    Game.battle = restoredBattle;
                    restoredBattle.restore();
                    break;
                case 2:
                    this.dialogOpen = true;
                    break;
                case 3:
                    this.dialogOpen = true;
                    break;
                case 4:
                    this.dialogOpen = true;
                    break;
                case 5: // 退出游戏
                    // The answer arrives in onYes or onNo with action 22.
                    this.dialogBox.showChoice("是否确定退出游戏?".toCharArray());
                    this.dialogBox.action = 22;
                    break;
                case 6: // 打开链接
                    this.dialogOpen = true;
                    break;

                default:
                    break;
                }
                break;
    
            // Right steps forward. Without a desktop link the cycle is 0 to 5; with one, option 6
            // sits between 4 and 5, giving 0,1,2,3,4,6,5 and back to 0. Example: from 4 the value
            // 5 is moved to 6; from 6 the value 7 is moved to 5; from 5 the value 6 reaches the
            // last branch and wraps to 0.
            case -4: // 右（KEY_NUM6）
            case 54:
                this.menuState++;
                if (this.isDesktopLink && this.menuState == 5) {
                    this.menuState = 6;
                } else if (this.isDesktopLink && this.menuState == 7) {
                    this.menuState = 5;
                } else if (this.menuState >= 6) {
                    this.menuState = 0;
                }
                rightArrowShift = 2;
                break;
            // Left walks the same cycle backwards: 0 goes to 5, and with a desktop link 5 goes to
            // 6 and 6 to 4.
            case -3: // 左（KEY_NUM4）
            case 52:
                this.menuState--;
                if (this.isDesktopLink && this.menuState == 4) {
                    this.menuState = 6;
                } else if (this.isDesktopLink && this.menuState == 5) {
                    this.menuState = 4;
                } else if (this.menuState < 0) {
                    this.menuState = 5;
                }
                this.leftArrowShift = 2;
                break;
            }
        }
    }

    /**
     * Scrolls in 16-pixel steps only when the text is taller than 170 pixels, keeping scrollOffset
     * between 0 and textHeight-32; with textHeight 400 it reaches 368 after 23 presses. Back
     * resets it so the next opening starts at the top.
     */
    private final void handleScrollKey(int key) {
        switch (key) {
        case -7: // 后退
            this.dialogOpen = false;
            this.scrollOffset = 0;
            break;
        case -1: // 上
        case 50:
            if (this.textHeight > 170) {
                this.scrollOffset -= 16;
                this.scrollOffset = (this.scrollOffset < 0 ? 0 : this.scrollOffset);
            }
            break;
        case -2: // 下
        case 56:
            if (this.textHeight > 170) {
                this.scrollOffset += 16;
                this.scrollOffset = ((this.scrollOffset >= this.textHeight - 32) ? (this.textHeight - 32) : this.scrollOffset);
            }
            break;
        }
    }

    /**
     * Only the overwrite prompt opened a sub-dialog flag; declining exit leaves the menu as it
     * was.
     */
    public final void onNo() {
        if(this.dialogBox.action == 21) {
            this.dialogOpen = false;
        }
    }

    /**
     * Builds the confirmation text for the link option and, for a desktop link, an image of its
     * name; it runs during load step 2.
     */
    private final void prepareLinkPrompt() {
        this.linkName = Game.linkName;
        this.isDesktopLink = Game.linkInfo.isDesktopLink();
        if (isDesktopLink) {
            this.frameCount++;
            this.linkName = Game.linkInfo.desktopLinkName();
            // String转byte
            char[] arrayChars = this.linkName.toCharArray();
            byte[] nameBytes = new byte[arrayChars.length];

            for (int i = 0; i < arrayChars.length; i++) {
                nameBytes[i] = (byte) arrayChars[i];
            }
            try {
                // byte[]转UTF-8数据
                this.linkName = new String(nameBytes, "UTF-8");
            } catch (Exception e) {
            }
        }

        // 拼接提示信息
        StringBuffer buffer = new StringBuffer();
        buffer.append("是否登录“");
        buffer.append(this.linkName);
        buffer.append("”？会自动打开网络链接，");
        buffer.append("是否确定？");
        this.dialogText = buffer.toString().toCharArray();

        // A name image is made only for a desktop link with a non-empty name other than one fixed
        // name; otherwise paint falls back to frame 6 of the option strip.
        if (isDesktopLink && linkName != null && !linkName.equals("QQ游戏中心") && !linkName.equals("")) {
            char[] cs;

            // Width gives each character its advance plus 2 pixels, matching the x step below;
            // height adds 4 for the outline.
            int width = BitmapFont.defaultFont.charsWidth(cs = linkName.toCharArray(), 0, cs.length) + (cs.length << 1);
            int height = BitmapFont.defaultFont.getHeight() + 4;
            int x = 0;
            // Each glyph is drawn in black at offsets (1,0), (0,1) and (1,1), then in white at
            // (0,0), giving a dark edge on its right and bottom.
            final int[] fx = new int[] { 1, 0, 1 };
            final int[] fy = new int[] { 0, 1, 1 };
            Image nameImage = Image.createImage(width, height);
            Graphics ig = nameImage.getGraphics();
            ig.setFont(BitmapFont.defaultFont);
            // The background is filled with 0x00FFFF so those pixels can be found and made
            // transparent below.
            ig.setColor(0xFFFF);
            ig.fillRect(0, 0, width, height);
            for (int i = 0; i < cs.length; i++) {

                // 绘制描边
                ig.setColor(0);
                for(int j = 0; j < fx.length; j++) {
                    ig.drawChar(cs[i], x + fx[j], 2 + fy[j], 0);
                }
                // 绘制中心
                ig.setColor(0xFFFFFF);
                ig.drawChar(cs[i], x, 2, 0);

                x += BitmapFont.defaultFont.charWidth(cs[i]) + 2;
            }
            int[] rgb = new int[width * height];
            nameImage.getRGB(rgb, 0, width, 0, 0, width, height);

            // 转换透明块
            for (int i = 0; i < rgb.length; i++) {
                // Only pixels exactly matching the fill colour, ignoring alpha, become fully
                // transparent; the image is then created with alpha processing on.
                if ((rgb[i] & 0xFFFFFF) == 0xFFFF) {
                    rgb[i] = 0;
                }
            }

            linkImage = Image.createRGBImage(rgb, width, height, true);

        }
    }

    /**
     * A desktop link is opened and the game keeps running; otherwise Game.linkUrl is opened and
     * the canvas loop stopped. A failed request is ignored, and since the stop follows the
     * request, the game then keeps running.
     */
    private final void openLink() {
        try {
            if (isDesktopLink) {
                String url = Game.linkInfo.desktopLink();
                Game.midlet.platformRequest(url);
            } else {
                Game.midlet.platformRequest(Game.linkUrl);
                // 退出
                Game.canvas.running = false;
            }
        } catch (Exception e) {

        }
    }
    // =============================================================================
    // Link
    private void loadLinkData() {
        // Reads the link resource: an unsigned byte count, then per link a 16-bit length, that
        // many bytes of image data, a UTF name and a UTF URL. After the links come a 16-bit value,
        // a byte count of named images, and per image a UTF key, a 16-bit length and its bytes.
        // Any exception, such as a truncated stream or bad image data, leaves hasLinks false.
        try {
            // 读取文件
            final byte[] buffer = Draw.readResource("/1.link");
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
            int count = dis.readByte() & 0xFF;
            // 加载图片
            this.linkIcons = new Image[count];
            this.linkNames = new String[count];
            this.linkUrls = new String[count];
            for (int i = 0; i < count; i++) {
                int len = dis.readShort() & 0xFFFF;

                byte[] data = new byte[len];
                dis.read(data);
                linkIcons[i] = Image.createImage(data, 0, data.length);
                linkNames[i] = dis.readUTF();
                linkUrls[i] = dis.readUTF();
                // In scene 2 each URL gets the application property "Term" appended.
                if(Game.currentScene == 2) linkUrls[i] = new StringBuffer(
                        ).append(linkUrls[i]).append(Game.midlet.getAppProperty("Term")).toString();
            }
            // With a zero count the arrays are empty and the page images are not read, so the link
            // page stays off.
            if (count <= 0) {
                hasLinks = false;
                return;
            }

            // 加载界面图片
            Hashtable table = new Hashtable();
            short len = dis.readShort();
            count = (dis.readByte() & 0xFF);

            // 读取
            for (int i = 0; i < count; i++) {
                String key = dis.readUTF();
                len = dis.readShort();

                // 加载
                byte[] imageData = new byte[len];
                dis.read(imageData);
                table.put(key, Image.createImage(imageData, 0, imageData.length));
            }

            // 退出、箭头、进度条、指示点
            exitIcon = (Image) table.get("0.png");
            navArrow = (Image) table.get("1.png");
            progressStrip = (Image) table.get("3.png");
            dotIndicator = (Image) table.get("2.png");
            
            hasLinks = true;
        } catch (Exception e) {
            // 加载故障
            hasLinks = false;
        }
    }

    /**
     * Select opens the current link's URL, ignoring failure. Left and right wrap around the list,
     * restart the progress bar so the new link gets its full time, and nudge the matching arrow
     * for one frame.
     */
    private void handleLinkKey(int key) {
        switch(key) {
        case -7: // 后退
            if(exitMode) {
                Game.canvas.running = false;
                return;
            }
            showingLinks = false;
            return;
        case -6: // 左
        case -5:
        case 53:
            try {
                Game.midlet.platformRequest(linkUrls[selectedIndex]);
            } catch(Exception e) {
            }
            break;
        case -3: // 左
        case 52:
            if(selectedIndex > 0) selectedIndex--;
            else selectedIndex = linkIcons.length - 1;
            
            this.progressPos = 0;
            this.linkLeftArrowShift = 2;
            break;
            
        case -4:
        case 54:
            if(selectedIndex < linkIcons.length - 1) selectedIndex++;
            else selectedIndex = 0;
            
            this.progressPos = 0;
            this.linkRightArrowShift = 2;
            break;
        }
    }
    /**
     * Touches become the key codes keyPressed and handleLinkKey already handle, in the same layer
     * order. On the menu the exit icon area means back, the 120-pixel panel from x=60 means
     * select, and the 40-pixel zones on each side step left or right.
     */
    public final void pointerPressed(int x, int y) {
        if(dialogBox.isOpen()) {
            this.dialogBox.handlePointer(x, y);
            return;
        }
        
        // 链接推荐页
        if (showingLinks) {
            // 选择指定的图标
            if(Game.inRect(x, y, 10, 214, navArrow.getWidth(), navArrow.getHeight())) handleLinkKey(-3);
            else if(Game.inRect(x, y, 230 - navArrow.getWidth(), 214, navArrow.getWidth(), navArrow.getHeight())) handleLinkKey(-4);
            else if(Game.inRect(x, y, 0, 300, 40, 20)) handleLinkKey(-6);
            else if(Game.inRect(x, y, 200, 300, 40, 20)) handleLinkKey(-7);
            return;
        }
        
        if (dialogOpen) {
            if(dialogBox.isOpen()) {
                this.dialogBox.handlePointer(x, y);
                return;
            }
            switch (this.menuState) {
                case 2:
                    this.handleButtonTap(x, y, true, true, 240);
                    return;
                case 3:
                    this.handleScrollTap(x, y);
                    return;
                case 4:
                    this.handleScrollTap(x, y);
                    return;
                case 6:
                    this.handleButtonTap(x, y, true, true, 240);
                    break;
            }
        } else {
            if (hasLinks && Game.inRect(x, y, 240 - exitIcon.getWidth(), 320 - exitIcon.getHeight(), exitIcon.getWidth(), exitIcon.getHeight())) {
                this.keyPressed(-7); // 退出
                return;
            }
            
            if(Game.inRect(x, y, 60, 264, 120, 56)) {
                this.keyPressed(-5);
            }
            else if(Game.inRect(x, y, 20, 264, 40, 56)) {
                this.keyPressed(-3);
            }
            else if(Game.inRect(x, y, 180, 264, 40, 56)) {
                this.keyPressed(-4);
            }
        }
    }

    /**
     * The buttons are tested first; otherwise, when the text is taller than 170 pixels, the 16x16
     * areas at y=65 and y=220 on the right act as up and down, routed by keyPressed to
     * handleScrollKey for states 3 and 4.
     */
    private final void handleScrollTap(int x, int y) {
        if(handleButtonTap(x, y, false, true, 240)) return;
        if (textHeight <= 170) return;
        if(Game.inRect(x, y, 220, 65, 16, 16)) {
            this.keyPressed(-1);
        }
        else if(Game.inRect(x, y, 220, 220, 16, 16)) {
            this.keyPressed(-2);
        }
    }
    
    /**
     * Hit areas are the button width plus 16 pixels, measured from each screen edge, and 50 pixels
     * tall from y=240, covering the buttons drawn by drawButtonRow. A hit is replayed as the
     * matching soft key and returns true.
     */
    private final boolean handleButtonTap(int x, int y, boolean left, boolean right, int totalWidth) {
        int hitWidth = this.buttonWidth + 16;
        if(left && Game.inRect(x, y, 0, 240, hitWidth, 50)) {
            this.keyPressed(-6); // 左
            return true;
        }
        if(Game.inRect(x, y, 240 - hitWidth, 240, hitWidth, 50)) {
            this.keyPressed(-7); // 返回
            return true;
        }
        return false;
    }
}
