package com.telvinex.OSMPSubTitle.DataObject;

import java.util.ArrayList;

/**
 * One line: its window and its segments.
 */
public class VOSubtitleTextRowInfo {
    public VOSubtitleTextRowDescriptor textRowDes = new VOSubtitleTextRowDescriptor();
    public ArrayList<VOSubtitleTextInfoEntry> segmentTextInfoList = new ArrayList<VOSubtitleTextInfoEntry>();
}
