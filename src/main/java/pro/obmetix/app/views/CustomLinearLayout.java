/*
 * Linear layout that acts as a Checkable by passing setChecked, isChecked and toggle on to its
 * first child that implements Checkable. That child is looked up lazily and cached on the first
 * successful search.
 */
package pro.obmetix.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout implements Checkable {
    private Checkable checkableChild;

    public CustomLinearLayout(Context context) {
        super(context);

    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        findChecableChild();

        if (checkableChild != null)
            checkableChild.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        findChecableChild();

        // Reports unchecked while no checkable child has been found.
        return checkableChild == null ? false : checkableChild.isChecked();
    }

    @Override
    public void toggle() {
        findChecableChild();

        if (checkableChild != null)
            checkableChild.toggle();
    }

    /**
     * Once a child is cached the search never runs again, even if the children change; until then
     * every call scans again. Non-checkable children throw ClassCastException on the cast and are
     * skipped.
     */
    private void findChecableChild() {
        if (checkableChild == null) {
            int totalChilds = getChildCount();

            if (totalChilds > 0) {
                for (int i = 0; i < totalChilds; i++) {
                    try {
                        checkableChild = (Checkable) getChildAt(i);

                        return;
                    } catch (ClassCastException e) {
                        // child is not checkable, try the next one
                    }
                }
            }
        }
    }

}
