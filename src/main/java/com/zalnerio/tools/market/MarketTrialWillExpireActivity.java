/*
 * Warns that the trial will end and offers two ways on: a buy button that opens
 * MarketBuyMenuActivity for a result, and a back button that closes the screen, while the system
 * back key does nothing. Creation also records with AdsLicences that the menu was shown.
 */
package com.zalnerio.tools.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.wizard.WizardBaseActivity;

public class MarketTrialWillExpireActivity extends WizardBaseActivity
{
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.market_trialwillexpire_activity);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
        
        getResources();

        // Recorded on every creation, before any button is used.
        AdsLicences.setMarketMenuShownToday(getBaseContext());




        Button btn = findViewById(R.id.market_first_buy);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getBaseContext(), MarketBuyMenuActivity.class);
                // Request code 1 is not checked on return; only result code 1 closes this screen.
                startActivityForResult(intent, 1);
            }
        });

        btn = findViewById(R.id.market_buymenu_back);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // With the back key disabled, this button is the plain way to leave without
                // buying.
                finish();
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    // closes this screen when the buy menu reports a purchase
    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("JavadocReference")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result code keeps this screen open so the user can still buy or go back.
        if( resultCode == 1 )
        {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //----------------------------------------------------------------------------------------------
    @Override protected int getActionBarDrawable() { return com.zalnerio.xscanpet.R.drawable.icon2; }

    @Override protected int getActionBarTitle()    { return R.string.market_first_title; }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // back is disabled on this screen
    }
    //----------------------------------------------------------------------------------------------
}
