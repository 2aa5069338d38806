/*
 * Keeps each finger stroke as a Path. A touch down starts a new path and adds it to the list at
 * once, moves and the lift extend it, and onDraw paints every path with the one red paint. clear
 * empties the list and redraws.
 */
package com.calmetor.draw.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent surface on which strokes follow the finger, over the frozen frame or picture.
 */
public class DrawingView extends View {

    /**
     * Paths stay in touch order, so later strokes are painted over earlier ones.
     */
    private final List<Path> mPaths = new ArrayList<Path>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mCurrentPath;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The width is given in dp: with a density of 2 the stroke is 12 px wide.
        mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : mPaths) {
            canvas.drawPath(path, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentPath = new Path();
                mCurrentPath.moveTo(x, y);
                // The path is added before any move, so the stroke on screen grows as this same
                // object is extended.
                mPaths.add(mCurrentPath);
                break;
            case MotionEvent.ACTION_MOVE:
                mCurrentPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mCurrentPath.lineTo(x, y);
                mCurrentPath = null;
                break;
            default:
                // Other actions are not consumed and trigger no redraw.
                return false;
        }
        invalidate();
        // Returning true on the down is what lets the view receive the later move and up events of
        // the gesture.
        return true;
    }

    /**
     * Removes every stroke.
     */
    public void clear() {
        mPaths.clear();
        mCurrentPath = null;
        invalidate();
    }
}
