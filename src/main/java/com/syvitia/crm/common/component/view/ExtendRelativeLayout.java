/*
 * Adds the pressed state to this layout's drawable state while longPressState is set, so its
 * background selector keeps drawing the pressed look.
 */
package com.syvitia.crm.common.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A chat row that keeps its pressed look while the long-press menu opened on it stays open.
 */
public class ExtendRelativeLayout extends RelativeLayout {

    private static final int[] LONG_PRESS_STATE = {android.R.attr.state_pressed};

    private boolean longPressState;

    public ExtendRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLongPressState(boolean longPressState) {
        this.longPressState = longPressState;
        // Rebuilds the drawable state so the background shows the change at once.
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the pressed state that mergeDrawableStates may add.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (longPressState) {
            mergeDrawableStates(state, LONG_PRESS_STATE);
        }
        return state;
    }
}
