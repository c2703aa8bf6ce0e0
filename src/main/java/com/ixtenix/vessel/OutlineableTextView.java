/*
 * TextView that paints its text twice on each draw pass: first as a black stroke with rounded
 * joins, then filled with the colours it was given. onDraw swaps the colour state list out and
 * back around two super.onDraw calls. The invalidate override drops the redraw requests that both
 * swaps raise while drawingOutline is true.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text drawn twice: first a dark outline (a stroke), then the fill in the view's text colour.
 */
public class OutlineableTextView extends TextView {

    private static final float OUTLINE_WIDTH_DP = 2f;

    private final float outlineWidth;
    private boolean drawingOutline;

    public OutlineableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted to pixels once: 2 dp at a density of 3.0 gives a 6 px stroke.
        outlineWidth = OUTLINE_WIDTH_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saved before the swap so the fill pass restores the whole state list, not just the
        // current colour.
        ColorStateList fill = getTextColors();
        TextPaint paint = getPaint();
        // setTextColor invalidates; the flag keeps the colour swaps from scheduling another draw.
        drawingOutline = true;
        setTextColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins keep sharp glyph corners from spiking out of the outline.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(outlineWidth);
        super.onDraw(canvas);
        // Reset to FILL so the second pass, and every later draw, paints solid text.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(fill);
        drawingOutline = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!drawingOutline) {
            super.invalidate();
        }
    }
}
