/*
 * Draws a red filled circle over the text while isDrawBadge is set. setIsDrawBadge stores the flag
 * and invalidates the view, so onDraw runs again with the new value.
 */
package com.syvitia.crm.common.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tab title that can carry a red dot at its top right corner, marking news on that tab.
 */
public class NewTipTextView extends TextView {

    private boolean isDrawBadge;
    private Paint badgePaint;

    public NewTipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.RED);
    }

    public void setIsDrawBadge(boolean isDrawBadge) {
        this.isDrawBadge = isDrawBadge;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isDrawBadge) {
            // The radius is 4 dp; at density 2 it is 8 px.
            float radius = 4 * getResources().getDisplayMetrics().density;
            // The centre sits the radius plus half the right padding in from the right edge, and
            // two radii below the top padding. For example, width 100, padding 10 and radius 8 put
            // it at (87, 26).
            canvas.drawCircle(getWidth() - getPaddingRight() / 2f - radius, getPaddingTop() + 2 * radius, radius, badgePaint);
        }
    }
}
