/*
 * Draws one dashed straight line through the middle of the view, either horizontal or vertical.
 * The constructor reads the dash length, gap, stroke width, colour and orientation from XML
 * attributes into a single Paint. onDraw reuses that Paint and the stored orientation on every
 * draw.
 */
package com.torbetix.ui.custumUI;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbetix.appupdateservice.R;

public class DividerView extends View {


    /**
     * Has no initializer, so its value is 0. onDraw treats any orientation other than this value
     * as vertical, including 1.
     */
    public static int ORIENTATION_HORIZONTAL;
    public static int ORIENTATION_VERTICAL = 1;

    private Paint mPaint;

    private int orientation;

    public DividerView(Context context) {
        this(context, null);
    }

    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the styles from the XML
        final Resources.Theme theme = context.getTheme();
        // Each attribute missing from the XML falls back separately: 5 px dash, 5 px gap, 3 px
        // stroke, opaque black (0xFF000000) and horizontal orientation.
        TypedArray t = theme.obtainStyledAttributes(attrs, R.styleable.DividerView, 0, 0);

        int dashWidth;
        int dashGap;
        int lineWidth;
        int lineColor;
        try {
            dashWidth = t.getDimensionPixelSize(R.styleable.DividerView_dividerDashWidth,5);
            dashGap = t.getDimensionPixelSize(R.styleable.DividerView_dividerGapWidth,5);
            lineWidth = t.getDimensionPixelSize(R.styleable.DividerView_dividerLineWidth,3);
            lineColor = t.getColor(R.styleable.DividerView_dividerColor, 0xFF000000);
            orientation = t.getInt(R.styleable.DividerView_dividerOrientation, ORIENTATION_HORIZONTAL);
        } finally {
            // Releases the TypedArray so that it can be reused.
            t.recycle();
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(lineColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineWidth);
        // The interval array is {dash, gap} with phase 0, so the pattern starts with a full dash
        // at the line's start point.
        mPaint.setPathEffect(new DashPathEffect(new float[]{dashWidth, dashGap},0));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float startX, startY, stopX, stopY;

        // Coordinates are recomputed from the current size on each draw. For example, a horizontal
        // 200x10 view gets a line from (0,5) to (200,5).
        if (orientation == ORIENTATION_HORIZONTAL){
            startX = 0;
            startY = getHeight() * 0.5f ;
            stopX = getWidth();
            stopY = getHeight() * 0.5f ;
        }
        else {
            startX = getWidth() * 0.5f ;
            startY = 0;
            stopX = getWidth() * 0.5f ;
            stopY = getHeight();
        }
        canvas.drawLine(startX, startY, stopX, stopY, mPaint);
    }
}
