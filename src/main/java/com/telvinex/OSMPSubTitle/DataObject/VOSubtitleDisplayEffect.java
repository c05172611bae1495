package com.telvinex.OSMPSubTitle.DataObject;

/**
 * How a window appears: type 1 fades in, type 2 slides in from a direction, over effectSpeed
 * seconds.
 */
public class VOSubtitleDisplayEffect {
    public int effectType;
    public int effectSpeed;
    public int effectDirection;
}
