/*
 * Shows one tip message passed in the launching intent under EXTRA_TIP_INFO, and closes itself
 * when the OK button is tapped.
 */
package com.syvitia.crm.common.component.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvitia.crm.R;

public class IGGTipActivity extends Activity implements View.OnClickListener {

    /**
     * Callers put the tip string under this key in the intent extras; it is read once, in
     * onCreate.
     */
    public static final String EXTRA_TIP_INFO = "tip_info";

    private TextView           tipView;
    private Button             okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_tip);

        tipView = (TextView) findViewById(R.id.tv_finish_tip);
        okButton = (Button) findViewById(R.id.bt_ok);
        okButton.setOnClickListener(this);

        // With no extras the text stays empty; if the extras lack the key, getString yields null,
        // which the TextView shows as empty text.
        Bundle bundle = getIntent().getExtras();
        String tipInfo = "";
        if (null != bundle) {
            tipInfo = bundle.getString(EXTRA_TIP_INFO);
        }
        tipView.setText(tipInfo);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_ok) {
            finish();
        }
    }

}
