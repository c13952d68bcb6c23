/*
 * Stacks three views vertically: a gray title, a gray hint label and a BottomLineEditText. All
 * three are created in the constructor through addContentView, so the setters and getContent work
 * right after construction. The single-line mode is fixed when the object is constructed and
 * applied to the editor there. Callers read what was typed with getContent or watch it live
 * through addEditViewTextChangedListener.
 */
package com.syvitia.crm.common.component.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitia.crm.common.utils.DisplayUtils;

/**
 * 带提示文字的输入框
 * @ClassName TipEditText 
 *
 */
public class TipEditText extends LinearLayout {

    private Context context;
    private boolean isSingleLine;

    private TextView titleView;
    private TextView tipView;
    private BottomLineEditText editView;
    private static final int TIP_WIDTH = DisplayUtils.dpToPx(50);
    private static final int EDIT_VIEW_MARGIN_TIP_VIEW_PX = DisplayUtils.dpToPx(10);

    /**
     * Passes null attributes to the main constructor, for building the view in code.
     */
    public TipEditText(Context context, boolean isSingleLine) {
        this(context, null, isSingleLine);
    }

    /**
     * context and isSingleLine must be stored before addContentView runs, because it uses both.
     */
    public TipEditText(Context context, AttributeSet attrs, boolean isSingleLine) {
        super(context, attrs);

        this.context = context;
        this.isSingleLine = isSingleLine;

        setOrientation(VERTICAL);

        addContentView();
    }

    /**
     * Returns the editor's current text as a String, or null if there is no editor.
     */
    public String getContent() {
        String text = null;
        if (editView != null) {
            text = editView.getText().toString();
        }
        return text;
    }

    public void setTip(String tip) {
        titleView.setText(tip);
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * An empty hint hides the hint label with GONE, so it takes no space. A later non-empty hint
     * only sets the hint text and does not make the label visible again.
     */
    public void setHintContent(String hint) {
        if (TextUtils.isEmpty(hint)) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setHint(hint);
        }
    }

    public void setContent(String content) {
        editView.setText(content);
    }
    
    public void setInputType(int type) {
        editView.setInputType(type);
    }

    /**
     * 输入框和标签
     */
    private void addContentView() {
        titleView = new TextView(context);
        titleView.setSingleLine(false);
        titleView.setTextColor(Color.GRAY);
        LayoutParams titleViewLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        tipView = new TextView(context);
        tipView.setSingleLine(false);
        tipView.setTextColor(Color.GRAY);
        LayoutParams keyViewLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        editView = new BottomLineEditText(context);
        editView.setSingleLine(isSingleLine);
        editView.setGravity(Gravity.LEFT);
        LayoutParams valueViewLp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // The order of these calls sets the top-to-bottom order: title, then hint label, then
        // editor.
        addView(titleView, titleViewLp);
        addView(tipView, keyViewLp);
        addView(editView, valueViewLp);
    }

    /**
     * Adds the watcher to the editor's own text changes; several watchers can be added.
     */
    public void addEditViewTextChangedListener(TextWatcher textWatcher) {
        editView.addTextChangedListener(textWatcher);
    }
}
