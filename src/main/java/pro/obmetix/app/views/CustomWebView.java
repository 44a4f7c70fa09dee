/*
 * WebView that lets its normal measurement run and then clips only the height to maxHeightPixels
 * when a cap is set. The width is never changed.
 */
package pro.obmetix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose measured height can be capped, e.g. for short quote previews.
 */
public class CustomWebView extends WebView {

    /** The cap in pixels; -1 means no limit. */
    private int maxHeightPixels = -1;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxHeightPixels(int maxHeightPixels) {
        this.maxHeightPixels = maxHeightPixels;
        // requestLayout makes a new cap apply at the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: with a cap of 200, content measuring 350 becomes 200 and content of 120 stays
        // 120. Any cap from 0 up applies, and 0 collapses the view.
        if (maxHeightPixels > -1 && getMeasuredHeight() > maxHeightPixels) {
            setMeasuredDimension(getMeasuredWidth(), maxHeightPixels);
        }
    }

}
