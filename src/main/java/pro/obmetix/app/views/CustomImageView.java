/*
 * Image view that can draw a rectangular stroke border over its image, configured from layout
 * attributes. The border exists only when pm_border_width is set, and its rectangle is filled in
 * on the first draw.
 */
package pro.obmetix.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import pro.obmetix.app.R;

public class CustomImageView extends ImageView {
    private Paint borderPaint;
    private Rect borderRect;

    public CustomImageView(Context context) {
        super(context);

        init(null);
    }

    public CustomImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init(attributeSet);
    }

    public CustomImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        init(attributeSet);
    }

    @SuppressLint("NewApi")
    private void init(AttributeSet attributeSet) {
        if (!isInEditMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            if (attributeSet != null) {
                TypedArray typedArray;

                typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.ObmeTixImage);

                // Without a width attribute borderPaint stays null and onDraw draws no border; the
                // colour defaults to 0 when only the width is given.
                if (typedArray.hasValue(R.styleable.ObmeTixImage_pm_border_width)) {
                    borderPaint = new Paint();

                    borderPaint.setColor(typedArray.getColor(R.styleable.ObmeTixImage_pm_border_color, 0));
                    borderPaint.setAntiAlias(true);
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setStrokeWidth(typedArray.getDimension(R.styleable.ObmeTixImage_pm_border_width, 0));
                }

                typedArray.recycle();
            }

            // Created empty so onDraw can detect the first draw and size the rectangle then.
            borderRect = new Rect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border is drawn after the image so it appears on top of it.
        super.onDraw(canvas);

        if (borderPaint != null) {
            // Only an empty rectangle is sized, so it keeps the width and height the view had at
            // its first draw.
            if (borderRect.isEmpty()) {
                completeBorder();
            }

            canvas.drawRect(borderRect, borderPaint);
        }
    }

    private void completeBorder() {
        borderRect.set(0, 0, getWidth(), getHeight());
    }
}
