package com.syvitia.crm.module.ticket.dynamicform;

import java.util.List;

/**
 * One field of a ticket category's form, as DynamicFormFactory builds it and
 * DynamicFormDataBuilder reads it back.
 */
public interface DynamicFormView {

    void setTitle(String title);

    /**
     * The field's tips: a hint under the title, or, for a hidden field, the value it submits.
     */
    void setHintResult(String hint);

    /**
     * The options to choose from; fields without options get one empty string.
     */
    void setResults(List<String> results);

    void setResult(String result);

    /**
     * The value the player gave, "" when none.
     */
    String getResult();

    void setFilterRequired(boolean required);

    void setFilterEmail(boolean email);

    void setFilterPhone(boolean phone);

    void setFilterImage(boolean image);
}
