package com.telvinex.OSMPSubTitle.DataObject;

import android.graphics.Rect;

/**
 * A window: its rect in percent of the subtitle area, its colours, edge and display effect.
 */
public class VOSubtitleRectInfo {
    public Rect rect = new Rect();
    public int color;
    public int edgeType;
    public int edgeColor;
    public VOSubtitleDisplayEffect rectDisplayEffect = new VOSubtitleDisplayEffect();
}
