/*
 * Stand-in for the surface type of the video decoder/renderer SDK: the view the player is handed to draw on.
 * The stand-in player draws nothing on it; it only keeps the reference.
 */
package com.hanbang.playsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PlaySurfaceView extends SurfaceView {

    public PlaySurfaceView(Context context) {
        super(context);
    }

    public PlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
