/*
 * Shows a fixed layout titled with the pay string, keeps the inflated view when the view is
 * re-created, and hides the container's search control each time it resumes.
 */
package com.syvitia.crm.module.ticket.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvitia.crm.R;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;

public class OrderBriefFragment extends IGGBaseMenuFragment {

    private View rootView = null;

    @Override
    public String getTitle() {
        return getString(R.string.pay);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The first inflated view is kept and handed back on later calls, so the layout is built
        // only once per fragment instance.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_order_brief, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getContainerActivity().setSearchVisible(false);
    }
}
