/*
 * Pairs a JSWindow with the image id and scaling of a JSImageDescription.
 */
package com.telvinex.OSMPSubTitle.DataObject;

public class JSImage {
    public JSWindow jsWindow = new JSWindow();
    public JSImageDescription jsImgDesc = new JSImageDescription();
}
