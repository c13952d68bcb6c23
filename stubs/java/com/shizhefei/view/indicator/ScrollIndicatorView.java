/*
 * Stand-in for com.shizhefei.view.indicator.ScrollIndicatorView (the shizhefei indicator library,
 * which no registry serves): a horizontally scrolling row of tabs built by an adapter. The selected
 * tab gets the scroll bar under it and the selected text colour; a tap on a tab selects it. With
 * split-auto on, tabs that fit share the width evenly.
 */
package com.shizhefei.view.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

/**
 * updateTabs rebuilds tabsLayout whenever the adapter reports a change. currentItem drives
 * selection, scrolling and dispatchDraw, which paints the bar under that child after the children
 * are drawn, so the bar sits on top.
 */
public class ScrollIndicatorView extends HorizontalScrollView {

    public interface OnItemSelectListener {
        void onItemSelected(View tab, int select, int preSelect);
    }

    private final LinearLayout tabsLayout;
    private Adapter adapter;
    private ColorBar scrollBar;
    private OnTransitionTextListener transitionListener;
    private OnItemSelectListener itemSelectListener;
    private boolean splitAuto;
    private int currentItem;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateTabs();
        }
    };

    public ScrollIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsLayout = new LinearLayout(context);
        tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        tabsLayout.removeAllViews();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        updateTabs();
    }

    /** Builds the tabs again, handing each existing tab to the adapter for reuse. */
    private void updateTabs() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < tabsLayout.getChildCount() ? tabsLayout.getChildAt(i) : null;
            View tab = adapter.getView(i, old, tabsLayout);
            if (tab != old) {
                if (old != null) {
                    tabsLayout.removeViewAt(i);
                }
                tabsLayout.addView(tab, i, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pre = currentItem;
                    setCurrentItem(position);
                    if (itemSelectListener != null) {
                        itemSelectListener.onItemSelected(v, position, pre);
                    }
                }
            });
        }
        while (tabsLayout.getChildCount() > count) {
            tabsLayout.removeViewAt(count);
        }
        if (currentItem >= count) {
            // Clamps after a shrink: item 4 with 3 tabs becomes 2, and with no tabs it becomes 0.
            currentItem = Math.max(0, count - 1);
        }
        updateSelection();
        requestLayout();
    }

    private void updateSelection() {
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            View tab = tabsLayout.getChildAt(i);
            tab.setSelected(i == currentItem);
            if (transitionListener != null) {
                transitionListener.onTransition(tab, i == currentItem);
            }
        }
        invalidate();
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        updateSelection();
        View tab = tabsLayout.getChildAt(item);
        if (tab != null) {
            // Centres the tab: left 500, view 400 and tab 100 scroll to 500 - 150 = 350; tabs near
            // the start clamp at 0.
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        itemSelectListener = listener;
    }

    public void setScrollBar(ColorBar bar) {
        scrollBar = bar;
        invalidate();
    }

    public void setOnTransitionListener(OnTransitionTextListener listener) {
        transitionListener = listener;
        updateSelection();
    }

    public void setSplitAuto(boolean split) {
        splitAuto = split;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (splitAuto) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int natural = 0;
            for (int i = 0; i < tabsLayout.getChildCount(); i++) {
                View tab = tabsLayout.getChildAt(i);
                tab.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                natural += tab.getMeasuredWidth();
            }
            // Tabs share the width only under a bounded width spec, and only when their natural
            // widths add up to no more than the room inside the padding.
            boolean split = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && natural <= available;
            for (int i = 0; i < tabsLayout.getChildCount(); i++) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabsLayout.getChildAt(i).getLayoutParams();
                lp.width = split ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.weight = split ? 1 : 0;
            }
            setFillViewport(split);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = tabsLayout.getChildAt(currentItem);
        if (scrollBar != null && tab != null) {
            int left = tabsLayout.getLeft() + tab.getLeft();
            scrollBar.draw(canvas, left, left + tab.getWidth(), getHeight() - getPaddingBottom());
        }
    }
}
