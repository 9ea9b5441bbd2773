/*
 * Keeps sprites in draw order: a list of row nodes sorted by ascending Y, each holding a chain of
 * sprites sorted by ascending X. draw and updateAll therefore visit sprites top to bottom and left
 * to right, so later rows paint over earlier ones. Row nodes come from one static pool shared by
 * every queue; allocNode takes them, and they are given back when remove empties a row or when
 * resetPool frees all of them. A sprite's position must not change while it is queued, so
 * reschedule removes it under its old Y and inserts it under the new one.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class ScheduleQueue {
    /**
     * Each node holds all sprites with one Y value, chained through nextInRow and ordered by X.
     */
    private SpriteNode head = null; // 按 Y 坐标升序排列的节点链表
    /**
     * A fixed pool of 200 nodes; a rowY of -1000 marks a free node.
     */
    private static SpriteNode[] nodePool = new SpriteNode[200];

    static {
        for (int i = 0; i < 200; i++) {
            nodePool[i] = new SpriteNode();
            nodePool[i].rowY = -1000;
        }
    }

    /**
     * Frees every pool node at once, including ones still linked from any queue; a queue still
     * pointing at them would then share them with later allocations.
     */
    public static void resetPool() {
        for (int i = 0; i < 200; i++) {
            nodePool[i].rowY = -1000;
            nodePool[i].next = null;
            nodePool[i].sprite = null;
        }
    }

    /**
     * When every pool node is in use, a node outside the pool is made; freed, it is dropped.
     */
    private static SpriteNode allocNode() {
        for (int i = 0; i < 200; i++) {
            if (nodePool[i].rowY == -1000) {
                // 0 is only a placeholder that marks the node as taken; each caller sets rowY to
                // the sprite's Y right after.
                nodePool[i].rowY = 0;
                return nodePool[i];
            }
        }
        return new SpriteNode();
    }

    public final void clear() {
        // Drops the rows without marking their nodes free, so pool nodes stay taken until
        // resetPool runs, and the sprites keep their nextInRow links.
        head = null;
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        SpriteNode row = head;
        while (row != null) {
            Sprite sprite = row.sprite;
            while (sprite != null) {
                sprite.paint(graphics, cameraX, cameraY);
                sprite = sprite.nextInRow;
            }
            row = row.next;
        }
    }

    public final void updateAll() {
        SpriteNode row = head;
        while (row != null) {
            Sprite sprite = row.sprite;
            while (sprite != null) {
                sprite.update();
                sprite = sprite.nextInRow;
            }
            row = row.next;
        }
    }

    /**
     * Finds the row by the sprite's current posY, so a sprite whose posY changed since insert is
     * not found and stays linked. Because the rows are sorted, the search stops at the first
     * larger row.
     */
    public final void remove(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (head == null) {
            return;
        }
        if (head.rowY > sprite.posY) {
            return;
        }
        SpriteNode row = head;
        SpriteNode previousRow = head;
        Sprite current;
        while (row != null) {
            if (row.rowY > sprite.posY) {
                return;
            } else if (row.rowY < sprite.posY) {
                previousRow = row;
                row = row.next;
            } else if (row.rowY > sprite.posY) {
                return;
            } else {
                // The sprite is the row's first entry: the row now starts at its successor, and a
                // row left empty is unlinked from the list.
                Sprite previous = current = row.sprite;
                if (current == sprite) {
                    row.sprite = current.nextInRow;
                    if (row.sprite == null) {
                        if (row == head) {
                            head = row.next;
                        } else {
                            previousRow.next = row.next;
                        }
                        // An emptied node goes back to the pool by marking its rowY free again.
                        row.rowY = -1000;
                        row.sprite = null;
                        row.next = null;
                    }
                    sprite.nextInRow = null;
                    return;
                }
                // Otherwise the sprite is unlinked from the middle of the chain; if the row does
                // not contain it, the search ends with nothing changed.
                while (current != null) {
                    if (current == sprite) {
                        previous.nextInRow = current.nextInRow;
                        sprite.nextInRow = null;
                        return;
                    }
                    previous = current;
                    current = current.nextInRow;
                }
                break;
            }
        }
        return;
    }

    /**
     * Example: with rows at Y 10 and 30, a sprite at Y 20 gets a new row between them, while one
     * at Y 30 and X 5 in a row with X 3 and 8 goes between those two. A sprite with the same X as
     * others goes after them, and one already met in its row before a larger X is not added twice.
     */
    public final void insert(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (head == null) {
            head = allocNode();
            head.sprite = sprite;
            head.rowY = sprite.posY;
        } else if (head.rowY > sprite.posY) {
            SpriteNode node;
            (node = allocNode()).rowY = sprite.posY;
            node.sprite = sprite;
            node.next = head;
            head = node;
        } else {
            SpriteNode row = head;
            SpriteNode previousRow = head;
            Sprite current;
            while (row != null) {
                if (row.rowY > sprite.posY) {
                    SpriteNode node;
                    (node = allocNode()).rowY = sprite.posY;
                    node.sprite = sprite;
                    node.next = row;
                    previousRow.next = node;
                    return;
                } else if (row.rowY < sprite.posY) {
                    previousRow = row;
                    row = row.next;
                } else {
                    current = row.sprite;
                    if (current.posX > sprite.posX) {
                        row.sprite = sprite;
                        sprite.nextInRow = current;
                        return;
                    }

                    Sprite previous = current;

                    while (current != null) {
                        if (current.posX > sprite.posX) {
                            previous.nextInRow = sprite;
                            sprite.nextInRow = current;
                            return;
                        } else {
                            if (current == sprite) {
                                return;
                            }
                            previous = current;
                            current = current.nextInRow;
                        }
                    }
                    // No sprite in the row has a larger X, so the sprite is appended at its end.
                    if (current == null) {
                        previous.nextInRow = sprite;
                        return;
                    }
                }
            }
            // The sprite lies below every row; previousRow is now the last row, so a new tail row
            // is added after it.
            SpriteNode node;
            (node = allocNode()).rowY = sprite.posY;
            node.sprite = sprite;
            previousRow.next = node;
        }
    }

    public final void reschedule(Sprite sprite, int x, int y) {
        remove(sprite);
        sprite.posX = x;
        sprite.posY = y;
        insert(sprite);
    }

    /**
     * Clears the actor registry, then unloads each queued sprite other than the hero and its
     * companions; the rows themselves are left linked in place.
     */
    public final void release() {
        SpriteNode row = head;
        ActorRegistry.clearAll();
        while (row != null) {
            Sprite sprite = row.sprite;
            while (sprite != null) {
                if (sprite != Game.hero) {
                    boolean isPlayerSprite = false;
                    for (int k = 0; k < Game.hero.companions.length; k++) {
                        if (sprite == Game.hero.companions[k]) {
                            isPlayerSprite = true;
                            break;
                        }
                    }

                    if (!isPlayerSprite) {
                        sprite.unload();
                        sprite = sprite.nextInRow;
                    } else {
                        sprite = sprite.nextInRow;
                    }
                } else {
                    sprite = sprite.nextInRow;
                }
            }
            row = row.next;
        }
    }
}
