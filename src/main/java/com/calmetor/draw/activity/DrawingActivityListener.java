package com.calmetor.draw.activity;

/**
 * Notified when the drawing screen closes, with whether the drawing button shows again.
 */
public interface DrawingActivityListener {
    void onDrawingClose(boolean showDrawingButton);
}
