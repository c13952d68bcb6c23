/*
 * Wraps a caller-owned list of categories and puts a prompt row in front of it, so getCount is one
 * more than the list size and getItem returns null for row 0. The closed spinner and its drop-down
 * use different layouts. For both, bindRow inflates or reuses a row and fills android.R.id.text1
 * with either the prompt resource or the category name.
 */
package com.syvitia.crm.module.ticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitia.crm.R;
import com.syvitia.crm.model.ticket.bean.Category;

import java.util.List;

/**
 * A spinner's ticket categories. Row 0 is the prompt ("please select ..."), so row p shows the
 * category at p - 1.
 */
public class CategoryAdapter extends BaseAdapter {

    private Context context;
    private List<Category> categories;
    /**
     * String resource shown in row 0.
     */
    private int promptResId;

    public CategoryAdapter(Context context, List<Category> categories, int promptResId) {
        this.context = context;
        this.categories = categories;
        this.promptResId = promptResId;
    }

    @Override
    public int getCount() {
        // For example, three categories give four rows: the prompt and then rows 1 to 3.
        return categories.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // null stands for "nothing chosen yet" for callers that read the selection.
        return position == 0 ? null : categories.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, R.layout.custom_spinner_dropdown_item_view);
    }

    private View bindRow(int position, View convertView, ViewGroup parent, int layoutId) {
        // The inflated layout id is kept in the tag. A view made for the closed spinner is
        // therefore never reused for a drop-down row, or the other way round, and a view without a
        // tag is rebuilt.
        if (convertView == null || convertView.getTag() == null || (Integer) convertView.getTag() != layoutId) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            convertView.setTag(layoutId);
        }
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        if (position == 0) {
            textView.setText(promptResId);
        } else {
            textView.setText(categories.get(position - 1).getName());
        }
        return convertView;
    }
}
