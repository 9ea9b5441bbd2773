package com.fs.arpg;

/**
 * Singly linked list node pairing a sprite with an index.
 */
public final class SpriteNode {
    Sprite sprite;
    SpriteNode next;
    int index;
}
