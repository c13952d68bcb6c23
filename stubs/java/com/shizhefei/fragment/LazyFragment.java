/*
 * Stand-in for com.shizhefei.fragment.LazyFragment (the shizhefei indicator library, which no
 * registry serves). A support Fragment whose content is built in onCreateViewLazy: at once when the
 * argument "intent_boolean_lazyLoad" is false, else when the page is first shown to the user.
 */
package com.shizhefei.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * onCreateViewLazy runs once per view, guarded by created, which onDestroyView clears along with
 * the root. onResumeLazy follows only while resumed. setContentView needs a live root, so call it
 * from onCreateViewLazy.
 */
public class LazyFragment extends Fragment {

    public static final String INTENT_BOOLEAN_LAZYLOAD = "intent_boolean_lazyLoad";

    private LayoutInflater inflater;
    private FrameLayout rootView;
    private Bundle savedState;
    private boolean lazyLoad = true;
    private boolean created;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        savedState = savedInstanceState;
        if (getArguments() != null) {
            lazyLoad = getArguments().getBoolean(INTENT_BOOLEAN_LAZYLOAD, true);
        }
        rootView = new FrameLayout(inflater.getContext());
        if (!lazyLoad || getUserVisibleHint()) {
            createLazy();
        }
        return rootView;
    }

    private void createLazy() {
        created = true;
        onCreateViewLazy(savedState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null && !created) {
            createLazy();
            if (isResumed()) {
                onResumeLazy();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (created) {
            onResumeLazy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (created) {
            onDestroyViewLazy();
        }
        created = false;
        rootView = null;
    }

    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    protected void onResumeLazy() {
    }

    protected void onDestroyViewLazy() {
    }

    public void setContentView(int layoutResID) {
        rootView.removeAllViews();
        inflater.inflate(layoutResID, rootView, true);
    }

    public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }
}
