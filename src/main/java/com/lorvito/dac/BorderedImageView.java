package com.lorvito.dac;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView whose image is clipped to rounded corners and framed by a border of the given width
 * and colour. The end screen's icons use it.
 */
public class BorderedImageView extends ImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float cornerRadius = 0;

    public BorderedImageView(final Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setCornerRadius(final float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setBorderWidth(final float width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(final int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The border is stroked on the clip's edge, half inside it, so inset by half its width.
        final float inset = borderPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (borderPaint.getStrokeWidth() > 0) {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
        }
    }
}
