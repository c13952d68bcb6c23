/*
 * Stand-in for com.shizhefei.view.indicator.transition.OnTransitionTextListener (the shizhefei
 * indicator library, which no registry serves): gives a tab's text the selected or the unselected
 * colour.
 */
package com.shizhefei.view.indicator.transition;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

public class OnTransitionTextListener {

    private int selectColor = 0xff000000;
    private int unselectColor = 0xff808080;

    public OnTransitionTextListener setColorId(Context context, int selectColorId, int unselectColorId) {
        selectColor = ContextCompat.getColor(context, selectColorId);
        unselectColor = ContextCompat.getColor(context, unselectColorId);
        return this;
    }

    /** Colours the tab's text: the tab itself when it is a TextView. */
    public void onTransition(View tab, boolean selected) {
        if (tab instanceof TextView) {
            ((TextView) tab).setTextColor(selected ? selectColor : unselectColor);
        }
    }
}
