/*
 * Image id, scaling text and window rect of one picture.
 */
package com.telvinex.OSMPSubTitle.DataObject;

public class VOSubtitleImageInfoDescriptor {
    public String img_id;
    public String scaling;
    public VOSubtitleRectInfo imageRectInfo = new VOSubtitleRectInfo();
}
