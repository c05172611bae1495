package com.telvinex.OSMPSubTitle.DataObject;

import java.util.ArrayList;

/**
 * The lines and pictures of one block.
 */
public class VOSubtitleDisplayInfo {
    public ArrayList<VOSubtitleTextRowInfo> lineTextRowInfoList = new ArrayList<VOSubtitleTextRowInfo>();
    public ArrayList<VOSubtitleImageInfo> imageInfo = new ArrayList<VOSubtitleImageInfo>();
}
