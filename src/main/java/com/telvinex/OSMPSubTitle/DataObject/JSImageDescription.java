/*
 * Image id and scaling, both kept as text.
 */
package com.telvinex.OSMPSubTitle.DataObject;

public class JSImageDescription {
    public String img_id;
    public String scaling;
}
