package com.telvinex.OSMPSubTitle.DataObject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One picture of a block: where it goes and its data.
 */
public class VOSubtitleImageInfo {
    public VOSubtitleImageInfoDescriptor imageInfoDescriptor = new VOSubtitleImageInfoDescriptor();
    public VOSubtitleImageInfoData imageData = new VOSubtitleImageInfoData();
    private Bitmap mBitmap = null;

    /**
     * The picture data decoded, kept once decoded; null when it cannot be decoded.
     */
    public Bitmap getBitmap() {
        byte[] data = (imageData == null) ? null : imageData.getPicData();
        if (mBitmap == null && data != null) {
            mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return mBitmap;
    }
}
