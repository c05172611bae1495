package com.telvinex.OSMPSubTitle.DataObject;

/**
 * A line's window, alignment and print direction (0 left to right, 1 right to left, 2 and 3
 * top to bottom).
 */
public class VOSubtitleTextRowDescriptor {
    public VOSubtitleRectInfo dataBox = new VOSubtitleRectInfo();
    public int horizontalAlignment;
    public int verticalAlignment;
    public int printDirection;
}
