/*
 * Builds a five-field ticket form from JSON items, adds the view made for each item to one layout,
 * and reads the layout back with DynamicFormDataBuilder.buildFormData three times as fields are
 * filled in. The first pass fails on the empty required field. The second fails on the email
 * value. The third succeeds, and the map it returns is checked for the email, the picture, maxsize
 * and the form_data array. The items list and the layout are built side by side in the same order,
 * which the checks by index at the end rely on.
 */
package com.syvitia.crm.module.ticket.dynamicform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.util.Pair;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.syvitia.crm.common.component.view.PicturePickView;
import com.syvitia.crm.model.ticket.bean.FormItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A category's form as the ticket page builds it (DynamicFormFactory) and reads it back
 * (DynamicFormDataBuilder): required fields, the email format, hidden values and pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicFormRulesTest {

    @Test
    @SuppressWarnings("unchecked")
    public void requiredFieldsAndEmailFormatAreChecked() {
        Context context = RuntimeEnvironment.getApplication();
        // IGGContainerActivity sets the image loader up before any form is shown.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        List<FormItem> items = new ArrayList<>();
        LinearLayout form = new LinearLayout(context);
        // The JSON uses single quotes and unquoted keys, which Gson's fromJson accepts because it
        // parses leniently.
        for (String json : new String[] {
                "{id:'1',type:'text',title:'Order number',filter:['required']}",
                "{id:'2',type:'text',title:'Email',filter:['email']}",
                "{id:'3',type:'hidden',title:'Build',tips:'1.2.3'}",
                "{id:'4',type:'select',title:'Server',options:['Ruby','Jade']}",
                "{id:'5',type:'file',title:'Receipt',maxsize:512}"}) {
            FormItem item = new Gson().fromJson(json, FormItem.class);
            items.add(item);
            // The lookups below by numbers 1, 2 and 5 expect each created view to take its item's
            // id as its view id.
            form.addView(DynamicFormFactory.getInstance().createView(context, item));
        }

        // Nothing is filled in yet, so the failure reported is the required Order number field,
        // and second holds the message text.
        Pair<Boolean, Object> result = DynamicFormDataBuilder.buildFormData(form, items);
        assertFalse(result.first);
        assertEquals("Please fill in: Order number", result.second);

        ((DynamicFormView) form.findViewById(1)).setResult("GPA.42");
        ((DynamicFormView) form.findViewById(2)).setResult("player@mail");
        result = DynamicFormDataBuilder.buildFormData(form, items);
        assertFalse(result.first);
        assertEquals("Please enter a valid email address.", result.second);

        ((DynamicFormView) form.findViewById(2)).setResult("player@mail.example");
        ((PicturePickView) form.findViewById(5)).setPic("/sdcard/receipt.png");
        result = DynamicFormDataBuilder.buildFormData(form, items);
        assertTrue(result.first);
        // On success, second is a map of named groups rather than a message, hence the unchecked
        // cast allowed on the method.
        Map<String, Map<String, String>> data = (Map<String, Map<String, String>>) result.second;
        assertEquals("player@mail.example", data.get("extra_parmas").get("email"));
        // The picture path is filed under files as image0, and the file item's maxsize 512 comes
        // back as the string "512" in its own group.
        assertEquals("/sdcard/receipt.png", data.get("files").get("image0"));
        assertEquals("512", data.get("maxsize").get("maxsize"));
        // form_data is JSON text with one entry per item, in item order. The hidden item sends its
        // tips 1.2.3. The select, with no choice made, sends its first option Ruby. The file item
        // sends its files key image0, not the path.
        JsonArray sent = JsonParser.parseString(data.get("extra_parmas").get("form_data")).getAsJsonArray();
        assertEquals(5, sent.size());
        assertEquals("1.2.3", sent.get(2).getAsJsonObject().get("value").getAsString());
        assertEquals("Ruby", sent.get(3).getAsJsonObject().get("value").getAsString());
        assertEquals("image0", sent.get(4).getAsJsonObject().get("value").getAsString());
    }
}
