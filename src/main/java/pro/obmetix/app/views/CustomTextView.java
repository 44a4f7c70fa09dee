/*
 * TextView that, when inflated from XML with the ttf_file attribute, takes its typeface from
 * FontCacheManager. Created from code it keeps the default font, since that constructor skips
 * init. Its setWrong does nothing.
 */
package pro.obmetix.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import pro.obmetix.app.R;
import pro.obmetix.app.managers.FontCacheManager;
import pro.obmetix.app.views.interfaces.CustomView;

/**
 * TextView with an optional custom font (the CustomTextView ttf_file attribute, a file in assets/fonts).
 */
public class CustomTextView extends TextView implements CustomView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Skipped in the layout editor preview, and when there are no attributes to read.
        if (!isInEditMode() && attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);

            if (typedArray.hasValue(R.styleable.CustomTextView_ttf_file)) {
                setTypeface(FontCacheManager.getCustomFont(typedArray.getString(R.styleable.CustomTextView_ttf_file), getContext()));
            }

            // Recycling the TypedArray after reading is required whether or not ttf_file was set.
            typedArray.recycle();
        }
    }

    /**
     * A label has no error state.
     */
    @Override
    public void setWrong(boolean wrong) {
    }

}
