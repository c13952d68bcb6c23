/*
 * Adapts TipEditText to DynamicFormView by mapping the title, hint and value onto its tip, hint
 * and content, with isSingleLine passed to the parent. The email and phone filters change the
 * keyboard's input type. Options and the image filter are ignored.
 */
package com.syvitia.crm.module.ticket.dynamicform;

import android.content.Context;
import android.text.InputType;

import com.syvitia.crm.common.component.view.TipEditText;

import java.util.List;

/**
 * A text field of the form, one line ("text", "hidden") or several ("textarea").
 */
public class DynamicFormText extends TipEditText implements DynamicFormView {

    public DynamicFormText(Context context, boolean isSingleLine) {
        super(context, isSingleLine);
    }

    @Override
    public void setTitle(String title) {
        setTip(title);
    }

    @Override
    public void setHintResult(String hint) {
        setHintContent(hint);
    }

    @Override
    public void setResults(List<String> results) {
    }

    @Override
    public void setResult(String result) {
        setContent(result);
    }

    @Override
    public String getResult() {
        return getContent();
    }

    /**
     * A required field's title is marked with a star.
     */
    @Override
    public void setFilterRequired(boolean required) {
        if (required) {
            getTitleView().append(" *");
        }
    }

    @Override
    public void setFilterEmail(boolean email) {
        if (email) {
            // Only a true flag changes the input type; false keeps the type set before. If both
            // email and phone are true, the later call wins.
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    public void setFilterPhone(boolean phone) {
        if (phone) {
            setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    @Override
    public void setFilterImage(boolean image) {
    }
}
