/*
 * View pager that either pages normally or, while receiveInput is false, takes every touch and
 * passes it to the current page's fragment view instead. RoomsFragmentAdapter and
 * HistoryPagerAdapter are handled; with any other adapter those touches are consumed and dropped.
 */
package pro.obmetix.app.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pro.obmetix.app.adapters.HistoryPagerAdapter;
import pro.obmetix.app.adapters.RoomsFragmentAdapter;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.interfaces.AbstractHistoryFragment;

public class CustomPager extends ViewPager {
    private boolean receiveInput = false;

    public CustomPager(Context contex) {
        super(contex);
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Starts true so that, while input is off, the pager claims every gesture before its
        // children see it.
        boolean intercept = true;

        if (receiveInput) {
            try {
                intercept = super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                // errors from the pager's touch handling are ignored
            }
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the rest of the gesture coming here, even when the event was only
        // forwarded.
        boolean touch = true;

        if (!receiveInput) {
            /*
            First, handling the MYROOMS view pager
             */
            if (getAdapter() instanceof RoomsFragmentAdapter) {
                RoomsFragmentAdapter adapter = (RoomsFragmentAdapter) getAdapter();

                // The event goes to the root view of the fragment at the current position, and is
                // skipped when either is missing.
                AbstractFragment fragment = adapter.getFragmentByPosition(getCurrentItem());

                if (fragment != null && fragment.getView() != null) {
                    fragment.getView().dispatchTouchEvent(event);
                }
            }

            /*
            Next, handling the HISTORY view pager
             */
            if (getAdapter() instanceof HistoryPagerAdapter) {
                HistoryPagerAdapter adapter = (HistoryPagerAdapter) getAdapter();

                AbstractHistoryFragment fragment = adapter.getFragmentByPosition(getCurrentItem());

                if (fragment != null && fragment.getView() != null) {
                    fragment.getView().dispatchTouchEvent(event);
                }
            }
        } else {
            // With input on, paging works as usual; any exception from it is ignored and the
            // result stays true.
            try {
                touch = super.onTouchEvent(event);
            } catch (Exception e) {
            }
        }

        return touch;
    }

    public void setReceiveInput(boolean receiveInput) {
        this.receiveInput = receiveInput;
    }

    public boolean isReceiveInput() {
        return receiveInput;
    }
}
