package com.syvitia.crm.model.ticket.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A category's details: the FAQ entries related to it and the fields of its ticket form.
 */
public class CategoryInfo {
    /**
     * Read from faq_ids and form_fields; either stays null when the answer leaves it out.
     */
    @SerializedName("faq_ids")
    private int[] faqIds;
    @SerializedName("form_fields")
    private ArrayList<FormItem> formFields;

    public int[] getFaqIds() {
        return faqIds;
    }

    public ArrayList<FormItem> getFormFields() {
        return formFields;
    }
}
