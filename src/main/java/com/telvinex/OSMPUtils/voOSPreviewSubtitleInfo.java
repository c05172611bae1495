package com.telvinex.OSMPUtils;

import android.view.View;

/**
 * What the app hands to a subtitle preview: the view to preview on.
 */
public interface voOSPreviewSubtitleInfo {
    View getView();
}
