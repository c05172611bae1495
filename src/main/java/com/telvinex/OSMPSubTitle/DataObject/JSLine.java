/*
 * A line that holds only its JSWindow, created along with the object.
 */
package com.telvinex.OSMPSubTitle.DataObject;

public class JSLine {
    public JSWindow jsWindow = new JSWindow();
}
