/*
 * Loads one rewarded ad through the Google Mobile Ads SDK as soon as an instance is constructed,
 * and shows it right away once it loads. The calling menu activity is locked during the load and
 * unlocked by either load callback. Earning the reward grants the day's licence through
 * AdsLicences and finishes the activity. Dismissing the ad when no licence has been granted shows
 * an error toast. The loaded ad is held in a static field, which the failure and dismissal
 * callbacks clear.
 */
package com.zalnerio.tools.market;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalnerio.scanpet.R;
import com.zalnerio.tools.dialogs.ToastTools;

public class RewardedVideoAd {

    private ContentLoadingProgressBar loadingBar;

    /**
     * Constructing the object starts the whole sequence. The remaining work runs in the SDK
     * callbacks below, which capture ctx and act.
     */
    public RewardedVideoAd(Context ctx, MarketMenuActivity act) {

        // The UI stays locked until the ad has loaded or failed to load; both callbacks unlock it.
        act.lockUI();

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(ctx, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new RewardedAdLoadCallback(){
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error.
                if (loadingBar != null) {
                    loadingBar.hide();
                }
                act.unLockUI();
                rewardedAd = null;
                // Shows the load error's toString text as a long toast.
                Toast.makeText(ctx, loadAdError+"", Toast.LENGTH_LONG).show();;
            }
            @Override
            public void onAdLoaded(RewardedAd rewardAd) {
                act.unLockUI();
                // Ad successfully loaded.
                rewardedAd = rewardAd;
                // The content callback is attached before show, so show failures and dismissal
                // reach it.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        rewardedAd = null;
                        // A show failure goes to the empty handler with 0, so the user gets no
                        // message; the UI was already unlocked by onAdLoaded.
                        RewardedVideoAd.this.onRewardedVideoAdFailedToLoad(0);
                    }
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        rewardedAd = null;
                        // Dismissal checks the licence state. If onRewarded has already granted
                        // it, no error toast appears.
                        RewardedVideoAd.this.onRewardedVideoAdClosed(ctx, act);
                    }
                });


                // Shown immediately from the load callback, with act as the host activity. The
                // listener runs only when the user earns the reward.
                rewardedAd.show(act
                        , new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                // Handle the reward.
                                RewardedVideoAd.this.onRewarded(rewardItem, ctx, act);

                            }
                        });

            }
        });
    }

    /**
     * Static, so a load started from any instance replaces the ad held here.
     */
    static RewardedAd rewardedAd;


    public void onRewarded(RewardItem reward, Context ctx, Activity act) {

        ToastTools.showStyledToast(act
                , act.getResources().getString(R.string.buylicence_gotlicence_title)
                , Toast.LENGTH_LONG
                , com.zalnerio.xscanpet.R.drawable.ic_action_accept
                , 2
                , true);

        // The licence is granted after the toast and before finish, so a later dismissal check
        // finds it granted.
        AdsLicences.GrantTodayLicence(ctx);

        // Closes the host activity once the reward has been granted.
        act.finish();
    }

    /**
     * Empty; it is called with 0 from the show-failure callback.
     */
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }


    public void onRewardedVideoAdClosed(Context ctx, Activity act) {
        // Uses the licence state as the only signal of whether a reward was earned.
        if (!AdsLicences.isTodayLicenceGranted(ctx)) {
            ToastTools.showErrorToast(act, R.string.buylicence_nolicence_title);
        }
    }



}
