/*
 * An axis-aligned rectangle kept normalized so that left <= right and top <= bottom, with
 * Integer.MIN_VALUE in left marking it empty. Edges are inclusive in the intersection and
 * containment tests.
 */
package com.fs.arpg;

public final class Rect {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
        clear();
    }

    public Rect(int x1, int y1, int x2, int y2) {
        set(x1, y1, x2, y2);
    }

    /**
     * set(10, 5, 2, 8) gives left 2, right 10, top 5 and bottom 8.
     */
    public final void set(int x1, int y1, int x2, int y2) {
        if (x1 < x2) {
            left = x1;
            right = x2;
        } else {
            left = x2;
            right = x1;
        }

        if (y1 < y2) {
            top = y1;
            bottom = y2;
        } else {
            top = y2;
            bottom = y1;
        }
    }

    public final void clear() {
        left = Integer.MIN_VALUE;
        right = Integer.MIN_VALUE;
        top = Integer.MIN_VALUE;
        bottom = Integer.MIN_VALUE;
    }

    /**
     * Only left is checked, so every path that empties the rect must set left to the sentinel, as
     * clear does.
     */
    public final boolean isEmpty() {
        if (left == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * Empty rects are left alone so that the sentinel survives.
     */
    public final void translate(int dx, int dy) {
        if (left != Integer.MIN_VALUE) {
            left += dx;
            right += dx;
            top += dy;
            bottom += dy;
        }
    }

    /**
     * Edges that touch count as intersecting, and an empty rect intersects nothing.
     */
    public final boolean intersects(Rect other) {
        if (!isEmpty() && !other.isEmpty()) {
            if (left <= other.right && other.left <= right && top <= other.bottom && other.top <= bottom) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * For x spans 0..10 and 6..20 this gives 10 - 6 = 4; spans that only touch give 0.
     */
    public final int overlapWidth(Rect other) {
        if (!intersects(other)) {
            return 0;
        }

        if (left < other.left) {
            return right - other.left;
        }

        return other.right - left;
    }

    public final int overlapHeight(Rect other) {
        if (!intersects(other)) {
            return 0;
        }

        if (top < other.top) {
            return bottom - other.top;
        }

        return other.bottom - top;
    }

    public final boolean contains(int x, int y) {
        if (left <= x && x <= right && top <= y && y <= bottom) {
            return true;
        }
        return false;
    }

    public final int width() {
        return right - left;
    }

    public final int height() {
        return bottom - top;
    }
}
