package com.syvitia.crm.module.faq;

import android.view.LayoutInflater;
import android.view.View;

import com.syvitia.crm.IGGMessageManager;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;
import com.syvitia.crm.module.Constant;
import com.syvitia.crm.module.IGGContainerActivity;

/**
 * An FAQ page: titled by its description, with the search button in the title bar's menu slot.
 */
public abstract class FAQBaseFragment extends IGGBaseMenuFragment implements View.OnClickListener {

    private View menuView;

    public abstract String getDescription();

    @Override
    public String getTitle() {
        return getDescription();
    }

    @Override
    public View getMenuView() {
        // Inflated once and reused, so the click listener is set only once. It has no parent
        // because the title bar adds it.
        if (menuView == null) {
            menuView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_activity_faq_search, null);
            menuView.findViewById(R.id.ib_search).setOnClickListener(this);
        }
        return menuView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onVisible runs after super.onResume, on every return to the front, not just the first.
        onVisible();
    }

    /**
     * Runs each time the page comes to the front, after its title and menu are set.
     */
    public void onVisible() {
    }

    @Override
    public void onClick(View v) {
        // Subclasses that override onClick must call super, or the search button stops working.
        if (v.getId() == R.id.ib_search) {
            IGGContainerActivity.ContainerNavigator.getInstance().showFaqSearch(this);
        }
    }

    public IGGContainerActivity getActivityNavigator() {
        return getContainerActivity();
    }

    public void showSearchButton() {
        // Needs a container activity; call this only while the page is attached.
        getContainerActivity().setSearchVisible(true);
    }

    public void hideSearchButton() {
        getContainerActivity().setSearchVisible(false);
    }

    /**
     * Whether the page offers the way to support; a page with its own contact button says false.
     */
    protected boolean isSupportEnabled() {
        return true;
    }

    protected Constant.VIPType getVipType() {
        return Constant.VIPType.PROFILE;
    }

    /**
     * Asks the CRM for the player's ticket state again, so the ticket badges are current before
     * the player goes on to contact support.
     */
    protected void loadTicketCounts() {
        // Goes through the shared message manager, so the refreshed state reaches every badge that
        // listens to it.
        IGGMessageManager.sharedMessageManager().updateCRMState();
    }
}
