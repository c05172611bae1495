package com.telvinex.OSMPUtils;

import android.content.Context;
import android.view.TextureView;

/**
 * The second video view that the controller adds beside the first.
 */
public class voTextureView extends TextureView {
    public voTextureView(Context context) {
        super(context);
    }
}
