package com.calmetor.draw.activity;

/**
 * Notified when the drawing screen closes, with one boolean flag.
 */
public interface DrawingActivityListener {
    void onDrawingClose(boolean value);
}
