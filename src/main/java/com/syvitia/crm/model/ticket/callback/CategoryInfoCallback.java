/*
 * Delivers the result of a category-info request: the info on success, or the exception on
 * failure.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.CategoryInfo;

public interface CategoryInfoCallback {
    void onCategoryInfo(CategoryInfo categoryInfos);
    void onError(Exception e);
}
