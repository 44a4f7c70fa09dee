/*
 * Button that takes its typeface from FontCacheManager when inflated from XML with the ttf_file
 * attribute. The code-only constructor never calls init, so buttons created in code keep the
 * default font. Its setWrong does nothing.
 */
package pro.obmetix.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import pro.obmetix.app.R;
import pro.obmetix.app.managers.FontCacheManager;
import pro.obmetix.app.views.interfaces.CustomView;

/**
 * Button with an optional custom font (the CustomTextView ttf_file attribute, a file in assets/fonts).
 */
public class CustomButton extends Button implements CustomView {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Font loading is skipped in the layout editor preview, and when there is no attribute set
        // to read.
        if (!isInEditMode() && attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);

            if (typedArray.hasValue(R.styleable.CustomTextView_ttf_file)) {
                setTypeface(FontCacheManager.getCustomFont(typedArray.getString(R.styleable.CustomTextView_ttf_file), getContext()));
            }

            // The TypedArray is recycled whether or not ttf_file was present.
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
