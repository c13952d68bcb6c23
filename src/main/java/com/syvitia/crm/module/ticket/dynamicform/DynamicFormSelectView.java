/*
 * Adapts SelectView to DynamicFormView: the title becomes its tip, the option list is passed to
 * setContents, and getResult reads back getContent. Hints, a preset result and the email, phone
 * and image filters have no effect.
 */
package com.syvitia.crm.module.ticket.dynamicform;

import android.content.Context;

import com.syvitia.crm.common.component.view.SelectView;

import java.util.List;

/**
 * A choice of the form ("select"): its options in a spinner, the one selected is the value.
 */
public class DynamicFormSelectView extends SelectView implements DynamicFormView {

    public DynamicFormSelectView(Context context) {
        super(context);
    }

    @Override
    public void setTitle(String title) {
        setTip(title);
    }

    @Override
    public void setHintResult(String hint) {
    }

    @Override
    public void setResults(List<String> results) {
        setContents(results);
    }

    @Override
    public void setResult(String result) {
    }

    @Override
    public String getResult() {
        return getContent();
    }

    @Override
    public void setFilterRequired(boolean required) {
        // The star is appended to the tip view's text, so it must come after setTitle.
        if (required) {
            getTipView().append(" *");
        }
    }

    @Override
    public void setFilterEmail(boolean email) {
    }

    @Override
    public void setFilterPhone(boolean phone) {
    }

    @Override
    public void setFilterImage(boolean image) {
    }
}
