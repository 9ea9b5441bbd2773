package com.fs.arpg;

/**
 * Singly linked list node pairing a sprite with the y of its row.
 */
public final class SpriteNode {
    Sprite sprite;
    SpriteNode next;
    int rowY;
}
