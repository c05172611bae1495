/*
 * Groups a segment's font settings and character effects in two nested holders created along with
 * the object; unlike JSSegment, the colours here are ints.
 */
package com.telvinex.OSMPSubTitle.DataObject;

/**
 * The font and character effects of a segment.
 */
public class VOSubtitleStringInfo {
    public FontInfo fontInfo = new FontInfo();
    public CharEffect charEffect = new CharEffect();

    public static class FontInfo {
        public float fontSize;
        public String fontSizeStr;
        public int fontStyle;
        public int fontColor;
    }

    public static class CharEffect {
        public boolean isItalic;
        public boolean isBold;
        public boolean hasUnderline;
        public int edgeType;
        public int edgeColor;
    }
}
