/*
 * Immutable pixel rectangle read through Left, Top, Right and Bottom; the constructor does not
 * check the order of the edges, so a right edge left of the left edge is kept as given.
 */
package com.telvinex.OSMPUtils;

/**
 * A rectangle in pixels, such as the video's destination box.
 */
public class voOSRect {
    private final int mLeft;
    private final int mTop;
    private final int mRight;
    private final int mBottom;

    public voOSRect(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public int Left() {
        return mLeft;
    }

    public int Top() {
        return mTop;
    }

    public int Right() {
        return mRight;
    }

    public int Bottom() {
        return mBottom;
    }
}
