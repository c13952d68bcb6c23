package com.syvitia.crm.common.component.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the CRM activities: a support FragmentActivity, so the pages can be support fragments.
 */
public class IGGBaseActivity extends FragmentActivity {
}
