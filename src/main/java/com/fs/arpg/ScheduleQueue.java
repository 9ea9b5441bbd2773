package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class ScheduleQueue {
    /**
     * Each node holds all sprites with one Y value, chained through nextInRow and ordered by X.
     */
    private SpriteNode head = null; // 按 Y 坐标升序排列的节点链表
    /**
     * A fixed pool of 200 nodes; an index of -1000 marks a free node.
     */
    private static SpriteNode[] nodePool = new SpriteNode[200];

    static {
        for (int i = 0; i < 200; i++) {
            nodePool[i] = new SpriteNode();
            nodePool[i].index = -1000;
        }
    }

    public static void resetPool() {
        for (int i = 0; i < 200; i++) {
            nodePool[i].index = -1000;
            nodePool[i].next = null;
            nodePool[i].sprite = null;
        }
    }

    /**
     * When every pool node is in use, a node outside the pool is made; freed, it is dropped.
     */
    private static SpriteNode allocNode() {
        for (int i = 0; i < 200; i++) {
            if (nodePool[i].index == -1000) {
                nodePool[i].index = 0;
                return nodePool[i];
            }
        }
        return new SpriteNode();
    }

    public final void clear() {
        head = null;
    }

    public final void draw(Graphics graphics, int xOffset1, int yOffset1) {
        SpriteNode LNode1 = head;
        while (LNode1 != null) {
            Sprite _sprite = LNode1.sprite;
            while (_sprite != null) {
                _sprite.paint(graphics, xOffset1, yOffset1);
                _sprite = _sprite.nextInRow;
            }
            LNode1 = LNode1.next;
        }
    }

    public final void updateAll() {
        SpriteNode node = head;
        while (node != null) {
            Sprite _sprite = node.sprite;
            while (_sprite != null) {
                _sprite.update();
                _sprite = _sprite.nextInRow;
            }
            node = node.next;
        }
    }

    /**
     * remove walks the Y-sorted list and stops early once it passes the sprite's Y, so posY must
     * still hold the value used at insert.
     */
    public final void remove(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (head == null) {
            return;
        }
        if (head.index > sprite.posY) {
            return;
        }
        SpriteNode node1 = head;
        SpriteNode node2 = head;
        Sprite chessman;
        while (node1 != null) {
            if (node1.index > sprite.posY) {
                return;
            } else if (node1.index < sprite.posY) {
                node2 = node1;
                node1 = node1.next;
            } else if (node1.index > sprite.posY) {
                return;
            } else {
                Sprite chessman2 = chessman = node1.sprite;
                if (chessman == sprite) {
                    node1.sprite = chessman.nextInRow;
                    if (node1.sprite == null) {
                        if (node1 == head) {
                            head = node1.next;
                        } else {
                            node2.next = node1.next;
                        }
                        // An emptied node goes back to the pool by marking its index free again.
                        node1.index = -1000;
                        node1.sprite = null;
                        node1.next = null;
                    }
                    sprite.nextInRow = null;
                    return;
                }
                while (chessman != null) {
                    if (chessman == sprite) {
                        chessman2.nextInRow = chessman.nextInRow;
                        sprite.nextInRow = null;
                        return;
                    }
                    chessman2 = chessman;
                    chessman = chessman.nextInRow;
                }
                break;
            }
        }
        return;
    }

    /**
     * Sprites with a smaller Y come first so they are drawn behind; at equal Y, sprites are
     * ordered by ascending X.
     */
    public final void insert(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (head == null) {
            head = allocNode();
            head.sprite = sprite;
            head.index = sprite.posY;
        } else if (head.index > sprite.posY) {
            SpriteNode node;
            (node = allocNode()).index = sprite.posY;
            node.sprite = sprite;
            node.next = head;
            head = node;
        } else {
            SpriteNode node3 = head;
            SpriteNode node2 = head;
            Sprite chessman;
            while (node3 != null) {
                if (node3.index > sprite.posY) {
                    SpriteNode node;
                    (node = allocNode()).index = sprite.posY;
                    node.sprite = sprite;
                    node.next = node3;
                    node2.next = node;
                    return;
                } else if (node3.index < sprite.posY) {
                    node2 = node3;
                    node3 = node3.next;
                } else {
                    chessman = node3.sprite;
                    if (chessman.posX > sprite.posX) {
                        node3.sprite = sprite;
                        sprite.nextInRow = chessman;
                        return;
                    }

                    Sprite chessman2 = chessman;

                    while (chessman != null) {
                        if (chessman.posX > sprite.posX) {
                            chessman2.nextInRow = sprite;
                            sprite.nextInRow = chessman;
                            return;
                        } else {
                            // Inserting a sprite that is already in this chain does nothing.
                            if (chessman == sprite) {
                                return;
                            }
                            chessman2 = chessman;
                            chessman = chessman.nextInRow;
                        }
                    }
                    if (chessman == null) {
                        chessman2.nextInRow = sprite;
                        return;
                    }
                }
            }
            SpriteNode node;
            (node = allocNode()).index = sprite.posY;
            node.sprite = sprite;
            node2.next = node;
        }
    }

    /**
     * The sprite is removed at its old position before it moves, because remove looks it up by the
     * current posY.
     */
    public final void reschedule(Sprite sprite, int x, int y) {
        remove(sprite);
        sprite.posX = x;
        sprite.posY = y;
        insert(sprite);
    }

    /**
     * Calls load on every queued sprite except the scene and the player party sprites.
     */
    public final void release() {
        SpriteNode node = head;
        ActorRegistry.clearAll();
        while (node != null) {
            Sprite spr = node.sprite;
            while (spr != null) {
                if (spr != Game.hero) {
                    boolean isPlayerSprite = false;
                    for (int k = 0; k < Game.hero.companions.length; k++) {
                        if (spr == Game.hero.companions[k]) {
                            isPlayerSprite = true;
                            break;
                        }
                    }

                    if (!isPlayerSprite) {
                        spr.unload();
                        spr = spr.nextInRow;
                    } else {
                        spr = spr.nextInRow;
                    }
                } else {
                    spr = spr.nextInRow;
                }
            }
            node = node.next;
        }
    }
}
