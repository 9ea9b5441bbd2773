/*
 * Runs an outdoor side-scrolling brawl. Each paint call moves the player from a stored key,
 * scrolls three parallax layers, steps up to five enemies through a state machine, resolves hits
 * in both directions and then draws the frame. Enemy data lives in rows of the enemies table, and
 * enemySprites and hitTimers are parallel arrays on the same index, so all three must move
 * together when an enemy is removed. Key and pointer callbacks only set heldKey or start the
 * player's attack animation, and paint acts on them the next frame. The constructor loads images
 * and sprites, seeds the layer positions and calls loadLevel(0), which resets the enemy and effect
 * tables.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OutsideScene {
    /**
     * Read from Game.battle when the scene is built, so Game.battle must exist first; while this
     * dialog is open, paint runs no game logic and input goes to the dialog.
     */
    DialogBox messageBox = Game.battle.messageBox;
    Sprite player = new Sprite();
    Sprite shadow = new Sprite();
    Rect bodyBox = new Rect();
    Rect attackBox = new Rect();
    /**
     * Both start values are replaced by loadLevel(0) during construction, which puts the player at
     * (50, 161).
     */
    private int xPosition = 120;
    private int yPosition = 270;
    private int attackPower = 350;
    /**
     * startMaxHp and threshold are both read once from maxHp[0] at construction, so their
     * difference, the damage per enemy hit, is always 20 whatever maxHp later becomes.
     */
    private int startMaxHp = Game.hero.maxHp[0];
    /**
     * The code of the last released direction key or touched pad zone; 0 means no movement.
     */
    private int heldKey;
    /**
     * Set by a fire press that arrives mid-animation; drawPlayer reads it when the current
     * animation ends.
     */
    private boolean attackQueued;
    Image backgroundImage;
    Image obstacleImage;
    Image flyerImage;
    int[] yPositions;
    int[] xPositions;
    Sprite[] enemySprites = new Sprite[5];
    Sprite hitEffect = new Sprite();
    Sprite deathEffect = new Sprite();
    int[] hitTimers = new int[5];
    /**
     * Indexed by enemy state (0 ready, 1 attacking, 2 approaching, 3 retreating, 4 stagger, 5
     * dying, 6 spawning) to pick the sprite animation; the -1 for state 5 is never used because
     * setEnemyState returns before reading it.
     */
    final int[] stateAnims = {0, 6, 2, 2, 8, -1, 0};
    /**
     * Tick lengths per state; paint reads only the entries for attacking (6) and stagger (2),
     * while spawning and ready use the literals 12 and 8.
     */
    final int[] stateDurations = {4, 6, 4, 4, 2, -1, 4};
    private int tick = 0;
    private int threshold = Game.hero.maxHp[0] + 20;
    /**
     * Row layout: [0] hit points, [1] x, [2] y, [3] facing (0 when the enemy is at or right of the
     * player's x, 1 otherwise), [4] and [5] step per tick, [6] state, [7] ticks in the current
     * state; only the first enemyCount rows are live.
     */
    private int[][] enemies = new int[5][8];
    /**
     * Copied into each row on spawn, giving 1000 hit points and zeros before x, y and state are
     * set.
     */
    private int[] enemySeed = {1000, 0, 0, 0, 0, 0, 0, 0};
    private int enemyCount = 0;
    int killCount;
    private int killTarget = 15;
    int effectCount = 0;
    /**
     * Up to ten floating damage numbers, each [0] x, [1] base y, [2] value, [3] age; a hit that
     * finds all ten in use shows no number.
     */
    private int[][] effects = new int[10][4];
    /**
     * Rise above the base y for ages 0, 1 and 2; the length, 3, is also each number's lifetime in
     * frames.
     */
    final int[] effectYOffsets = {20, 40, 55};

    // ── paint — outdoor scrolling scene ──────────────────────────────────────
    public void paint(Graphics g) {
        // Raw device key codes
        switch (heldKey) {
            // Arrow codes -1..-4 and the keypad digits '2', '4', '6', '8' (50, 52, 54, 56) move 10
            // px per frame, and each bound is tested before the step. From x 50 the player
            // therefore stays within 10..230, and from y 161 within 91..311.
            case -4:
            case 54:
                if (xPosition < 230) xPosition += 10;
                break;
            case -3:
            case 52:
                if (xPosition > 10) xPosition -= 10;
                break;
            case -2:
            case 56:
                if (yPosition < 310) yPosition += 10;
                break;
            case -1:
            case 50:
                if (yPosition > 92) yPosition -= 10;
                break;
            default:
                break;
        }

        // Background layer — scrolls left 1px/frame, snaps back to 0 when off-screen
        xPositions[0] = xPositions[0] - 1;
        // Wrapping after exactly one image width keeps the tiled row seamless, because the tiles
        // repeat every width.
        if (xPositions[0] <= -backgroundImage.getWidth()) {
            xPositions[0] = 0;
        }

        // Obstacle layer — scrolls left 2px/frame, wraps to right when off-screen
        boolean resortObstacles = false;
        // Slots 1..5 hold obstacles; one whose right edge passes 0 respawns past the right edge at
        // x 240..360 with a new y in the obstacle band, and the group is re-sorted.
        for (int i = 1; i < 6; i++) {
            xPositions[i] = xPositions[i] - 2;
            if (xPositions[i] + obstacleImage.getWidth() <= 0) {
                xPositions[i] = Game.randomInt(240, 360);
                yPositions[i]  = Game.randomInt(65, 115);
                resortObstacles = true;
            }
        }
        if (resortObstacles) sortObstacles(1);

        // Flyer layer — scrolls left 4px/frame, wraps to right when off-screen
        boolean resortFlyers = false;
        // Slots 6..10 hold flyers, which move at twice the obstacle speed and respawn in a lower y
        // band.
        for (int i = 6; i < xPositions.length; i++) {
            xPositions[i] = xPositions[i] - 4;
            if (xPositions[i] + flyerImage.getWidth() <= 0) {
                xPositions[i] = Game.randomInt(240, 360);
                yPositions[i]  = Game.randomInt(110, 235);
                resortFlyers = true;
            }
        }
        if (resortFlyers) sortObstacles(6);

        // Game logic runs only while no dialog or menu is up and both battle flags are clear
        if (!(messageBox.isOpen())) {
            if (!(Game.menu.isBusy())) {
                if (!(Game.battle.menuScreen.isOpen())) {
                    if (!(Game.battle.inMenu)) {
                        // The end event fires once, only after the last enemy is cleared; nulling
                        // scriptOwner prevents a second trigger on later frames.
                        if (enemyCount == 0 && killCount >= killTarget) {
                            // Kill target reached — trigger end event
                            if (Game.battle.scriptOwner != null) {
                                Game.setStat("游戏结束", 1);
                                Game.battle.scriptOwner.onSignal(0, 0, null);
                                Game.battle.scriptOwner = null;
                            }
                        } else {
                            // Spawn wave of 3 or 4 enemies if queue empty
                            if (enemyCount == 0) {
                                // The low bit of the roll is 0 or 1, so a wave has 3 or 4 enemies
                                // and fits in the five rows.
                                int wave = (Game.randomInt(0, 1000) & 1) + 3;
                                enemyCount = wave;
                                for (int i = 0; i < wave; i++) {
                                    System.arraycopy(enemySeed, 0, enemies[i], 0, 8);
                                    // Spawn x lies beyond the right edge at 260..320; state 6
                                    // resets the tick counter and starts animation 0.
                                    enemies[i][1] = Game.randomInt(260, 320);
                                    enemies[i][2] = Game.randomInt(101, 300);
                                    setEnemyState(i, 6);
                                }
                            }

                            // AI loop
                            for (int i = 0; i < enemyCount; i++) {
                                // Only drawEnemy sets hit points to -1, at the end of the death
                                // animation; a kill leaves them at 0, so a dying enemy stays in
                                // the table until its animation finishes.
                                if (enemies[i][0] < 0) {
                                    // Dead — swap with last (its sprite and hit timer with it),
                                    // shrink, rescan same index
                                    System.arraycopy(enemies[enemyCount - 1], 0, enemies[i], 0, 8);
                                    Sprite moved = enemySprites[enemyCount - 1];
                                    enemySprites[enemyCount - 1] = enemySprites[i];
                                    enemySprites[i] = moved;
                                    hitTimers[i] = hitTimers[enemyCount - 1];
                                    enemyCount--;
                                    i--;
                                    killCount++;
                                } else {
                                    int[] e   = enemies[i];
                                    // ex, ey and facing are read before any branch writes e, so
                                    // every decision this tick uses the position and facing from
                                    // the start of the tick.
                                    int   state  = e[6];  // state
                                    int   ex  = e[1];
                                    int   ey  = e[2];
                                    int   facing  = e[3];  // facing

                                    // e[7] advances once per drawn frame in drawEnemy, so a
                                    // spawning enemy walks 8 px for 12 frames (96 px): from x 300
                                    // it turns ready at 204.
                                    if (state == 6) {  // Spawning
                                        if (e[7] < 12) {
                                            e[1] = ex - 8;  // walk in from right
                                        } else {
                                            setEnemyState(i, 0);  // ready
                                        }
                                    } else if (state == 0) {  // Ready
                                        // After 8 ticks of waiting, each frame rolls once. Above
                                        // 70 it only re-faces and restarts the wait; otherwise it
                                        // sets an 8 px step per axis toward the player, with 0 on
                                        // an axis that already matches.
                                        if (e[7] >= 8) {
                                            int r = Game.randomInt(0, 100);
                                            if (r > 70) {
                                                // Update facing and restart the idle timer
                                                e[3] = ex >= xPosition ? 0 : 1;
                                                e[7] = 0;
                                            } else {
                                                // Approach player
                                                e[4] = ex >= xPosition ? -8 : 8;
                                                e[5] = ey >= yPosition ? -8 : 8;
                                                if (ex == xPosition) e[4] = 0;
                                                if (ey == yPosition)  e[5] = 0;
                                                setEnemyState(i, 2);  // walking
                                            }
                                        }
                                    } else if (state == 2) {  // Approaching
                                        // The stored step is checked against the arena 20..220 by
                                        // 81..300 before moving. Within 30 px on both axes the
                                        // enemy attacks instead of stepping. Otherwise it takes
                                        // the old step and aims the next one. Example: enemy
                                        // (200,180), player (150,160): it moves to (192,172) with
                                        // the next step (-8,-8).
                                        int tx = ex + e[4];
                                        int ty = ey + e[5];
                                        if (tx >= 20 && tx <= 220 && ty >= 81 && ty <= 300) {
                                            if (Math.abs(ex - xPosition) <= 30 && Math.abs(ey - yPosition) <= 30) {
                                                if (ex != xPosition) {
                                                    // On an equal x the previous facing is kept.
                                                    e[3] = ex > xPosition ? 0 : 1;  // face player
                                                }
                                                setEnemyState(i, 1);  // attacking
                                            } else {
                                                e[4] = ex >= xPosition ? -8 : 8;
                                                e[5] = ey >= yPosition ? -8 : 8;
                                                if (ex == xPosition) e[4] = 0;
                                                if (ey == yPosition)  e[5] = 0;
                                                e[1] = tx;
                                                e[2] = ty;
                                            }
                                        } else {
                                            // Blocked — back to ready
                                            e[3] = ex >= xPosition ? 0 : 1;
                                            setEnemyState(i, 0);  // ready
                                        }
                                    } else if (state == 3) {  // Retreating
                                        int tx = ex + e[4];
                                        int ty = ey + e[5];
                                        if (tx >= 20 && tx <= 220 && ty >= 81 && ty <= 300) {
                                            // A retreat ends only once both axes are at least 80
                                            // px apart, or when the next step would leave the
                                            // arena.
                                            if (Math.abs(ex - xPosition) >= 80 && Math.abs(ey - yPosition) >= 80) {
                                                // Far enough — return to ready
                                                e[3] = ex >= xPosition ? 0 : 1;
                                                setEnemyState(i, 0);
                                            } else {
                                                e[1] = tx;
                                                e[2] = ty;
                                            }
                                        } else {
                                            e[3] = ex >= xPosition ? 0 : 1;
                                            setEnemyState(i, 0);
                                        }
                                    } else if (state == 1) {  // Attacking
                                        if (e[7] >= stateDurations[state]) {
                                            // After 6 ticks the x step follows facing (facing 0
                                            // gives -8, facing 1 gives +8), and the y step is the
                                            // roll from -1..1 shifted left by 3, a multiple of 8.
                                            e[4] = (facing == 0) ? -8 : 8;
                                            e[5] = Game.randomInt(-1, 1) << 3;
                                            setEnemyState(i, 3);  // retreating
                                        }
                                    } else if (state == 4) {  // Stagger
                                        // After 2 ticks of stagger, a roll above 70 steps against
                                        // the facing (facing 0 gives +8); otherwise the enemy
                                        // attacks again.
                                        if (e[7] >= stateDurations[state]) {
                                            int r = Game.randomInt(0, 100);
                                            if (r > 70) {
                                                e[4] = (facing == 0) ? 8 : -8;
                                                e[5] = Game.randomInt(-1, 1) << 3;
                                                setEnemyState(i, 3);  // retreat
                                            } else {
                                                setEnemyState(i, 1);  // counter-attack
                                            }
                                        }
                                    }
                                }
                            }

                            // Player hit boxes at the current position
                            player.getBodyBox(bodyBox);
                            bodyBox.translate(xPosition, yPosition);
                            player.getAttackBox(attackBox);
                            attackBox.translate(xPosition, yPosition);

                            // Runs after the AI moves, so collisions use this frame's positions.
                            updateEnemies();

                            // Sync player HP to status bar
                            Game.hero.hitPoints = Game.hero.hp[0];
                            Game.battle.refreshStatus();

                            // At zero HP the game pauses behind the dialog; action 109 selects
                            // what follows it.
                            if (Game.hero.hp[0] <= 0) {
                                messageBox.action = 109;
                                // The prompt text depends on SmsScreen.allStoryUnlocked: a
                                // built-in literal when it is false, text-table entry 132 when it
                                // is true.
                                if (!SmsScreen.allStoryUnlocked) {
                                    messageBox.showChoice("您还未开启关卡，是否免费原地复活？".toCharArray());
                                } else {
                                    messageBox.showChoice(TextTable.getInstance().getText((short) 132));
                                }
                            }
                        }
                    }
                }
            }
        }

        // ── Render: colour bands below the background ────────────────────────
        int sceneTop = backgroundImage.getHeight();
        g.setColor(0x65B6F0);
        g.fillRect(0, sceneTop, 240, 24);
        sceneTop += 24;
        g.setColor(0x70C9F0);
        g.fillRect(0, sceneTop, 240, 22);
        sceneTop += 22;
        g.setColor(0x77D7F0);
        g.fillRect(0, sceneTop, 240, 320 - sceneTop);

        // ── Render: background tile row (tiled to cover 240px) ───────────────
        int tileW = 240 / backgroundImage.getWidth();
        if (tileW * backgroundImage.getWidth() < 240) {
            tileW++;
        }
        tileW++;
        for (int i = 0; i < tileW; i++) {
            g.drawImage(backgroundImage,
                        xPositions[0] + i * backgroundImage.getWidth(),
                        yPositions[0], 0);
        }

        // ── Render: obstacle tiles ────────────────────────────────────────────
        for (int i = 0; i < 5; i++) {
            // Only tiles fully off the left edge are skipped; tiles waiting beyond the right edge
            // are still drawn.
            if (xPositions[i + 1] + obstacleImage.getWidth() >= 0) {
                g.drawImage(obstacleImage, xPositions[i + 1], yPositions[i + 1], 0);
            }
        }

        // ── Render: flyer tiles ───────────────────────────────────────────────
        for (int i = 0; i < 5; i++) {
            // ri + 1 maps i 0..4 onto the flyer slots 6..10.
            int ri = i + 5;
            if (xPositions[ri + 1] + flyerImage.getWidth() >= 0) {
                g.drawImage(flyerImage, xPositions[ri + 1], yPositions[ri + 1], 0);
            }
        }

        // ── Render: actors (painter's algorithm, sorted by Y) ─────────────────
        if (enemyCount != 0) {
            // Rebuilt every frame; sortedIdx lists enemy indices by ascending y.
            int[] sortedIdx = new int[enemyCount];
            sortedIdx[0] = 0;
            int drawCount = 1;

            // Insertion-sort enemies into sortedIdx by ascending Y
            for (int i = 1; i < enemyCount; i++) {
                boolean placed = false;
                int enemyY = enemies[i][2];
                for (int pos = 0; pos < drawCount; pos++) {
                    // The strict comparison keeps enemies with equal y in index order; the tail is
                    // copied out and back one place later to open the slot.
                    if (enemyY < enemies[sortedIdx[pos]][2]) {
                        int[] tail = new int[drawCount - pos];
                        System.arraycopy(sortedIdx, pos, tail, 0, drawCount - pos);
                        sortedIdx[pos] = i;
                        System.arraycopy(tail, 0, sortedIdx, pos + 1, tail.length);
                        placed = true;
                        break;
                    }
                }
                if (!placed) sortedIdx[drawCount] = i;
                drawCount++;
            }

            // Draw enemies above the player's Y (behind player)
            int drawn = 0;
            // Only enemies with y strictly below the player's are drawn first, so an enemy on the
            // same row is drawn over the player.
            for (drawn = 0; drawn < enemyCount && enemies[sortedIdx[drawn]][2] < yPosition; drawn++) {
                drawEnemy(g, enemies[sortedIdx[drawn]], sortedIdx[drawn]);
            }

            // Draw player between groups
            drawPlayer(g);

            // Draw remaining enemies (in front of player)
            while (drawn < enemyCount) {
                drawEnemy(g, enemies[sortedIdx[drawn]], sortedIdx[drawn]);
                drawn++;
            }
        } else {
            drawPlayer(g);
        }

        // ── Render: HUD overlay ──────────────────────────────────────────────
        Game.battle.menuScreen.paint(g, 0, 0);

        // ── Render: floating damage numbers ──────────────────────────────────
        if (effectCount != 0) {
            for (int k = 0; k < effectCount; k++) {
                int age = effects[k][3];
                Image font;
                // The last age, 2, uses the big font.
                if (age != effectYOffsets.length - 1) {
                    font = Game.battle.damageFont;
                } else {
                    font = Game.battle.bigDamageFont;
                }
                // The glyph width is a tenth of the font image width. Example: an 80 px wide font
                // and damage 350 give 8 px glyphs, 3 digits and a half width of 12, so the number
                // starts at x - 12 and, at age 0, 20 px above the base.
                int glyphWidth = font.getWidth() / 10;
                int digits = Draw.digitCount(effects[k][2]);
                int halfWidth = (glyphWidth * digits) >> 1;
                int baseX = effects[k][0] - halfWidth;
                int baseY = effects[k][1] - effectYOffsets[age];
                Draw.drawNumber(g, effects[k][2], font, glyphWidth, 0, baseX, baseY);
            }
        }

        // ── Tick effect animation (advance frame, drop finished ones) ────────
        if (effectCount != 0) {
            for (int i = 0; i < effectCount; i++) {
                // Age advances after drawing. At age 3 the entry is removed by shifting later
                // entries down, and i is stepped back to revisit the slot, so each number shows
                // for three frames at 20, 40 and 55 px.
                effects[i][3]++;
                if (effects[i][3] >= effectYOffsets.length) {
                    if (effectCount == i + 1) {
                        effectCount--;
                    } else {
                        effectCount--;
                        for (int j = i; j < effectCount; j++) {
                            System.arraycopy(effects[j + 1], 0, effects[j], 0, effects[j].length);
                        }
                    }
                    i--;
                }
            }
        }

        // ── Render: dialog overlay ───────────────────────────────────────────
        if (Game.menu.isBusy()) {
            // Menu and dialog draw last, on top; messageBox.update runs only here, so the dialog
            // advances only while the scene paints.
            Game.menu.paint(g);
        }
        if (messageBox.isOpen()) {
            messageBox.update();
            messageBox.paint(g);
        }
    }

    // ── keyPressed — fire key handling; clears pending movement ─────────────
    public void keyPressed(int key) {
        // heldKey is cleared on every path, so pressing any key stops walking.
        if (messageBox.isOpen()) {
            messageBox.handleKey(key);
            heldKey = 0;
            return;
        }
        // -5 and the keypad '5' (53) are fire.
        if (key == -5 || key == 53) {
            attackQueued = true;
            // The attack starts only from the idle animation (frame 1); a press during an attack
            // sets attackQueued, which chains a follow-up at its end.
            if (player.frameIndex == 1) {
                attackQueued = false;
                player.frameIndex = 5;
                player.restart();
            }
        }
        heldKey = 0;
    }

    // ── keyReleased — delegates to menu or stores key for movement dispatch ──
    public void keyReleased(int key) {
        if (messageBox.isOpen()) return;
        // While the menu is busy, released keys go to its onKeyPressed. Otherwise the code is
        // stored, and paint moves by it every frame until keyPressed or pointerReleased clears it.
        if ((Game.menu != null) && (Game.menu.isBusy())) {
            Game.menu.onKeyPressed(key);
            return;
        }
        heldKey = key;
    }

    // ── loadLevel — initialise world state and sprites ───────────────────────
    public void loadLevel(int id) {
        // Only level 0 exists; any other id leaves all state untouched.
        if (id != 0) return;
        MusicPlayer.getInstance().play("outside.mid");
        xPosition = 50;
        yPosition = 161;
        // Fresh tables drop any enemies and damage numbers still in play.
        enemies = new int[5][8];
        enemyCount = 0;
        hitTimers = new int[5];
        effects = new int[10][4];
        effectCount = 0;
        try {
            // Each enemy row gets its own sprite from resource 152, so animation frames are kept
            // per enemy; an exception stops the loading and is ignored.
            for (int i = 0; i < 5; i++) {
                enemySprites[i] = new Sprite();
                ActorRegistry.getInstance().loadSprite((short) 152, enemySprites[i]);
                enemySprites[i].frameIndex = 0;
                enemySprites[i].restart();
            }
            ActorRegistry.getInstance().loadSprite((short) 122, hitEffect);
            hitEffect.frameIndex = 0;
            hitEffect.restart();
            ActorRegistry.getInstance().loadSprite((short) 82, deathEffect);
            deathEffect.frameIndex = 0;
            deathEffect.restart();
        } catch (Exception e) {
        }
    }

    // ── pointerPressed — direction pad geometry to set heldKey ───────────
    public void pointerPressed(int x, int y) {
        if ((Game.menu != null) && (Game.menu.isBusy())) {
            Game.menu.onPointerPressed(x, y);
            return;
        }
        if (messageBox.isOpen()) {
            messageBox.handlePointer(x, y);
            return;
        }
        if (!Game.inRect(x, y, 0, 0, 240, 320)) return;
        if (!Game.inRect(x, y, 0, 41, 240, 279)) return;
        // Two diagonals split the pad: x = (y-41)*240/279 runs from (0,41) to (240,320), and y =
        // 279*(240-x)/240+41 from (240,41) to (0,320). Example: a tap at (120,60) gives 120 ≥ 16
        // and 60 ≤ 180, so up (-1); a tap at (200,200) gives 200 ≥ 136 but 200 > 87, so right
        // (-4).
        if (x >= (y - 41) * 240 / 279 && y <= 279 * (240 - x) / 240 + 41) {
            heldKey = -1;
        } else if (x >= (y - 41) * 240 / 279) {
            heldKey = -4;
        } else if (x < (y - 41) * 240 / 279 && y <= 279 * (240 - x) / 240 + 41) {
            heldKey = -3;
        } else {
            heldKey = -2;
        }
    }

    // ── pointerReleased — clears heldKey; fire on player touch ───────────
    public void pointerReleased(int x, int y) {
        heldKey = 0;
        // A release inside the 50 by 90 box centred on the player (x±25, y±45) fires through
        // keyPressed(-5); a release anywhere else only stops movement.
        if (!Game.inRect(x, y, xPosition - 25, yPosition - 45, 50, 90)) return;
        keyPressed(-5);
    }

    // ── releaseResources — evict cached images, then shadow and enemy sprites ───
    public void releaseResources() {
        ImageCache cache = ImageCache.getInstance();
        // Only the three layer images, the shadow and the five enemy sprites are released here.
        cache.evictImage(backgroundImage);
        cache.evictImage(obstacleImage);
        cache.evictImage(flyerImage);
        shadow.unload();
        for (int i = 0; i < 5; i++) {
            enemySprites[i].unload();
        }
    }

    // ── Constructor ──────────────────────────────────────────────────────────
    public OutsideScene() {
        // Load player sprite, shadow, and background images
        ImageCache cache = ImageCache.getInstance();
        try {
            // The player starts in idle frame 1, which keyPressed requires before an attack can
            // start; the shadow uses frame 3 for its own animation.
            ActorRegistry.getInstance().loadSprite((short) 3, player);  // player sprite
            player.frameIndex = 1;
            player.restart();
            ActorRegistry.getInstance().loadSprite((short) 100, shadow); // shadow sprite
            shadow.frameIndex = 3;
            shadow.restart();
            flyerImage    = cache.getImage((short) 240);
            obstacleImage = cache.getImage((short) 241);
            backgroundImage = cache.getImage((short) 242);
        } catch (Exception e) {
        }
        initScrolling();
        loadLevel(0);
    }

    private void initScrolling() {
        yPositions = new int[11];
        xPositions = new int[11];
        // Slot 0 is the background, 1..5 obstacles and 6..10 flyers; tiles that start off screen
        // wrap once their right edge passes 0.
        int[] defaultX = new int[]{0, 480, 350, 230, 72, -50, 215, -50, 134, 370, 480};
        int[] defaultY = new int[]{0, 90, 100, 70, 75, 105, 218, 150, 223, 180, 250};
        for (int i = 0; i < xPositions.length; i++) {
            xPositions[i] = defaultX[i];
            yPositions[i] = defaultY[i];
        }
    }

    /**
     * Partial ordering only: the group's smallest y moves to the first slot, then the next two
     * slots are put in order. Example: y 100,70,90,80,110 becomes 70,100,90,80,110 and then
     * 70,90,100,80,110. Slots draw in index order, so shallower tiles tend to go first.
     */
    private void sortObstacles(int startIndex) {
        int index = 0;
        // 320 is above every y the layers use (at most 250 in the defaults and 235 on respawn), so
        // a slot of the group is always picked.
        int value = 320;
        for (int i = startIndex; i < startIndex + 5; i++) {
            if (value > yPositions[i]) {
                index = i;
                value = yPositions[i];
            }
        }
        if (index != startIndex) {
            int tempX = xPositions[index];
            int tempY = yPositions[index];
            xPositions[index] = xPositions[startIndex];
            yPositions[index] = yPositions[startIndex];
            xPositions[startIndex] = tempX;
            yPositions[startIndex] = tempY;
        }
        if (yPositions[startIndex + 1] > yPositions[startIndex + 2]) {
            int tempX = xPositions[startIndex + 2];
            int tempY = yPositions[startIndex + 2];
            xPositions[startIndex + 2] = xPositions[startIndex + 1];
            yPositions[startIndex + 2] = yPositions[startIndex + 1];
            xPositions[startIndex + 1] = tempX;
            yPositions[startIndex + 1] = tempY;
        }
    }

    public void updateEnemies() {
        // Player hits land only while the attack box is non-empty, and every frame of overlap
        // deals fresh damage; dying enemies (state 5) are skipped.
        if (!attackBox.isEmpty())
        {
            for (int i = 0; i < enemyCount; i++) {
                int ex = enemies[i][1];
                int ey = enemies[i][2];
                Rect box = new Rect();
                enemySprites[i].getBodyBox(box);
                box.translate(ex, ey);
                if (enemies[i][6] != 5 && attackBox.intersects(box))
                {
                    // Damage is 350 × (90 + randomInt(1,20)) / 100, at least 1. A roll of 10 gives
                    // 350, so a 1000 hit-point enemy needs three such hits.
                    int rnd = Game.randomInt(1, 20) + 90;
                    int dmg = attackPower * rnd / 100;
                    int damage = dmg <= 0 ? 1 : dmg;
                    enemies[i][0] -= damage;
                    // The number starts at the enemy's x, one body-box height above its y.
                    int effectY = ey - box.height();
                    if (effectCount < 10) {
                        effects[effectCount][0] = ex;
                        effects[effectCount][1] = effectY;
                        effects[effectCount][2] = damage;
                        effects[effectCount][3] = 0;
                        effectCount++;
                    }
                    // A kill clamps hit points to 0 and starts the death state; a survivor
                    // staggers, shows the 3-frame hit effect and turns to face the player.
                    if (enemies[i][0] <= 0)
                    {
                        enemies[i][0] = 0;
                        setEnemyState(i, 5);
                    }
                    else
                    {
                        setEnemyState(i, 4);
                        hitTimers[i] = 3;
                        if (ex != xPosition) {
                            enemies[i][3] = (ex > xPosition ? 0 : 1);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            // Only attacking enemies hurt the player, once per overlapping frame; the hurt
            // animation 21 restarts only if it is not already playing.
            if (enemies[i][6] == 1) {
                int ex = enemies[i][1];
                int ey = enemies[i][2];
                Rect atkBox = new Rect();
                enemySprites[i].getAttackBox(atkBox);
                atkBox.translate(ex, ey);
                if (atkBox.intersects(bodyBox)) {
                    int dmgToDeal = threshold - startMaxHp;
                    if (dmgToDeal > 0) {
                        Game.hero.hp[0] -= dmgToDeal;
                        if (player.frameIndex != 21) {
                            player.frameIndex = 21;
                            player.restart();
                        }
                    }
                }
            }
        }
    }

    private void drawPlayer(Graphics g) {
        // Positions are passed negated, as for enemies; the shadow's frame 9 is drawn 2 px below
        // the player's feet.
        shadow.paint(g, -xPosition, -yPosition - 2);
        player.paint(g, -xPosition, -yPosition);
        shadow.frames.drawFrame(g, 9, shadow.subFrame, xPosition, yPosition + 2, shadow);
        shadow.update();
        if (!player.isLastFrame()) {
            player.nextTick();
        } else {
            // Frame 5 ending with attackQueued set chains into frame 7; otherwise the player
            // returns to idle.
            if (player.frameIndex == 5 && attackQueued) {
                player.frameIndex = 7;
            } else {
                player.frameIndex = 1;
            }
            player.restart();
            // Cleared after every animation end, so a press made during the hurt animation or a
            // chained attack does not carry over.
            attackQueued = false;
        }
        // A timed effect counts one Clock tick per drawn frame while no menu or dialog is up; a
        // start of 100 and a duration of 50 end it when ticks reach 150.
        if (Game.hero.effectActive) {
            if (!(Game.menu.isBusy()) && !(messageBox.isOpen())) {
                Clock.ticks = Clock.ticks + 1;
                if (Clock.ticks - Game.hero.effectStart >= Game.hero.effectDuration) {
                    Game.hero.effectActive = false;
                    Game.hero.effectStart = 0;
                    Game.hero.effectDuration = 0;
                }
            }
        }
    }

    private void drawEnemy(Graphics g, int[] enemyData, int i) {
        int enemyState = enemyData[6];
        int x = enemyData[1];
        int y = enemyData[2];
        if (enemyState == 5) {
            // Death animation
            deathEffect.frames.drawFrame(g, 0, enemyData[7], x, y, deathEffect);
            enemyData[7] = enemyData[7] + 1;
            if (enemyData[7] >= deathEffect.lastFrame) {
                enemyData[0] = -1;
            }
        } else {
            // Normal enemy behavior
            enemySprites[i].paint(g, -x, -y);
            drawHealthBar(g, i, x, y, enemyData[0]); // Draw HP bar
            if (hitTimers[i] > 0) {
                // Timer values 3, 2, 1 show effect frames 0, 1, 2, drawn 30 px above the enemy.
                hitEffect.frames.drawFrame(g, 0, 3 - hitTimers[i], x, y - 30, hitEffect);
                hitTimers[i]--;
            }
            // This increment is the tick counter the AI reads; the sprite loops by resetting at
            // its last frame.
            enemyData[7] = enemyData[7] + 1;
            if (enemySprites[i].isLastFrame()) {
                enemySprites[i].reset();
            } else {
                enemySprites[i].nextTick();
            }
        }
    }

    public void drawHealthBar(Graphics g, int i, int ex, int ey, int enemyHpValue) {
        // The bar frame from image 282 is 34 px wide, centred by x - 17, and sits 6 px above the
        // height of the sprite's first frame.
        Image hpBar = ImageCache.getInstance().getImage((short) 282);
        Rect enemyBox = new Rect();
        enemySprites[i].frames.getBounds(0, 0, enemyBox);
        int boxX = ex - 17;
        int boxY = ey - 6 - enemyBox.height();
        Draw.drawRegion(g, hpBar, boxX, boxY, 8, 2, 34, 6);
        // 1000 hit points give 30 px and 500 give 15; below 34 the width rounds down to 0 and no
        // fill is drawn.
        int hpWidth = enemyHpValue * 30 / 1000;  // enemy HP scaled to a 30px bar
        if (hpWidth > 0) {  // Avoid drawing zero-width bar
            g.setColor(0xFF4526);
            g.fillRect(boxX + 2, boxY + 2, hpWidth, 2);
        }
    }

    private void setEnemyState(int i, int newState)
    {
        // Every state change restarts the tick counter; state 5 keeps the current sprite frame,
        // because dying enemies are drawn with deathEffect instead.
        enemies[i][6] = newState;
        enemies[i][7] = 0;
        if (newState == 5)
        {
            return;
        }
        enemySprites[i].frameIndex = (short) stateAnims[newState];
        enemySprites[i].restart();
    }
}
