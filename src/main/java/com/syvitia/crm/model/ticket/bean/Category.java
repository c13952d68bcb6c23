package com.syvitia.crm.model.ticket.bean;

/**
 * A ticket category: its id, the key a caller can preselect it by, and its shown name.
 */
public class Category {
    private int id;
    /**
     * key lets a caller preselect a category without knowing its numeric id.
     */
    private String key;
    private String name;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
