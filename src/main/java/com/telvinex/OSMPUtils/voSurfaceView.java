/*
 * SurfaceView that passes each visibility change on to one optional related view, and offers int
 * setters for its position.
 */
package com.telvinex.OSMPUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * The video view. A second texture view tied to it follows its visibility.
 */
public class voSurfaceView extends SurfaceView {
    private View mRelevanceTextureView = null;

    public voSurfaceView(Context context) {
        super(context);
    }

    public voSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier view; passing null stops the forwarding.
     */
    public void addRelevanceTextureView(View view) {
        mRelevanceTextureView = view;
    }

    @Override
    public void setVisibility(int visibility) {
        // The view's own visibility is set first and then copied, so both views end up with the
        // same value.
        super.setVisibility(visibility);
        if (mRelevanceTextureView != null) {
            mRelevanceTextureView.setVisibility(visibility);
        }
    }

    /**
     * The int is widened to float for setX, which moves the view by translation, not by layout.
     */
    public void voSetX(int x) {
        setX(x);
    }

    public void voSetY(int y) {
        setY(y);
    }
}
