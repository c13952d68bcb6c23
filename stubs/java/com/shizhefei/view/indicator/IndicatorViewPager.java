/*
 * Stand-in for com.shizhefei.view.indicator.IndicatorViewPager (the shizhefei indicator library,
 * which no registry serves): joins a ScrollIndicatorView to a ViewPager. The adapter gives one tab
 * view and one fragment per page; a tap on a tab turns the pager, and a page turn selects its tab
 * and tells the page-change listener.
 */
package com.shizhefei.view.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The two listeners keep tab and page in step: a tap on a tab sets the pager's item, and
 * onPageSelected then reads the indicator's item as pre before setting it. The tab has already
 * moved by then, so after a tap pre equals position. setAdapter installs both adapters from one
 * IndicatorFragmentPagerAdapter and moves the tab to the pager's current page.
 */
public class IndicatorViewPager {

    public interface OnIndicatorPageChangeListener {
        void onIndicatorPageChange(int preItem, int currentItem);
    }

    private final ScrollIndicatorView indicatorView;
    private final ViewPager viewPager;
    private OnIndicatorPageChangeListener pageChangeListener;

    public IndicatorViewPager(ScrollIndicatorView indicatorView, ViewPager viewPager) {
        this.indicatorView = indicatorView;
        this.viewPager = viewPager;
        indicatorView.setOnItemSelectListener(new ScrollIndicatorView.OnItemSelectListener() {
            @Override
            public void onItemSelected(View tab, int select, int preSelect) {
                IndicatorViewPager.this.viewPager.setCurrentItem(select);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int pre = IndicatorViewPager.this.indicatorView.getCurrentItem();
                IndicatorViewPager.this.indicatorView.setCurrentItem(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onIndicatorPageChange(pre, position);
                }
            }
        });
    }

    public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
        viewPager.setAdapter(adapter.getPagerAdapter());
        indicatorView.setAdapter(adapter.getIndicatorAdapter());
        indicatorView.setCurrentItem(viewPager.getCurrentItem());
    }

    public void setOnIndicatorPageChangeListener(OnIndicatorPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /** One tab view and one fragment per page. */
    public static abstract class IndicatorFragmentPagerAdapter {

        private final FragmentPagerAdapter pagerAdapter;

        private final BaseAdapter indicatorAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return IndicatorFragmentPagerAdapter.this.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getViewForTab(position, convertView, parent);
            }
        };

        public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
            pagerAdapter = new FragmentPagerAdapter(fragmentManager) {
                @Override
                public Fragment getItem(int position) {
                    return getFragmentForPage(position);
                }

                @Override
                public int getCount() {
                    return IndicatorFragmentPagerAdapter.this.getCount();
                }

                @Override
                public int getItemPosition(Object object) {
                    return IndicatorFragmentPagerAdapter.this.getItemPosition(object);
                }
            };
        }

        public abstract int getCount();

        public abstract View getViewForTab(int position, View convertView, ViewGroup container);

        public abstract Fragment getFragmentForPage(int position);

        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_UNCHANGED;
        }

        public BaseAdapter getIndicatorAdapter() {
            return indicatorAdapter;
        }

        public PagerAdapter getPagerAdapter() {
            return pagerAdapter;
        }
    }
}
