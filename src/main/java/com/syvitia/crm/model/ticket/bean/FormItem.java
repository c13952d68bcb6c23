package com.syvitia.crm.model.ticket.bean;

/**
 * One field of a category's ticket form. The id is numeric and becomes the field view's id; type is
 * text, textarea, hidden, datetime, select or file; filter holds required, email, phone or image;
 * value is what the player entered, sent back with the form.
 */
public class FormItem {
    /**
     * Numeric text that becomes the field view's id, so it must parse as an int.
     */
    private String id;
    private String type;
    private String title;
    private String tips;
    /**
     * An array, so one field can carry several rules, for example required and email.
     */
    private String[] filter;
    private String[] options;
    private int maxsize;
    private String value;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTips() {
        return tips;
    }

    public String[] getFilter() {
        return filter;
    }

    public String[] getOptions() {
        return options;
    }

    public int getMaxsize() {
        return maxsize;
    }

    public String getValue() {
        return value;
    }

    /**
     * The only setter; the form writes the player's input here before the fields are sent back.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
