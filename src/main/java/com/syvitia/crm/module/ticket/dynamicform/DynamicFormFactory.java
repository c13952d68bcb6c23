/*
 * Builds the input view for one form item according to its type, then configures the view from the
 * item's title, tips, options and filters. Each view's id is parsed from the item id, and
 * DynamicFormDataBuilder uses the same id to find the view again and read its result. A type that
 * matches none of the known constants produces null and no binding. The factory is a lazily
 * created shared instance with no state of its own.
 */
package com.syvitia.crm.module.ticket.dynamicform;

import android.content.Context;
import android.view.View;

import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.model.ticket.bean.FormItem;

import java.util.Arrays;

public class DynamicFormFactory {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_TEXTAREA = "textarea";
    public static final String TYPE_HIDDEN = "hidden";
    public static final String TYPE_DATETIME = "datetime";
    public static final String TYPE_SELECT = "select";
    public static final String TYPE_FILE = "file";

    public static final String FILTER_REQUIRED = "required";
    public static final String FILTER_EMAIL = "email";
    public static final String FILTER_PHONE = "phone";
    public static final String FILTER_IMAGE = "image";

    private static DynamicFormFactory instance;

    /**
     * The first call creates the instance inside a lock on the class; later calls return that same
     * object.
     */
    public static DynamicFormFactory getInstance(){
        if(instance == null){
            synchronized (DynamicFormFactory.class){
                if(instance == null){
                    instance = new DynamicFormFactory();
                }
            }
        }
        return instance;
    }




    /**
     * The type checks are independent ifs, but the type strings all differ, so at most one of them
     * matches. The boolean passed to DynamicFormText is true for text and false for textarea.
     */
    public View createView(Context context, FormItem formItem){
        String type = formItem.getType();
        View newView = null;
        if(TYPE_TEXT.equals(type)){
            newView = new DynamicFormText(context, true);
        }
        if(TYPE_TEXTAREA.equals(type)){
            newView = new DynamicFormText(context, false);
        }
        // A hidden field is a text view that is set to GONE. It still gets an id, so the builder
        // finds it and reads its value.
        if (TYPE_HIDDEN.equals(type)){
            newView = new DynamicFormText(context, true);
            newView.setVisibility(View.GONE);
        }
        if(TYPE_DATETIME.equals(type)){
            newView = new DynamicFormDateTimePicker(context);
        }
        if(TYPE_SELECT.equals(type)){
            newView = new DynamicFormSelectView(context);
        }
        if(TYPE_FILE.equals(type)){
            newView = new DynamicFormPicturePicker(context);
        }

        if(newView != null){
            // The item id must be numeric, or parseInt throws. The cast assumes every view created
            // above implements DynamicFormView.
            newView.setId(Integer.parseInt(formItem.getId()));
            bindView(type, formItem.getTitle(), formItem.getTips(),formItem.getFilter(), formItem.getOptions(), (DynamicFormView) newView);

        }

        return newView;
    }




    private void bindView(String type, String title, String hintResult, String[] filters, String[] resultItems, DynamicFormView formView){
        formView.setTitle(title);
        formView.setHintResult(hintResult);

        // With no options, the view still receives a one-element list holding an empty string, so
        // setResults never gets an empty list.
        if(resultItems != null && resultItems.length>0){
            formView.setResults(Arrays.asList(resultItems));
        } else {
            formView.setResults(Arrays.asList(""));
        }

        // For hidden fields the tips text is also preset as the result, so that text is what the
        // builder later submits.
        if (TYPE_HIDDEN.equals(type)){
            formView.setResult(hintResult);
        }
        // Each recognized filter only switches its flag on, and unknown filter strings are
        // ignored; each filter is logged.
        if(filters != null && filters.length>0){
            IGGLogUtils.printInfo("filters != null && filters.length > 0 ");
            for(String filter : filters){
                IGGLogUtils.printInfo("filter:" + filter);
                if(FILTER_REQUIRED.equals(filter)){
                    formView.setFilterRequired(true);
                }
                if(FILTER_EMAIL.equals(filter)){
                    formView.setFilterEmail(true);
                }
                if(FILTER_PHONE.equals(filter)){
                    formView.setFilterPhone(true);
                }
                if(FILTER_IMAGE.equals(filter)){
                    formView.setFilterImage(true);
                }
            }
        }

    }

}
