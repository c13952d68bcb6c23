/*
 * Adapts a list of TextItem objects to rows that show each item's text parsed as HTML, with an
 * optional link icon. Rows are recycled through a ViewHolder stored as the view's tag. The first
 * time a newly inflated row is drawn, a one-shot pre-draw check lets its text view grow to wrap
 * its content when the text is taller than DEFAULT_CONTENT_HEIGHT. A null list is treated as
 * empty.
 */
package com.syvitia.crm.common.component.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitia.crm.R;
import com.syvitia.crm.common.utils.DisplayUtils;
import com.syvitia.crm.common.utils.IGGLogUtils;

import java.util.List;

public class GeneralListAdapter extends BaseAdapter
{
    public static final String             ITEM_TITLE = "ItemTitle";

    public static final int DEFAULT_MAX_LINES = 2;
    /**
     * Result of DisplayUtils.dpToPx(75), computed once when the class is loaded; rows whose text
     * is taller switch to wrap_content.
     */
    public static final int DEFAULT_CONTENT_HEIGHT = DisplayUtils.dpToPx(75);
    
    private Context                        context;
    private List<TextItem>                 items;
    private boolean showLink;
    private int maxLines = DEFAULT_MAX_LINES;

    public GeneralListAdapter(Context context, List<TextItem> items) {
        this.context = context;
        this.items = items;
        this.showLink = true;                         
    }
    
    public GeneralListAdapter(Context context, List<TextItem> items,boolean showLink) {
        this.context = context;
        this.items = items;
        this.showLink = showLink;
    }
    
    /**
     * Applied only when a row is inflated, so rows already created keep the old limit; call it
     * before the list is shown.
     */
    public void setLines(int maxLines) {
    	this.maxLines = maxLines;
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.igg_general_list_item, null);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.tv_info_text);
            holder.textView.setMaxLines(maxLines);
            holder.linkView = (ImageView) view.findViewById(R.id.iv_link);
            
			final TextView textView = holder.textView;
			// The listener removes itself on its first run, so the height check happens once per
			// inflated row, on the text that row first shows; text later bound to the recycled row
			// is not rechecked.
			holder.textView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				
				@Override
				public boolean onPreDraw() {
					textView.getViewTreeObserver().removeOnPreDrawListener(this);

					int lineCount = textView.getLineCount();
					int lineHeight = textView.getLineHeight();
					// For example, if DEFAULT_CONTENT_HEIGHT works out to 150 px, 4 lines of 40 px
					// give 160 px and the height becomes wrap_content; 3 lines give 120 px and the
					// height is left as it is.
					int sumHeight = lineCount * lineHeight;
					
					// Let the text view grow when its content is taller than the default height
					if (sumHeight > DEFAULT_CONTENT_HEIGHT) {
						ViewGroup.LayoutParams params = textView.getLayoutParams();
		                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		                textView.setLayoutParams(params);
		                textView.requestLayout();
					}
					
					IGGLogUtils.printInfo("lineCount:" + lineCount + ",lineHeight:" + lineHeight);
					IGGLogUtils.printInfo("DEFAULT_CONTENT_HEIGHT:" + DEFAULT_CONTENT_HEIGHT + 
							",sumHeight:" + sumHeight);
					
					// Returning false cancels this draw pass, so the row is drawn again after the
					// relayout requested above.
					return false;
				}
			});
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // showLink is fixed per adapter by the constructor; only the three-argument constructor
        // can hide the icon.
        if (showLink) {
        	holder.linkView.setVisibility(View.VISIBLE);
        }else {
        	holder.linkView.setVisibility(View.GONE);
		}
        
        holder.textView.setText(Html.fromHtml(items.get(position).getTextContent()));
        return view;
    }

    private static final class ViewHolder
    {
        public TextView  textView;
        public ImageView linkView;
    }
    
    /**
     * The base getTextContent returns an empty string, so rows show text only for subclasses that
     * override it.
     */
    public static class TextItem {
        public String getTextContent() {
        	return "";
        }
        
    }
}
