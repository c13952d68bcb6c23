package com.syvitia.crm.common.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input field without a box: a single grey line is drawn along its bottom edge.
 */
public class BottomLineEditText extends EditText {

    private Paint linePaint;

    public BottomLineEditText(Context context) {
        this(context, null);
    }

    public BottomLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drops the default field background, so only the drawn line marks the field.
        setBackgroundDrawable(null);
        linePaint = new Paint();
        linePaint.setColor(Color.GRAY);
        // 1dp stroke: 3px on a density-3 screen.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scrolled text moves the canvas, so the line follows the scroll offset to stay in place.
        float y = getHeight() - 1 + getScrollY();
        // Spans the visible width, starting at the horizontal scroll offset.
        canvas.drawLine(getScrollX(), y, getScrollX() + getWidth(), y, linePaint);
    }
}
