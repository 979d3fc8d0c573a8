package com.zalnerio.tools.market;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.wizard.WizardBaseActivity;

/**
 * Purchase screen of the full app, opened for a result by the other market screens: result 1
 * (RESULT_FIRST_USER) means purchased, anything else not. No store is linked in this build, so a
 * purchase is answered unpaid: an error toast, and the screen stays open with RESULT_CANCELED.
 */
public class MarketBuyMenuActivity extends WizardBaseActivity
{
    public static final int RESULT_PURCHASED = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.market_trialwillexpire_activity);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));

        setResult(RESULT_CANCELED);

        Button btn = findViewById(R.id.market_first_buy);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                buyFullApp();
            }
        });

        btn = findViewById(R.id.market_buymenu_back);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // purchase: without a store there is nothing to buy from, so the answer is "not purchased"
    //----------------------------------------------------------------------------------------------
    private void buyFullApp()
    {
        if (!isNetworkAvailable())
        {
            ToastTools.showErrorToast(this, R.string.buylicence_nointernet_des);
            return;
        }
        ToastTools.showErrorToast(this, R.string.buylicence_nolicence_title);
    }

    private boolean isNetworkAvailable()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        catch (Exception e)
        {
            return true;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // A full app already recorded answers "purchased" to the caller.
        if (InAppConfig.debug == false && (InAppConfig.getFullPurchasedAppOnlyMemory(this) || AdsConfig.getFullApp(this)))
        {
            setResult(RESULT_PURCHASED);
            finish();
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override protected int getActionBarDrawable() { return com.zalnerio.xscanpet.R.drawable.icon2; }

    @Override protected int getActionBarTitle()    { return R.string.market_first_title; }
    //----------------------------------------------------------------------------------------------
}
