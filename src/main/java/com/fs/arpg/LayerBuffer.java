/*
 * Holds three int rows that start unset; clear sets each back to null, and the constructor ignores
 * n.
 */
package com.fs.arpg;

public final class LayerBuffer {
    private int[][] cells;
    private int layerCount;

    public LayerBuffer(int n) {
        this.cells = new int[3][];
        this.layerCount = 3;
    }

    public final void clear() {
        for (int i = 0; i < this.layerCount; i++) {
            this.cells[i] = null;
        }
    }
}
