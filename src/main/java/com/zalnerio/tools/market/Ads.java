package com.zalnerio.tools.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.xscanpet.AppConfig;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ads and free-licence orchestration over AdsConfig (limits and schedules) and AdsLicences
 * (licence, ticks). "Full" below means a store purchase (InAppConfig) or the full-app flag
 * (AdsConfig); "licensed" means the one-hour licence earned with a rewarded video.
 * Usage ticks decide the life stage: 0 below stages[0], 1 and 2 above each limit, and -1 (end of
 * free life) from endLiveAt on. Ticks are not counted while full or licensed.
 */
public class Ads {

    /** Ticks as last read or counted; -1 until the first read in this process. */
    private static volatile int ticks = -1;

    /** Interstitial loaded and not yet shown, with the screen that asked for it. */
    private static InterstitialAd loadedInterstitial;
    private static WeakReference<Activity> interstitialActivity = new WeakReference<Activity>(null);

    private static boolean isFull(Context ctx) {
        return InAppConfig.getFullPurchasedAppOnlyMemory(ctx) || AdsConfig.getFullApp(ctx);
    }

    private static boolean isFullOrLicensed(Context ctx) {
        return isFull(ctx) || AdsLicences.isTodayLicenceGranted(ctx);
    }

    //----------------------------------------------------------------------------------------------
    // ticks (background threads)
    //----------------------------------------------------------------------------------------------
    /** Reconciles the stored tick counters (preference and hidden file) into memory. */
    public static void syncTicks(Context ctx) {
        try {
            if (isFullOrLicensed(ctx)) return;
            ticks = AdsLicences.getAdsTicks(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Counts one use of the app. */
    public static void incTicks(Context ctx) {
        try {
            if (!AdsConfig.countTicks || isFullOrLicensed(ctx)) return;
            int value = AdsLicences.incAdsTicks(ctx);
            if (value > 0) ticks = value;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int getTicks(Context ctx) {
        if (ticks < 0) ticks = AdsLicences.getAdsTicks(ctx);
        return ticks;
    }

    //----------------------------------------------------------------------------------------------
    // life stage and market screens
    //----------------------------------------------------------------------------------------------
    /** -1 at the end of the free life, else the stage (0, 1, 2) reached by the usage ticks. */
    public static int getLiveStage(Context ctx) {
        if (!AdsConfig.liveStagesOn || isFullOrLicensed(ctx)) return 0;
        int value = getTicks(ctx);
        if (AdsConfig.maxLiveOn && value >= AdsConfig.endLiveAt) return -1;
        int stage = 0;
        for (int limit : AdsConfig.stages) {
            if (value >= limit) stage++;
        }
        return stage;
    }

    /** End of the free life: the market menu, whose video licence or purchase lifts it. */
    public static void ShowEndOfLiveActivity(Activity act) {
        act.startActivity(new Intent(act, MarketMenuActivity.class));
    }

    public static void ShowWarningBuyActivity(Activity act) {
        act.startActivity(new Intent(act, MarketWarningBuyActivity.class));
    }

    /**
     * Negative when the free use of the screen has ended (end of life, or the trial when it is
     * configured): the end-of-life screen is shown and the caller leaves. 1 when full, else 0.
     */
    public static int checkPurchaseActivity(Activity act) {
        if (isFull(act)) return 1;
        boolean trialOver = AdsConfig.samsungPrueba3Meses && AdsLicences.TrialExpired(act)
                && !AdsLicences.isTodayLicenceGranted(act);
        if (trialOver || getLiveStage(act) < 0) {
            ShowEndOfLiveActivity(act);
            return -1;
        }
        return 0;
    }

    //----------------------------------------------------------------------------------------------
    // ads
    //----------------------------------------------------------------------------------------------
    public static void initMobileAds(Activity act) {
        if (!AdsConfig.adsOn || isFull(act)) return;
        MobileAds.initialize(act.getApplicationContext());
        AdsConfig.showIntersticials = true;
    }

    /** Adds a banner to the layout and returns it; null when full or ads are off. */
    public static AdView showAds(Activity act, LinearLayout layout) {
        if (!AdsConfig.adsOn || layout == null || isFull(act)) return null;
        final Context app = act.getApplicationContext();
        AdView adView = new AdView(act);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AdsConfig.MY_BANNER_UNIT_ID);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded(app);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                adFailed(app);
            }
        });
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /** Ads shown again: the lack-of-ads count starts over. */
    private static void adLoaded(Context ctx) {
        try {
            AppConfig.setIABAdsFailsCounter(ctx, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One more ad that could not load; blockByLackofAds reads the count. */
    private static void adFailed(Context ctx) {
        try {
            AppConfig.setIABAdsFailsCounter(ctx, AppConfig.getIABAdsFailsCounter(ctx) + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the interstitial loaded for the screens, or null while none is loaded, and asks for
     * one when no request is pending (callers clear AppConfig.pendingRequestNewInterstitial when
     * a screen is created).
     */
    public static synchronized InterstitialAd createIntersticial(Activity act, InterstitialAd current) {
        if (!AdsConfig.adsOn || isFullOrLicensed(act)) return null;
        interstitialActivity = new WeakReference<Activity>(act);
        if (loadedInterstitial != null) return loadedInterstitial;
        if (!AppConfig.pendingRequestNewInterstitial) {
            AppConfig.pendingRequestNewInterstitial = true;
            final Context app = act.getApplicationContext();
            InterstitialAd.load(act, AdsConfig.MY_INTERSTICIAL_UNIT_ID, new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            synchronized (Ads.class) {
                                loadedInterstitial = ad;
                                AppConfig.pendingRequestNewInterstitial = false;
                            }
                            adLoaded(app);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            synchronized (Ads.class) {
                                AppConfig.pendingRequestNewInterstitial = false;
                            }
                            adFailed(app);
                        }
                    });
        }
        return null;
    }

    /**
     * Counts one chance (a capture screen resumed) and shows the interstitial when it is due. Per
     * day, the n-th interstitial comes after INTERSTICIALS_TIME_ARRAY_STAGE_x[n] chances counted
     * since the previous one (the last gap repeats); stage 0 uses the first array, later stages
     * the second. Never when full or licensed.
     */
    public static synchronized boolean canShowInsterticial(InterstitialAd ad, Context ctx) {
        try {
            if (!AdsConfig.adsOn || !AdsConfig.showIntersticials || isFullOrLicensed(ctx)) return false;
            int[] gaps = getLiveStage(ctx) > 0
                    ? AdsConfig.INTERSTICIALS_TIME_ARRAY_STAGE_1 : AdsConfig.INTERSTICIALS_TIME_ARRAY_STAGE_0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            int shown = prefs.getInt(AdsConfig.INTERSTICIALS_PAR_DAY_COUNTER, 0);
            int count = prefs.getInt(AdsConfig.INTERSTICIALS_PAR_TOTAL_COUNTER, 0);
            int next = prefs.getInt(AdsConfig.INTERSTICIALS_PAR_NEXT_TIME, gaps[0]);
            if (!today.equals(prefs.getString(AdsConfig.INTERSTICIALS_PAR_LAST_DAY, ""))) {
                editor.putString(AdsConfig.INTERSTICIALS_PAR_LAST_DAY, today);
                shown = 0;
                count = 0;
                next = gaps[0];
            }
            count++;
            Activity act = (ctx instanceof Activity) ? (Activity) ctx : interstitialActivity.get();
            boolean show = ad != null && count >= next && act != null && !act.isFinishing();
            if (show) {
                ad.show(act);
                if (ad == loadedInterstitial) loadedInterstitial = null;
                shown++;
                count = 0;
                next = gaps[Math.min(shown, gaps.length - 1)];
            }
            editor.putInt(AdsConfig.INTERSTICIALS_PAR_DAY_COUNTER, shown)
                    .putInt(AdsConfig.INTERSTICIALS_PAR_TOTAL_COUNTER, count)
                    .putInt(AdsConfig.INTERSTICIALS_PAR_NEXT_TIME, next)
                    .commit();
            return show;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isGooglePlayInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
