package com.syvitia.crm.common.component.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.syvitia.crm.module.IGGContainerActivity;

/**
 * A page of the CRM container: it gives the container its title and the view for the title bar's
 * menu slot each time it comes to the front.
 */
public abstract class IGGBaseMenuFragment extends Fragment {

    /**
     * Kept from onAttach, so replies that arrive after the page has left still find the activity.
     */
    private Activity hostActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity, or this cast throws.
        hostActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume sets the title and menu again, so the page in front owns the title bar.
        IGGContainerActivity containerActivity = getContainerActivity();
        containerActivity.setTitleText(getTitle());
        containerActivity.changeMenu(getMenuView());
        containerActivity.setMenuVisible(true);
    }

    public abstract String getTitle();

    /**
     * The view shown in the title bar's menu slot while this page is in front; null leaves it empty.
     */
    public View getMenuView() {
        return null;
    }

    public View getHeaderView() {
        return null;
    }

    public Activity getHostActivity() {
        return hostActivity;
    }

    public IGGContainerActivity getContainerActivity() {
        // Needs an IGGContainerActivity host; gives null before onAttach.
        return (IGGContainerActivity) hostActivity;
    }

    /**
     * Model callbacks come on other threads; their view work is handed to the host's UI thread.
     */
    public void runOnUiThread(Runnable action) {
        // Before onAttach the action is dropped.
        if (hostActivity != null) {
            hostActivity.runOnUiThread(action);
        }
    }
}
