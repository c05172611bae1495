/*
 * The four int edges of a window rectangle, all 0 until set.
 */
package com.telvinex.OSMPSubTitle.DataObject;

public class JSRect {
    public int top;
    public int left;
    public int right;
    public int bottom;
}
