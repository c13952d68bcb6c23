/*
 * Stand-in for com.shizhefei.view.indicator.slidebar.ColorBar (the shizhefei indicator library,
 * which no registry serves): a bar of one colour and height drawn under the selected tab of a
 * ScrollIndicatorView.
 */
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ColorBar {

    private final Paint paint = new Paint();
    private final int height;

    public ColorBar(Context context, int color, int height) {
        paint.setColor(color);
        this.height = height;
    }

    /** Draws the bar from left to right, resting on bottom. */
    public void draw(Canvas canvas, int left, int right, int bottom) {
        canvas.drawRect(left, bottom - height, right, bottom, paint);
    }
}
