/*
 * Each enum's getValue is its ordinal, so LEFT and TOP are 0, CENTER is 1, RIGHT and BOTTOM are 2;
 * reordering the constants changes these values.
 */
package com.telvinex.OSMPSubTitle.DataObject;

/**
 * Alignment values of the subtitle JSON.
 */
public class JSSubTitleObject {
    public enum HAlignmentType {
        LEFT, CENTER, RIGHT;

        public int getValue() {
            return ordinal();
        }
    }

    public enum VAlignmentType {
        TOP, CENTER, BOTTOM;

        public int getValue() {
            return ordinal();
        }
    }
}
