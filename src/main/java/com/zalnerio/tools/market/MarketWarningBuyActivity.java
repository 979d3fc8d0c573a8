/*
 * Shows a warning that offers a rewarded ad for a licence valid today, a route to
 * MarketBuyMenuActivity, or closing. An ad starts loading as soon as the screen is created, so it
 * may be ready when the user accepts the confirmation dialog. onDialogDone then shows it only if a
 * network is present and the load has succeeded. mRewardedVideoAd and rewardedLoaded carry that
 * state between the load callbacks, the show callbacks and the reward handlers. The screen closes
 * after an earned reward, after a purchase result, or on resume once a full purchase is reported.
 */
package com.zalnerio.tools.market;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalnerio.scanpet.R;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.wizard.WizardBaseActivity;

public class MarketWarningBuyActivity extends WizardBaseActivity implements OnDialogDoneListener,
        ActivityCompat.OnRequestPermissionsResultCallback
{

    private final String DIALOG_ASK_VIDEO = "ASK_VIDEO";


    /**
     * Held per instance. The load callback sets it, and it is nulled on load failure, after a
     * shown ad is closed or fails, and in onDestroy.
     */
    private RewardedAd mRewardedVideoAd;
    /**
     * True from a successful load until the next load start, a load failure, or the end of a show.
     * showRewardedVideoAd needs it together with a non-null ad.
     */
    boolean rewardedLoaded;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.market_warningbuy_activity);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));

        getResources();

        // Recorded on every creation, before any choice is made.
        AdsLicences.setMarketMenuShownToday(getBaseContext());

        Button btn = findViewById(R.id.market_first_todaylicence);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PermissionsHelper.resetIsAndroiddialogShowing();

                askForRewardedVideoAd();
            }
        });

        btn = findViewById(R.id.market_first_buy);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getBaseContext(), MarketBuyMenuActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        btn = findViewById(R.id.market_first_try);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        // The first load starts here, so an ad may be ready by the time the user accepts the
        // offer.
        loadRewarded();
    }

    //----------------------------------------------------------------------------------------------
    // rewarded ad loading
    //----------------------------------------------------------------------------------------------
    private void loadRewarded()
    {
        //--- rewarded ad
        rewardedLoaded = false;

        AdRequest adRequest = new AdRequest.Builder().build();

        // Asynchronous: the callbacks below set the fields later. rewardedLoaded was cleared first
        // so no older true survives while the request is pending.
        RewardedAd.load( this, "ca-app-pub-0000000000000000/0000000000",
                adRequest, new RewardedAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd)
                    {
                        rewardedLoaded = true;

                        mRewardedVideoAd = rewardedAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        rewardedLoaded = false;
                        // Both fields are cleared so a failed load never leaves an older ad marked
                        // ready.
                        mRewardedVideoAd = null;
                    }
                });
    }
    //----------------------------------------------------------------------------------------------

    private void askForRewardedVideoAd()
    {
        // The dialog is shown through this transaction under DIALOG_ASK_VIDEO, which onDialogDone
        // matches on.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Create and show the dialog.
        String sTitle = ""; String sText = "";
        // If a lookup throws, the trace is printed and the dialog still opens with the strings set
        // before the failure.
        try
        {
            sTitle = getResources().getString(R.string.ext_ads_title);
            sText = getResources().getString(R.string.ext_ads_text);
        }
        catch(Exception e){ e.printStackTrace(); }

        CustomDialogMessage2Buttons.newInstance(
                R.drawable.dialogbox_shape_rect_material_blue,
                com.zalnerio.xscanpet.R.drawable.ic_action_warning,
                sTitle,
                sText,

                R.drawable.dialogbox_shape_circle_material_green,
                com.zalnerio.xscanpet.R.drawable.ic_action_accept,
                R.anim.dialogbox_zoom_blink,
                null,
                R.drawable.dialogbox_shape_circle_material_red,
                com.zalnerio.xscanpet.R.drawable.ic_action_cancel,
                0,
                null
        ).show(ft, DIALOG_ASK_VIDEO);
    }


    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message)
    {
        // Accepting shows the preloaded ad and cancelling does nothing; other tags are ignored.
        if( tag.equals(DIALOG_ASK_VIDEO) )
        { if (!cancelled) showRewardedVideoAd(); }
    }


    //----------------------------------------------------------------------------------------------
    // closes this screen when the buy menu reports a purchase
    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("JavadocReference")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result codes other than 1 keep this screen open; the request code is not checked.
        if( resultCode == 1 )
        {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------
    private boolean isNetworkAvailable()
    {
        // Starts true, so an exception while querying the ConnectivityManager counts as connected.
        // Only a missing or unconnected active network gives false.
        boolean bConnected = true;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null
            // otherwise check if we are connected
            if (networkInfo == null || networkInfo.isConnected() == false)
            { bConnected = false; }
        }
        catch(Exception e) {}

        return bConnected;
    }
    //----------------------------------------------------------------------------------------------
    // showRewardedVideoAd
    //----------------------------------------------------------------------------------------------
    private void showRewardedVideoAd()
    {
        // Offline gives an error toast. Online but with no ready ad, because the load is still
        // pending or has failed, the call does nothing visible.
        if( isNetworkAvailable() )
        {
            if (mRewardedVideoAd != null && rewardedLoaded)
            {
                //--- set the callback
                mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback()
                {
                    @Override
                    public void onAdShowedFullScreenContent() {}

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError)
                    {
                        // A rewarded ad is used once, so it is dropped here. Only closing, not a
                        // failure, starts a new load.
                        mRewardedVideoAd = null; //--- force recreate
                        rewardedLoaded = false;

                        MarketWarningBuyActivity.this.onRewardedVideoAdFailedToLoad(0);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        // After closing, onRewardedVideoAdClosed checks the licence and loads the
                        // next ad.
                        mRewardedVideoAd = null; //--- force recreate
                        rewardedLoaded = false;

                        MarketWarningBuyActivity.this.onRewardedVideoAdClosed();
                    }

                    public void onAdClicked() {}

                    public void onAdImpression() {}
                });

                //--- show
                mRewardedVideoAd.show(this, new OnUserEarnedRewardListener()
                {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem)
                    {
                        // Handle the reward.
                        MarketWarningBuyActivity.this.onRewarded(rewardItem);
                    }
                });
            }
        }
        else
        {
            ToastTools.showErrorToast(this, R.string.buylicence_nointernet_des);
            rewardedLoaded = false;
        }

    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    public void onRewarded(RewardItem reward)
    {
        ToastTools.showStyledToast(this, getResources().getString(R.string.buylicence_gotlicence_title),
                Toast.LENGTH_LONG, com.zalnerio.xscanpet.R.drawable.ic_action_accept, 2, true);

        // Stored before finish so the licence is in place when the screen is gone.
        AdsLicences.GrantTodayLicence(this);

        finish();
    }
    //----------------------------------------------------------------------------------------------
    public void onRewardedVideoAdClosed()
    {
        rewardedLoaded = false;

        // Closing without an earned reward leaves today's licence ungranted, so the error toast
        // appears; after a reward no toast is shown.
        if( AdsLicences.isTodayLicenceGranted(this) == false )
        { ToastTools.showErrorToast(this, R.string.buylicence_nolicence_title ); }

        // Starts the next load so another ad is ready for a new attempt.
        loadRewarded();
    }
    //----------------------------------------------------------------------------------------------
    public void onRewardedVideoAdFailedToLoad(int error)
    {
        // The error code is ignored; only the ready flag is cleared.
        rewardedLoaded = false;
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // Outside debug mode, the screen closes on resume when
        // InAppConfig.getFullPurchasedAppOnlyMemory or AdsConfig.getFullApp reports the full app.
        // In debug mode it stays open.
        if( InAppConfig.debug == false && (InAppConfig.getFullPurchasedAppOnlyMemory(this) || AdsConfig.getFullApp(this)) )
        {
            PermissionsHelper.resetIsAndroiddialogShowing();
            finish();
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Drops the ad reference when the screen is destroyed.
        mRewardedVideoAd = null;
        super.onDestroy();
    }
    //----------------------------------------------------------------------------------------------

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
