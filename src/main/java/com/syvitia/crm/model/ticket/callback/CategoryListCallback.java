/*
 * Delivers a list of categories on success, or the exception on failure.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.Category;

import java.util.ArrayList;

public interface CategoryListCallback {
    void onCategoryList(ArrayList<Category> categorys);
    void onError(Exception e);
}
