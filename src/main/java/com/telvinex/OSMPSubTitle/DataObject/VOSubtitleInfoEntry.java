package com.telvinex.OSMPSubTitle.DataObject;

/**
 * One block of a subtitle: its window and what it shows.
 */
public class VOSubtitleInfoEntry {
    public VOSubtitleRectInfo subtitleRectInfo = new VOSubtitleRectInfo();
    public VOSubtitleDisplayInfo subtitleDispInfo = new VOSubtitleDisplayInfo();
    public int horizontalAlignment;
    public int verticalAlignment;
}
