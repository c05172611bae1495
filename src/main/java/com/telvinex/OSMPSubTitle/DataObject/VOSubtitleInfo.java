/*
 * Holds a subtitle's pixel rectangle both as ints and as strings, its entries, a jsonString and an
 * isForID3 flag.
 */
package com.telvinex.OSMPSubTitle.DataObject;

import java.util.ArrayList;

/**
 * One subtitle: its drawing area in pixels and its blocks.
 */
public class VOSubtitleInfo {
    public int rectTop;
    public int rectLeft;
    public int rectRight;
    public int rectBottom;
    public String rectTopString;
    public String rectLeftString;
    public String rectRightString;
    public String rectBottomString;
    public ArrayList<VOSubtitleInfoEntry> subtitleEntryList = new ArrayList<VOSubtitleInfoEntry>();
    public String jsonString;
    public boolean isForID3;
}
