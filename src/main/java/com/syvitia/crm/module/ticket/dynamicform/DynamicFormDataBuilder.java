/*
 * Checks and collects what the user entered in a dynamic ticket form. For each form item it finds
 * the item's view by the numeric id that DynamicFormFactory gave it, reads the view's result and
 * applies the required and email filters. It then stores the value back on the item and adds the
 * item to a JSON array. It returns a pair of (success, payload). On failure the payload is a
 * localized message. On success it is a map holding three sub-maps: extra params (an email and the
 * serialized form_data), files and max sizes.
 */
package com.syvitia.crm.module.ticket.dynamicform;

import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.syvitia.crm.R;
import com.syvitia.crm.common.utils.StringUtils;
import com.syvitia.crm.model.ticket.bean.FormItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicFormDataBuilder {
    public static final String MARKER = "-----example---crm";
    public static final String KEY_IMAGE = "image";
    /**
     * Key for the extra-params map; once the loop finishes, that map also holds the email and the
     * "form_data" JSON text.
     */
    public static final String KEY_EXTRA_PARAMS = "extra_parmas";
    public static final String KEY_FILES = "files";
    public static final String KEY_MAX_SIZE = "maxsize";
    public static final String KEY_EMAIL = "email";

    /**
     * Stops at the first item that fails validation and returns a message built from that item's
     * title. Each item id must be a numeric string, or parseInt throws NumberFormatException. Each
     * item that is processed has its value overwritten through setValue before it is serialized.
     */
    public static Pair<Boolean, Object> buildFormData(View formView, List<FormItem> formItems){
        Map<String, Object> results = new HashMap<>();



        if(formView == null || formItems == null || formItems.size()<=0){
            return new Pair<>(false, "formItems is null");
        }
        Map<String, String> extraParmas = new HashMap<>();
        // The email key is set to an empty string up front, so it is present even when no field
        // has the email filter; a later valid email field overwrites an earlier one.
        extraParmas.put(KEY_EMAIL, "");
        Map<String, String> files = new HashMap<>();
        Map<String, String> maxSizes = new HashMap<>();
        results.put(KEY_EXTRA_PARAMS, extraParmas);
        results.put(KEY_FILES, files);
        results.put(KEY_MAX_SIZE, maxSizes);


        Gson gson = new Gson();
        JsonArray formJsonArray = new JsonArray();
        for(FormItem formItem : formItems){
            // Items whose view is not found in the form are skipped entirely: they are neither
            // validated nor added to form_data.
            View view = formView.findViewById(Integer.parseInt(formItem.getId()));
            if(view == null){
                continue;
            }
            // Any view found under a form id must implement DynamicFormView, or this cast throws
            // ClassCastException.
            DynamicFormView formChildView = (DynamicFormView) view;
            String[] filter = formItem.getFilter();
            boolean isRequired = false;
            // An item is required when any of its filter strings equals "required"; other filter
            // values do not affect this flag.
            if(filter != null && filter.length>0){
                for(String f : filter){
                    if(DynamicFormFactory.FILTER_REQUIRED.equals(f)){
                        isRequired = true;
                    }
                }
            }
            String result = formChildView.getResult();

            //是否是必填，且填写
            if(isRequired && StringUtils.isEmpty(result)){
                return new Pair<>(false, String.format(formView.getContext().getString(R.string.form_uncomplete_tip), formItem.getTitle()));
            }

            String formType = formItem.getType();
            //text || textarea || hidden || datetime
            if(DynamicFormFactory.TYPE_TEXT.equals(formType)
                    || DynamicFormFactory.TYPE_TEXTAREA.equals(formType)
                    || DynamicFormFactory.TYPE_HIDDEN.equals(formType)
                    || DynamicFormFactory.TYPE_DATETIME.equals(formType)){
                // The email check runs only for the text-like types, and only for items that carry
                // the email filter; a valid address is also copied into the extra params.
                if(filter != null && filter.length>0){
                    for(String f : filter){
                        if(DynamicFormFactory.FILTER_EMAIL.equals(f)){
                            if(!StringUtils.isEmail(result)){
                                return new Pair<>(false, String.format(formView.getContext().getString(R.string.email_format_error), formItem.getTitle()));
                            } else {
                                extraParmas.put(KEY_EMAIL, result);
                            }
                        }
                    }
                }

                formItem.setValue(result);
                formJsonArray.add(gson.toJsonTree(formItem));
            }


            // Select results are stored unchanged, without any format check.
            if(DynamicFormFactory.TYPE_SELECT.equals(formType)){
                formItem.setValue(result);
                formJsonArray.add(gson.toJsonTree(formItem));
            }


            //file
            if(DynamicFormFactory.TYPE_FILE.equals(formType)){
                // Every file item writes the same "maxsize" key, so when several file items are
                // processed the last one's size is kept.
                maxSizes.put(KEY_MAX_SIZE, "" + formItem.getMaxsize());
                // Worked example: the result "a.jpg,,b.jpg" splits into ["a.jpg","","b.jpg"]. The
                // empty entry at index 1 is skipped, so files gets image0=a.jpg and image2=b.jpg,
                // and sb becomes "image0,image2,".
                String[] paths = result.split(",");
                StringBuilder sb = new StringBuilder("");
                if(paths != null && paths.length>0){
                    for(int i=0; i<paths.length; i++){
                        if(TextUtils.isEmpty(paths[i])){
                            continue;
                        }
                        files.put(KEY_IMAGE+i, paths[i]);
                        sb.append(KEY_IMAGE+i+",");
                    }
                }
                // Removes the trailing comma. When no path was added, sb is empty and is left as
                // is, so the item's value becomes "".
                if(sb.length()>1){
                    sb.deleteCharAt(sb.length()-1);
                }
                formItem.setValue(sb.toString());
                formJsonArray.add(gson.toJsonTree(formItem));
            }

        }
        // Added after the loop so that the array holds every item processed, serialized as JSON
        // text inside the extra params map.
        extraParmas.put("form_data", formJsonArray.toString());
        return new Pair<>(true, results);
    }

}
