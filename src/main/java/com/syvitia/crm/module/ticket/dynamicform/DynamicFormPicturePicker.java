/*
 * Adapts PicturePickView to DynamicFormView: the title goes to the picker's tip, and getResult
 * returns the picker's content. Hints, preset values, options and the email, phone and image
 * filters are ignored.
 */
package com.syvitia.crm.module.ticket.dynamicform;

import android.content.Context;

import com.syvitia.crm.common.component.view.PicturePickView;

import java.util.List;

/**
 * A picture field of the form ("file"): up to three pictures, their paths joined by commas.
 */
public class DynamicFormPicturePicker extends PicturePickView implements DynamicFormView {

    public DynamicFormPicturePicker(Context context) {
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
