/*
 * Builds a picker with a gray tip line above a row of three equal-width picture slots, each an
 * 80dp image with a delete badge overlapping its right edge. Tapping a slot stores its index in
 * selectedIndex and calls the registered listener; the caller is then expected to call setPic with
 * a local file path. setPic stores the path in picPaths at that index, loads it through
 * ImageLoader, shows the slot's delete badge and reveals the next slot as an add button. A delete
 * clears its slot, packs the remaining paths to the front and redraws every slot. getContent joins
 * the stored paths with SEPARATOR.
 */
package com.syvitia.crm.common.component.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitia.crm.R;
import com.syvitia.crm.common.utils.DisplayUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择组件
 * @ClassName PicturePickView 
 *
 */
public class PicturePickView extends LinearLayout implements View.OnClickListener {

    /**
     * Placed between stored paths by getContent, so a caller can split the result on it.
     */
    public static final String SEPARATOR = ",";

    private static final int PIC_WIDTH = DisplayUtils.dpToPx(80);
    private static final int PIC_HEIGHT = DisplayUtils.dpToPx(80);
    private static final int TIP_BOTTOM_MARGIN = DisplayUtils.dpToPx(15);

    /**
     * Every picture view gets this same id so the delete badge's RIGHT_OF rule can point at it;
     * each slot is its own RelativeLayout, so the rule only resolves among that slot's two
     * children.
     */
    private static final int PIC_VIEW_ID = 100000;

    private TextView tipView;
    private LinearLayout picRow;
    private ImageView pic1View, pic2View, pic3View;
    private ImageView delete1View, delete2View, delete3View;
    /**
     * One entry per slot, indexes 0 to 2, with null marking an empty slot; after a delete the
     * non-null entries sit at the front.
     */
    private String[] picPaths = new String[3];
    /**
     * Written by onClick and read by setPic, so it decides which slot the next picture goes into;
     * it starts at 0.
     */
    private int selectedIndex;
    private OnPicItemClickListener picItemClickListener;

    public PicturePickView(Context context) {
        super(context);
        init();
    }

    public PicturePickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Leaves slot 1 showing the add icon with no badge, and slots 2 and 3 INVISIBLE rather than
     * GONE, so they keep their space and the row stays split into three columns.
     */
    private void init() {
        setOrientation(VERTICAL);
        Context context = getContext();

        tipView = new TextView(context);
        tipView.setTextColor(Color.GRAY);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = TIP_BOTTOM_MARGIN;
        addView(tipView, lp);

        picRow = new LinearLayout(context);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // This margin is in raw pixels, unlike the other margins, which go through dpToPx.
        lp.topMargin = 20;
        addView(picRow, lp);

        Pair<ImageView, ImageView> pair = createPicItem();
        pic1View = pair.first;
        delete1View = pair.second;
        delete1View.setVisibility(INVISIBLE);
        pic1View.setOnClickListener(this);
        delete1View.setOnClickListener(deleteClickListener);

        pair = createPicItem();
        pic2View = pair.first;
        delete2View = pair.second;
        pic2View.setVisibility(INVISIBLE);
        delete2View.setVisibility(INVISIBLE);
        pic2View.setOnClickListener(this);
        delete2View.setOnClickListener(deleteClickListener);

        pair = createPicItem();
        pic3View = pair.first;
        delete3View = pair.second;
        pic3View.setVisibility(INVISIBLE);
        delete3View.setVisibility(INVISIBLE);
        pic3View.setOnClickListener(this);
        delete3View.setOnClickListener(deleteClickListener);
    }

    /**
     * Appends one slot to picRow, so it must run after picRow is created; width 0 with weight 1
     * gives each of the three slots an equal third of the row.
     */
    private Pair<ImageView, ImageView> createPicItem() {
        Context context = getContext();

        RelativeLayout.LayoutParams rlp;

        RelativeLayout rl = new RelativeLayout(context);

        ImageView picIV = new ImageView(context);
        picIV.setId(PIC_VIEW_ID);
        picIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        picIV.setImageResource(R.drawable.icon_addpic_unfocused);
        rlp = new RelativeLayout.LayoutParams(PIC_WIDTH, PIC_HEIGHT);
        rlp.topMargin = DisplayUtils.dpToPx(10);
        rl.addView(picIV, rlp);


        ImageView deleteIV = new ImageView(context);
        deleteIV.setImageResource(R.drawable.delete);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.RIGHT_OF, PIC_VIEW_ID);
        // The negative margin pulls the badge 10dp back over the picture's right edge so the two
        // overlap.
        rlp.leftMargin = -DisplayUtils.dpToPx(10);
        rl.addView(deleteIV, rlp);

        LayoutParams llp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        llp.weight = 1;
        picRow.addView(rl, llp);

        return new Pair<ImageView, ImageView>(picIV, deleteIV);
    }

    /**
     * A null or empty tip is ignored, so the earlier text stays.
     */
    public void setTip(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
        }
    }

    public TextView getTipView() {
        return tipView;
    }

    /**
     * Paths are kept in slot order and the trailing separator is cut off, so {"a", null, "c"}
     * gives "a,c", and all-null slots give an empty string.
     */
    public String getContent() {
        StringBuilder sb = new StringBuilder("");
        for (String path : picPaths) {
            if (path != null) {
                sb.append(path).append(SEPARATOR);
            }
        }
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public void setOnPicItemClickListener(OnPicItemClickListener listener) {
        this.picItemClickListener = listener;
    }

    private void loadImage(ImageView imageView, String localImagePath) {
        String imageUrl = "file://" + localImagePath;
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
    }

    /**
     * Overwrites whatever path the selected slot held, then makes the next slot's picture view
     * visible with its add icon so another picture can be chosen; the third slot has no next slot
     * to reveal.
     */
    public void setPic(String path) {
        picPaths[selectedIndex] = path;

        switch (selectedIndex) {
            case 0:
                loadImage(pic1View, path);

                delete1View.setVisibility(VISIBLE);
                pic2View.setVisibility(VISIBLE);
                break;
            case 1:
                loadImage(pic2View, path);

                delete2View.setVisibility(VISIBLE);
                pic3View.setVisibility(VISIBLE);
                break;
            case 2:
                loadImage(pic3View, path);

                delete3View.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Only the three picture views use this listener, so exactly one branch sets selectedIndex
     * before the callback runs.
     */
    @Override
    public void onClick(View v) {
        if (v == pic1View) {
            selectedIndex = 0;
        }
        if (v == pic2View) {
            selectedIndex = 1;
        }
        if (v == pic3View) {
            selectedIndex = 2;
        }

        if (picItemClickListener != null) {
            picItemClickListener.onPicItemClick(this);
        }
    }

    /**
     * Handles all three delete badges: it empties the tapped slot, then rebuilds every slot from
     * the packed path list.
     */
    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == delete1View) {
                pic1View.setVisibility(INVISIBLE);
                pic1View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[0] = null;
                delete1View.setVisibility(INVISIBLE);
            }
            if (v == delete2View) {
                pic2View.setVisibility(INVISIBLE);
                pic2View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[1] = null;
                delete2View.setVisibility(INVISIBLE);
            }
            if (v == delete3View) {
                pic3View.setVisibility(INVISIBLE);
                pic3View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[2] = null;
                delete3View.setVisibility(INVISIBLE);
            }

            // Compact the remaining pictures to the front
            List<String> shownPathList = new ArrayList<String>();
            // Copies the non-empty paths in order and nulls the whole array, so the loop below can
            // write them back starting at index 0.
            for (int i = 0; i < picPaths.length; i++) {
                if (!TextUtils.isEmpty(picPaths[i])) {
                    shownPathList.add(picPaths[i]);
                }
                picPaths[i] = null;
            }

            // With paths {"a","b","c"} and the middle badge tapped: the list is [a,c], shownCount
            // is 2, slots 0 and 1 show a and c, and slot 2 becomes the add button. If the last
            // picture is deleted, shownCount is 0, slot 0 becomes the add button and slots 1 and 2
            // are hidden.
            int shownCount = shownPathList.size();
            for (int i = 0; i < shownCount; i++) {
                picPaths[i] = shownPathList.get(i);
                showPicAt(i);
            }

            for (int i = shownCount; i < picPaths.length; i++) {
                if (i == shownCount) {
                    showAddButton(i);
                } else {
                    resetItem(i);
                }
            }
        }
    };

    /**
     * Reads the path from picPaths, so the entry must be filled before the call, as the delete
     * listener does. It also makes the following slot's picture view visible.
     */
    private void showPicAt(int index) {
        switch (index) {
            case 0:
                pic1View.setVisibility(VISIBLE);
                loadImage(pic1View, picPaths[index]);

                delete1View.setVisibility(VISIBLE);

                pic2View.setVisibility(VISIBLE);
                break;
            case 1:
                pic2View.setVisibility(VISIBLE);
                loadImage(pic2View, picPaths[index]);

                delete2View.setVisibility(VISIBLE);

                pic3View.setVisibility(VISIBLE);
                delete3View.setVisibility(VISIBLE);
                break;
            case 2:
                pic3View.setVisibility(VISIBLE);
                loadImage(pic3View, picPaths[index]);

                delete3View.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Hides both views of the slot, restores the placeholder icon and clears the path, leaving the
     * slot blank but still taking its column.
     */
    private void resetItem(int index) {

        switch (index) {
            case 0:
                pic1View.setVisibility(INVISIBLE);
                pic1View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[0] = null;

                delete1View.setVisibility(INVISIBLE);
                break;
            case 1:
                pic2View.setVisibility(INVISIBLE);
                pic2View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[1] = null;

                delete2View.setVisibility(INVISIBLE);
                break;
            case 2:
                pic3View.setVisibility(INVISIBLE);
                pic3View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[2] = null;

                delete3View.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Shows the slot with only its placeholder icon and no badge; tapping it selects this index
     * for the next setPic.
     */
    private void showAddButton(int index) {
        switch (index) {
            case 0:
                pic1View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[0] = null;
                pic1View.setVisibility(VISIBLE);
                delete1View.setVisibility(INVISIBLE);
                break;
            case 1:
                pic2View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[1] = null;
                pic2View.setVisibility(VISIBLE);
                delete2View.setVisibility(INVISIBLE);
                break;
            case 2:
                pic3View.setImageResource(R.drawable.icon_addpic_unfocused);
                picPaths[2] = null;
                pic3View.setVisibility(VISIBLE);
                delete3View.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Receives the PicturePickView itself; selectedIndex has already been updated when this is
     * called.
     */
    public interface OnPicItemClickListener {
        public void onPicItemClick(View view);
    }
}
