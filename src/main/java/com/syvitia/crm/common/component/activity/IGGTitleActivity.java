/*
 * Hosts a screen with a title bar (back button, title text and an optional menu area) over a
 * content frame, and routes both setContentView and fragments into that frame. Subclasses supply
 * the menu through getMenuView and getMenuClickIds, and taps on those ids come back through
 * onMenuClick. The back button and the system back key pop the fragment back stack while it holds
 * more than one entry, popping a second entry when popTwice is set, and finish the activity
 * otherwise. The listener registered in onCreate also finishes the activity whenever the back
 * stack becomes empty.
 */
package com.syvitia.crm.common.component.activity;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitia.crm.R;
import com.syvitia.crm.common.utils.IGGLogUtils;

public class IGGTitleActivity extends IGGBaseActivity implements FragmentManager.OnBackStackChangedListener,
                                                                View.OnClickListener {

    private TextView            titleView;
    private ImageView           backButton;
    private RelativeLayout      menuLayout;
    private FrameLayout         contentLayout;
    private boolean             popTwice;

    private FragmentManager     fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Calls the superclass version because this class's own setContentView overloads put views
        // into contentLayout, which is not looked up until initViews runs below.
        super.setContentView(R.layout.activity_faq_title);
        fragmentManager = getSupportFragmentManager();
        // Registered here so onBackStackChanged can finish the activity once the last entry is
        // popped.
        fragmentManager.addOnBackStackChangedListener(this);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        menuLayout = (RelativeLayout) findViewById(R.id.rl_menu);
        contentLayout = (FrameLayout) findViewById(R.id.fl_content);
        backButton.setOnClickListener(this);
        // On Lollipop and later the back icon is wrapped in a ripple that uses
        // back_bt_ripple_color in the pressed state and 0 (transparent) in every other state; if
        // building it throws, the exception is only printed and no icon is set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                backButton.setImageDrawable(new RippleDrawable(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_pressed }, new int[0] },
                                                                                  new int[] {
                                                                                      getResources().getColor(R.color.back_bt_ripple_color),
                                                                                      0 }),
                                                               getResources().getDrawable(R.drawable.back),
                                                               null));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            backButton.setImageDrawable(getResources().getDrawable(R.drawable.back));
        }
        // Runs last because it needs menuLayout, found above.
        initMenu();
    }

    private void initMenu() {
        View menuView = getMenuView();
        // When the subclass gives no menu view, the menu area keeps its layout contents and no
        // click ids are wired.
        if (menuView != null) {
            menuLayout.removeAllViews();
            menuLayout.addView(menuView);
            int[] menuIds = getMenuClickIds();
            if (menuIds != null && menuIds.length > 0) {
                for (int i = 0; i < menuIds.length; ++i) {
                    // Every id must exist inside menuView, since the findViewById result is used
                    // directly; each listener forwards only the clicked view's id, so one
                    // onMenuClick override handles all menu items.
                    menuView.findViewById(menuIds[i]).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onMenuClick(v.getId());
                        }
                    });
                }
            }
        }
    }

    /**
     * Swaps the menu area's view, or empties it when menuView is null; unlike initMenu it attaches
     * no click listeners, so the caller wires them.
     */
    public void changeMenu(View menuView) {
        menuLayout.removeAllViews();
        if(menuView != null) {
            menuLayout.addView(menuView);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_back) {
            IGGLogUtils.printInfo("BackStack", "BackStackEntryCount:"
                                               + fragmentManager.getBackStackEntryCount());
            // For example, with two entries a tap pops one and the screen stays; with one entry or
            // none the activity finishes.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
                // With popTwice set, three entries drop to one in a single tap; popBackStack is
                // asynchronous, so both pops are queued against the count read above.
                if (popTwice) {
                    fragmentManager.popBackStack();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            finish();
        }
        fragmentManager.popBackStack();
        if (popTwice) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Hooks for subclasses; the defaults give no menu and ignore menu clicks.
     */
    protected void onMenuClick(int menuId) {
    }

    protected View getMenuView() {
        return null;
    }

    protected int[] getMenuClickIds() {
        return null;
    }

    /**
     * Affects only the back button and the system back key; popBackStack below always pops a
     * single entry.
     */
    public void setPopTwice(boolean twice) {
        popTwice = twice;
    }

    public void popBackStack() {
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    public int getBackStackEntryCount() {
        return fragmentManager.getBackStackEntryCount();
    }

    public void setTitleText(CharSequence title) {
        if (title != null) {
            titleView.setText(title);
        }
    }

    public void setTitleText(int titleId) {
        titleView.setText(titleId);
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    public void showTitle() {
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * All three overloads clear contentLayout first, so each call replaces the previous content
     * rather than stacking on it, while the title bar stays in place.
     */
    @Override
    public void setContentView(int layoutId) {
        contentLayout.removeAllViews();
        LayoutInflater.from(this).inflate(layoutId, contentLayout);
    }

    @Override
    public void setContentView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLayout.removeAllViews();
        contentLayout.addView(view, params);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replaces the fragment currently held in fl_content, the same frame the setContentView
        // overloads fill.
        transaction.replace(R.id.fl_content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // commit only schedules the transaction, so the logged count may not yet include the entry
        // this call adds.
        IGGLogUtils.printInfo("BackStack", "BackStackEntryCount:"
                                           + fragmentManager.getBackStackEntryCount());
    }

    public void detachFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.detach(fragment);
        transaction.commit();
    }

    @Override
    public void onBackStackChanged() {
        // Reached when pops empty the stack, for example popTwice taking two entries down to none.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            finish();
        }
    }
}
