package com.telvinex.OSMPSubTitle.DataObject;

import com.telvinex.OSMPSubTitle.DataObject.JSSubTitleObject.HAlignmentType;
import com.telvinex.OSMPSubTitle.DataObject.JSSubTitleObject.VAlignmentType;

/**
 * A "window" of the subtitle JSON. A window without styling is transparent with no edge.
 */
public class JSWindow {
    public enum ALIGNMENT { HORIZONTAL, VERTICAL }

    public JSRect jsRect = new JSRect();
    public double opacity = 0;
    public String color = "#000000";
    public double edgeOpacity = 0;
    public String edgeColor = "#000000";
    public String edgeStyle = "none";
    public HAlignmentType horizontalAlignment = HAlignmentType.LEFT;
    public VAlignmentType verticalAlignment = VAlignmentType.TOP;

    /**
     * Takes the JSON's "ha" or "va" word, in any case; an unknown word keeps the alignment.
     */
    public void setAlignment(ALIGNMENT which, String value) {
        String word = value.trim().toUpperCase();
        try {
            if (which == ALIGNMENT.HORIZONTAL) {
                horizontalAlignment = HAlignmentType.valueOf(word);
            } else {
                verticalAlignment = VAlignmentType.valueOf(word);
            }
        } catch (IllegalArgumentException e) {
            // unknown word
        }
    }
}
