/*
 * An immutable pair of pen coordinates; the service fills both from unsigned 16-bit fields, so
 * each lies in 0 to 65535.
 */
package com.dalrilor.bpen.model;

/**
 * One point that the pen wrote.
 */
public class PointData {
    private final int x;
    private final int y;

    public PointData(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
