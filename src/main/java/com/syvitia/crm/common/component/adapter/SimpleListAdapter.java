/*
 * Adapts the same TextItem list as GeneralListAdapter to rows of a simpler layout, showing each
 * item's text parsed as HTML and a link icon that the constructor can hide. Unlike
 * GeneralListAdapter it sets no line limit and never adjusts row height; views are recycled
 * through a holder kept in the view's tag. A null list is treated as empty.
 */
package com.syvitia.crm.common.component.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitia.crm.R;

import java.util.List;

public class SimpleListAdapter extends BaseAdapter {

    private Context context;
    private List<GeneralListAdapter.TextItem> items;
    private boolean showLink;
    
    
    public SimpleListAdapter(Context context, List<GeneralListAdapter.TextItem> items) {
        this.context = context;
        this.items = items;
        // The two-argument constructor always shows the link icon.
        this.showLink = true;
    }

    public SimpleListAdapter(Context context, List<GeneralListAdapter.TextItem> items,boolean showLink) {
        this.context = context;
        this.items = items;
        this.showLink = showLink;
    }
    
    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SimpleViewHolder holder;
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.igg_simple_general_list_item, null);
            holder = new SimpleViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.tv_info_text);
            holder.linkView = (ImageView) view.findViewById(R.id.iv_link);
            view.setTag(holder);
        } else {
            // Recycled rows reuse the holder built at inflation, skipping the findViewById
            // lookups.
            holder = (SimpleViewHolder) view.getTag();
        }
        if (showLink) {
            holder.linkView.setVisibility(View.VISIBLE);
        }else {
            holder.linkView.setVisibility(View.GONE);
        }
        
        // Html.fromHtml interprets the text as HTML markup, so tags in it are rendered rather than
        // shown literally.
        holder.textView.setText(Html.fromHtml(items.get(position).getTextContent()));
        return view;
    }

    private static final class SimpleViewHolder {
        public TextView  textView;
        public ImageView linkView;
    }
}
