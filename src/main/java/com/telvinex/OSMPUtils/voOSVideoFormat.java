package com.telvinex.OSMPUtils;

/**
 * The size and type of the video as the view shows it.
 */
public interface voOSVideoFormat {
    int getWidth();

    int getHeight();

    int getType();
}
