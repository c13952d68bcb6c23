/*
 * Shows a gray multi-line tip above a drop-down list indented 10dp. setContents keeps the given
 * list and binds it to the spinner through an ArrayAdapter that uses a custom drop-down row
 * layout. getContent turns the spinner's selected position back into a string by indexing that
 * same list, so the list held in contents must stay in step with the adapter.
 */
package com.syvitia.crm.common.component.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvitia.crm.R;
import com.syvitia.crm.common.utils.DisplayUtils;

import java.util.List;

/**
 * 下拉选择框
 * @ClassName SelectView 
 *
 */
public class SelectView extends LinearLayout {

    private static final int TIP_WIDTH = DisplayUtils.dpToPx(50);
    private static final int SPINNER_LEFT_MARGIN = DisplayUtils.dpToPx(10);

    private TextView tipView;
    private Spinner spinner;
    private List<String> contents;

    public SelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        Context context = getContext();

        tipView = new TextView(context);
        tipView.setSingleLine(false);
        tipView.setTextColor(Color.GRAY);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(tipView, lp);

        spinner = new Spinner(context);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = SPINNER_LEFT_MARGIN;
        addView(spinner, lp);
    }

    /**
     * A null or empty tip is ignored, so the earlier text stays.
     */
    public void setTip(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
        }
    }

    public TextView getTipView() {
        return tipView;
    }

    /**
     * Keeps a reference to the list so getContent can map the selected position back to its
     * string.
     */
    public void setContents(List<String> contents) {
        this.contents = contents;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                android.R.id.text1, contents);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_view);
        spinner.setAdapter(adapter);
    }

    /**
     * Returns null when setContents has not been called yet.
     */
    public String getContent() {
        int pos = spinner.getSelectedItemPosition();
        return this.contents != null ? this.contents.get(pos) : null;
    }
}
