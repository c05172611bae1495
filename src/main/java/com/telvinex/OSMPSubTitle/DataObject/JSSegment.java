/*
 * Text and style of one segment; colours stay strings, and the font size is kept both as its text
 * and as a number.
 */
package com.telvinex.OSMPSubTitle.DataObject;

/**
 * A "segment" of the subtitle JSON.
 */
public class JSSegment {
    public String text;
    public boolean isBold;
    public boolean isItalic;
    public boolean hasTextUnderline;
    public double opacity;
    public String color;
    public String fontSizeStr;
    public float fontSize;
    public String fontFamily;
    public double edgeOpacity;
    public String edgeColor;
    public String edgeStyle;
}
