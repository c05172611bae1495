/*
 * Size, type and raw bytes of one subtitle picture; getPicData returns the array itself, not a
 * copy.
 */
package com.telvinex.OSMPSubTitle.DataObject;

import com.telvinex.OSMPUtils.voOSType;

public class VOSubtitleImageInfoData {
    public int width;
    public int height;
    public int size;
    public byte[] picData;
    public voOSType.VOOSMP_IMAGE_TYPE imageType;

    public byte[] getPicData() {
        return picData;
    }
}
