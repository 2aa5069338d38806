package com.calmetor.draw.activity;

import android.app.Activity;
import android.view.View;

import fr.zennofen.mediaplayer.R;

/**
 * Base of the players: lets the user draw over the paused frame or picture. The subclass sets its
 * content view, which holds the overlay R.id.drawing_view (the drawing surface and its close
 * control), then calls initDrawingView.
 */
public class DrawingActivity extends Activity {

    private DrawingView mDrawingSurface;

    /**
     * Wires the overlay of the current content view; its close control calls
     * listener.onDrawingClose(true).
     */
    public void initDrawingView(final DrawingActivityListener listener) {
        View overlay = findViewById(R.id.drawing_view);
        mDrawingSurface = overlay.findViewById(R.id.drawing_surface);
        overlay.findViewById(R.id.drawing_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDrawingClose(true);
            }
        });
    }

    /**
     * Clears the strokes drawn so far.
     */
    public void reinit() {
        mDrawingSurface.clear();
    }
}
