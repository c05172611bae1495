/*
 * Immutable voOSVideoFormat: width, height and type are fixed in the constructor and returned
 * unchanged by the getters, with no range checks.
 */
package com.telvinex.OSMPUtils;

public class voOSVideoFormatImpl implements voOSVideoFormat {
    private final int mWidth;
    private final int mHeight;
    private final int mType;

    public voOSVideoFormatImpl(int width, int height, int type) {
        mWidth = width;
        mHeight = height;
        mType = type;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getType() {
        return mType;
    }
}
