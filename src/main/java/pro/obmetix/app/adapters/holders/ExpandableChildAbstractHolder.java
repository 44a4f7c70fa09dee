/*
 * Keeps a row view for subclasses, which fill it from a left drawer child item in configure.
 */
package pro.obmetix.app.adapters.holders;

import android.view.View;

import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;

public abstract class ExpandableChildAbstractHolder {
    protected View view;
    public ExpandableChildAbstractHolder(View view){
        this.view = view;
    }

    public abstract void configure (LeftDrawerChildren data);
}
