/*
 * Auto-complete text field that can take a custom font from layout attributes and switch its hint
 * and text colours between a normal and an error pair. init reads the pairs once at construction,
 * and each setWrong call then applies one pair. In the layout editor init does nothing, so the
 * colour fields stay 0.
 */
package pro.obmetix.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import pro.obmetix.app.R;
import pro.obmetix.app.managers.FontCacheManager;
import pro.obmetix.app.views.interfaces.CustomView;

@SuppressLint("NewApi")
public class CustomAutoCompleteTextView extends AutoCompleteTextView implements CustomView {

    private int hintColorError;
    private int hintColorNormal;
    private int textColorError;
    private int textColorNormal;

    public CustomAutoCompleteTextView(Context context) {
        super(context);

        init(null);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    /**
     * The current state colours seed both the normal and the error fields before any attribute is
     * read. An error colour therefore stays at the theme colour unless its own attribute is given,
     * even when the matching normal attribute changes the normal colour.
     */
    private void init(AttributeSet attrs) {
        if (!isInEditMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, a software layer is used.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            hintColorNormal = getHintTextColors().getColorForState(getDrawableState(), 0);
            hintColorError = hintColorNormal;

            textColorNormal = getTextColors().getColorForState(getDrawableState(), 0);
            textColorError = textColorNormal;

            if (attrs != null) {
                TypedArray typedArray;

                // The font file name comes from the CustomTextView styleable and is resolved
                // through FontCacheManager.
                typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);

                if (typedArray.hasValue(R.styleable.CustomTextView_ttf_file)) {
                    String defaultTypeFace = typedArray.getString(R.styleable.CustomTextView_ttf_file);
                    setTypeface(FontCacheManager.getCustomFont(defaultTypeFace, getContext()));
                }

                // Each TypedArray is recycled before the next one is obtained for the
                // CustomEditText styleable.
                typedArray.recycle();

                typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomEditText);

                if (typedArray.hasValue(R.styleable.CustomEditText_hint_color_error)) {
                    hintColorError = typedArray.getColor(R.styleable.CustomEditText_hint_color_error, hintColorNormal);
                }

                if (typedArray.hasValue(R.styleable.CustomEditText_hint_color_normal)) {
                    hintColorNormal = typedArray.getColor(R.styleable.CustomEditText_hint_color_normal, hintColorNormal);
                }

                if (typedArray.hasValue(R.styleable.CustomEditText_text_color_error)) {
                    textColorError = typedArray.getColor(R.styleable.CustomEditText_text_color_error, textColorNormal);
                }

                if (typedArray.hasValue(R.styleable.CustomEditText_text_color_normal)) {
                    textColorNormal = typedArray.getColor(R.styleable.CustomEditText_text_color_normal, textColorNormal);
                }

                typedArray.recycle();
            }
        }
    }

    /**
     * Passing true applies the error colours and false the normal ones; calling it again just
     * reapplies the chosen pair.
     */
    @Override
    public void setWrong(boolean wrong) {
        setHintTextColor(wrong ? hintColorError : hintColorNormal);
        setTextColor(wrong ? textColorError : textColorNormal);

        requestLayout();
    }
}
