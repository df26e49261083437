/*
 * Stand-in for the mp4compose library's GlOverlayFilter (the library is not served): an overlay
 * that draws onto a whole frame's canvas, at a frame time kept in realTimestamp. Here it draws on
 * a Bitmap's Canvas, for photos and for the video composer's frames alike.
 */
package com.daasuu.mp4compose.filter;

import android.graphics.Canvas;

import java.util.Date;

public abstract class GlOverlayFilter {
    /** The real time of the frame being drawn. */
    protected Date realTimestamp = new Date();

    protected abstract void drawCanvas(Canvas canvas);

    public abstract void release();

    /**
     * Draws the overlay onto canvas as at the given time.
     */
    public void draw(Canvas canvas, Date time) {
        realTimestamp = time;
        drawCanvas(canvas);
    }
}
