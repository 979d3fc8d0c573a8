/*
 * Presents the choice offered when a licence is needed: watch a rewarded ad for a licence valid
 * today, open MarketBuyMenuActivity, or close. On creation it records with AdsLicences that the
 * menu was shown. When PermissionsHelper reports dynamic permissions, it starts the basic
 * permission request and re-asks once before a warning dialog that closes the screen. The ad offer
 * goes through a confirmation dialog whose reply, like the permission dialog replies, arrives in
 * onDialogDone. Ad state is kept in mRewardedVideoAd and rewardedLoaded. The screen closes after a
 * reward, after a purchase result, or on resume once the full app is active outside debug mode.
 */
package com.zalnerio.tools.market;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.wizard.WizardBaseActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementing OnDialogDoneListener lets the dialogs this screen opens report back by tag.
 * Permission results arrive through onRequestPermissionsResult.
 */
public class MarketMenuActivity extends WizardBaseActivity implements OnDialogDoneListener,
        ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Number of askPermissions calls since onCreate reset it to zero. onRequestPermissionsResult
     * re-asks while it is at most 1: the first ask makes it 1, a denial re-asks and makes it 2,
     * and a second denial brings the warning dialog instead.
     */
    private int countPermissionsAsks = 0;

    /**
     * Dialog returned by PermissionsHelper for the current permission step, or null. It is kept so
     * onPause and the permission dialog replies can dismiss it, and it is nulled after dismissal
     * so it is not dismissed twice.
     */
    private CustomDialog permissionsWarningDialog = null;

    /**
     * Tag the confirmation dialog is shown under; onDialogDone compares against it to tell the
     * ad-offer reply from permission replies.
     */
    private final String DIALOG_ASK_VIDEO = "ASK_VIDEO";


    /**
     * Static, so one ad is shared by every instance of this activity. The load callback sets it,
     * and it is nulled on load failure, when a shown ad ends or fails, and in onDestroy.
     */
    static RewardedAd mRewardedVideoAd;

    /**
     * True only between a successful load callback and the next reset. Each load start, load
     * failure, show attempt and ad closing sets it back to false.
     */
    boolean rewardedLoaded;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));

        setContentView(R.layout.market_menu_activity);

        getResources();

        // Recorded on every creation, before the user picks anything, so it counts even if the
        // screen is left at once.
        AdsLicences.setMarketMenuShownToday(getBaseContext());

        Button btn = findViewById(R.id.market_first_todaylicence);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Every action on this screen first clears PermissionsHelper's flag of a showing
                // Android dialog, so the check of that flag in onRequestPermissionsResult does not
                // see a stale value.
                PermissionsHelper.resetIsAndroiddialogShowing();

                // Only opens a confirmation dialog; the ad itself starts from onDialogDone if the
                // user accepts.
                askForRewardedVideoAd();
            }
        });

        btn = findViewById(R.id.market_first_buy);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PermissionsHelper.resetIsAndroiddialogShowing();

                Intent intent = new Intent(getBaseContext(), MarketBuyMenuActivity.class);
                // Request code 1 is not checked on return; onActivityResult reacts to result code
                // 1 alone.
                startActivityForResult(intent, 1);
            }
        });

        btn = findViewById(R.id.market_first_try);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PermissionsHelper.resetIsAndroiddialogShowing();

                // Closes without a licence; the back key is disabled, so this button is the plain
                // way out.
                finish();
            }
        });


        //--- permissions
        countPermissionsAsks = 0;
        // Reset on each creation so a recreated screen starts a new permission count with no stale
        // dialog reference.
        permissionsWarningDialog = null;
        // Permissions are asked only when PermissionsHelper reports dynamic permissions; otherwise
        // the count stays 0 and no permission dialog appears.
        if( PermissionsHelper.isDynamicPermissionsActive() )
        {
            askPermissions();
        }
    }

    //----------------------------------------------------------------------------------------------
    // resources loading background
    //----------------------------------------------------------------------------------------------
    private void loadRewardedBackground()
    {
        lockUI();

        getBaseContext();
        ExecutorService executor  = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute( new Runnable()
        {
            @Override
            public void run()
            {
                loadRewarded();

                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            unLockUI();
                        }
                        catch(Exception e)
                        {
                            // ignored
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }
    //----------------------------------------------------------------------------------------------





//----------------------------------------------------------------------------------------------
// rewarded ad loading
//----------------------------------------------------------------------------------------------
private void loadRewarded()
{
    //--- rewarded ad
    rewardedLoaded = false;

    AdRequest adRequest = new AdRequest.Builder().build();

    // Loading is asynchronous: this returns at once, and one of the two callbacks later fills or
    // clears the fields. rewardedLoaded was cleared first so no earlier true survives while the
    // request is pending.
    RewardedAd.load( this, "ca-app-pub-0000000000000000/0000000000",
            adRequest, new RewardedAdLoadCallback()
            {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd)
                {
                    rewardedLoaded = true;

                    // Kept in the static field so whichever instance shows it later finds it.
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

        // Arguments come in groups: the frame shape and header icon with title and text, then the
        // accept button's shape, icon and animation, then the cancel button's shape and icon.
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

    //----------------------------------------------------------------------------------------------
    // rewarded video through RewardedVideoAd
    //----------------------------------------------------------------------------------------------
    private void showRewardedVideoAdNewVersion()
    {
        // This is the path the dialog's accept reply takes. With a network, it builds a
        // RewardedVideoAd with this activity as both arguments and does not keep the object.
        if( isNetworkAvailable() )
        {
            new RewardedVideoAd(this, this);

            // Cleared in both branches, so the static ad loaded by loadRewarded is not treated as
            // ready after this call.
            rewardedLoaded = false;
        }
        else
        {
            // Offline: an error toast replaces the ad and nothing is started.
            ToastTools.showErrorToast(this, R.string.buylicence_nointernet_des);
            rewardedLoaded = false;
        }
    }
    //----------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------
// showRewardedVideoAd
//----------------------------------------------------------------------------------------------
private void showRewardedVideoAd()
{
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
                    mRewardedVideoAd = null; //--- force recreate
                    rewardedLoaded = false;

                    MarketMenuActivity.this.onRewardedVideoAdFailedToLoad(0);
                }

                @Override
                public void onAdDismissedFullScreenContent()
                {
                    mRewardedVideoAd = null; //--- force recreate
                    rewardedLoaded = false;

                    MarketMenuActivity.this.onRewardedVideoAdClosed();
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
                    MarketMenuActivity.this.onRewarded(rewardItem);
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
    // on construit un dialogue d'attente modal - on bouge pus
    //----------------------------------------------------------------------------------------------
    public void lockUI()
    {
        // Swaps the content area for the progress spinner. Both views must exist in
        // market_menu_activity, or findViewById returns null and setVisibility throws.
        View spinner = findViewById(R.id.progressContainer_market_menu_activity);
        View content = findViewById(R.id.adlayout_market_menu_activity);
        spinner.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
    }
    //----------------------------------------------------------------------------------------------
    // on deconstruit un dialogue d'attente modal - on peut bouger
    //----------------------------------------------------------------------------------------------
    public void unLockUI()
    {
        // Reverse of lockUI: the content is shown before the spinner is hidden.
        View spinner = findViewById(R.id.progressContainer_market_menu_activity);
        View content = findViewById(R.id.adlayout_market_menu_activity);
        content.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }
    //----------------------------------------------------------------------------------------------




    //----------------------------------------------------------------------------------------------
    public void onRewarded(RewardItem reward)
    {
        // Confirms the licence with a long styled toast using the accept icon.
        ToastTools.showStyledToast(this, getResources().getString(R.string.buylicence_gotlicence_title),
                Toast.LENGTH_LONG, com.zalnerio.xscanpet.R.drawable.ic_action_accept, 2, true);

        // The licence is stored before finish, so it is already in place when the screen is gone.
        AdsLicences.GrantTodayLicence(this);

        finish();
    }
    //----------------------------------------------------------------------------------------------
    public void onRewardedVideoAdClosed()
    {
        // Runs when the ad is closed. A close without an earned reward leaves today's licence
        // ungranted and brings the error toast.
        rewardedLoaded = false;

        if( AdsLicences.isTodayLicenceGranted(this) == false )
        { ToastTools.showErrorToast(this, R.string.buylicence_nolicence_title ); }

        // A new load starts at once so another ad is ready if the user tries again.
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
        // Outside debug mode, coming back to this screen once AdsConfig reports the full app
        // closes it; in debug mode it stays open.
        if( InAppConfig.debug == false && AdsConfig.getFullApp(this) )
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

        // Any warning dialog is dismissed when the screen pauses. Exceptions from dismissing are
        // swallowed, and the reference is nulled so it is not dismissed again.
        try
        {
            if (permissionsWarningDialog != null)
            {
                permissionsWarningDialog.dismiss();
                permissionsWarningDialog = null;
            }
        }catch(Exception e){}
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Clears the static ad so it is not held after this instance is gone; a new instance must
        // load again.
        mRewardedVideoAd = null;
        super.onDestroy();
    }
    //----------------------------------------------------------------------------------------------
    // closes this screen when the buy menu reports a purchase
    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("JavadocReference")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Resets the Android dialog flag whatever the result; result codes other than 1 keep the
        // menu open.
        PermissionsHelper.resetIsAndroiddialogShowing();

        if( resultCode == 1 )
        {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //----------------------------------------------------------------------------------------------



    //----------------------------------------------------------------------------------------------
    private void ToastError(String sError)
    {
        // Short error toast, used when the storage directory cannot be created.
        ToastTools.showErrorToastShort(this, sError);
    }
    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------
    // permissions
    //----------------------------------------------------------------------------------------------
    private void askPermissions()
    {
        // Counted before asking, so the first call makes the count 1 for the re-ask rule in
        // onRequestPermissionsResult.
        countPermissionsAsks++;
        permissionsWarningDialog = PermissionsHelper.askBasicPermissions(this);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message)
    {
        // A cancelled ad offer does nothing; an accepted one starts the ad.
        if( tag.equals(DIALOG_ASK_VIDEO) )
        { if (!cancelled) showRewardedVideoAdNewVersion(); }

        // Every tag, the ad tag included, then goes to the permission handler, which acts only on
        // its two tags.
        onDialogDonePermissions(tag, cancelled, message);
    }

    //----------------------------------------------------------------------------------------------
    public void onDialogDonePermissions(String tag, boolean cancelled, CharSequence message)
    {
        // Cleared for any reply, including tags this method otherwise ignores.
        PermissionsHelper.resetIsAndroiddialogShowing();

        //-- retour d'un dialogue qui redemande permissions basic
        if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC"))
        {
            // The explanation dialog is dismissed before the basic permissions are requested
            // again.
            try
            {
                if (permissionsWarningDialog != null)
                {
                    permissionsWarningDialog.dismiss();
                    permissionsWarningDialog = null;
                }
            }catch(Exception e){}

            PermissionsHelper.requestBasicPermissions(this);
        }
        //-- retour d'un permissions failed
        if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED"))
        {
            try
            {
                if (permissionsWarningDialog != null)
                {
                    permissionsWarningDialog.dismiss();
                    permissionsWarningDialog = null;
                }
            }catch(Exception e){}

            // The user was told the permissions are required, so the screen closes.
            finish();
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Tells PermissionsHelper the system prompt has ended before the result is routed.
        PermissionsHelper.endOfAndroidDialog();

        // Only request code 15 is handled here; any other goes to the superclass.
        if (requestCode != 15)
        {
            // Defer to parent activity (and pass result to all fragments...)
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            return;
        }

        // When verifyPermissions accepts the results, the dialog flag is cleared and storage is
        // prepared.
        if (PermissionsHelper.verifyPermissions(grantResults))
        {
            PermissionsHelper.resetIsAndroiddialogShowing();

            // The directory is created only when ASFFileHelper.mustUseASF is false. On failure the
            // error toast is shown and the method returns.
            if (!ASFFileHelper.mustUseASF())
            {
                //--- creation repertoire scanpet sur stockage externe
                try
                {
                    ExternalStoragePublicData.createDirectory("scanpet");
                }
                catch (Exception e)
                {
                    ToastError(getResources().getString(R.string.error_nodirectory));
                    return;
                }
            }
        }
        else
        {
            //--- failed - demande avec explication
            if (countPermissionsAsks <=1)
            { askPermissions(); } //---- on redemande
            else
            {
                if( PermissionsHelper.isAndroiddialogShowing() == false)
                {
                    // The warning is shown only if no Android dialog is showing. Its tag brings
                    // the reply to onDialogDonePermissions, which closes the screen.
                    permissionsWarningDialog = PermissionsHelper.warningFinishAppDialog(
                            MarketMenuActivity.this,
                            getResources().getString(R.string.permissions_title),
                            getResources().getString(R.string.permissions_basic_not_granted),
                            "TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED"
                    );
                }
            }
        }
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
