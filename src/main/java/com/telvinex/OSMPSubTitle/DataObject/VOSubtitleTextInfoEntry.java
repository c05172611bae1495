package com.telvinex.OSMPSubTitle.DataObject;

/**
 * One segment: its text and style.
 */
public class VOSubtitleTextInfoEntry {
    public String text;
    public VOSubtitleStringInfo stringInfo = new VOSubtitleStringInfo();
}
