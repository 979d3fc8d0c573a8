/*
 * Keeps the ad and licence settings in one place. Static getters and setters over the default
 * SharedPreferences hold an hourly licence stamp, a menu-shown stamp and a full-app flag, and
 * compile-time constants hold ad unit IDs, tick tuning, the licence duration, preference keys and
 * hidden file names. Both stamps are stored as text in dd/MM/yyyy HH:mm:ss and read back as null
 * when absent, empty or unparseable, so clearing a stamp means writing an empty string. Every
 * setter writes with commit(), so the value is stored before the call returns.
 */
package com.zalnerio.tools.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalnerio.scanpet.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ads Config Shared Preferences ONLY
 * 
 * Values stored in this Class
 * -----------------------------------------------------------------------------------------------------------
  
 *  (Internal) full app flag -> value = "true" / "false"
 *	  coordXY = "false"
 * 
 *  (Internal) Date time last licence get (by ads or buy) -> value now time  
 *    license ads = "market_today"
 *    
 *    mark menu shown today = "market_today_shown"
 *    
 *  INTERSTICIALS_PAR_TOTAL_COUNTER Count total ticks since last grant
 *  - INTERSTICIALS_PAR_DAY_COUNTER Count interstitials by day
 *  - INTERSTICIALS_PAR_LAST_DAY
 *  - INTERSTICIALS_PAR_NEXT_TIME Ticks of the next interstitial
 */
public class AdsConfig {

	//-----------------------------------------------------------
	// Application app subtitle changes
	//-----------------------------------------------------------
	public static String getAppSubtitle(Context context) {		
		// AdsLicences.getLicenceMode falls back to this label when the app is neither full nor
		// under an hourly licence.
		return context.getResources().getString(R.string.market_buy_licencetry);
	}
	
	//-----------------------------------------------------------
	// Ads Licence zone SharedPreferences = "market_today"
	//-----------------------------------------------------------
	public static Date getMarketToday(Context context) {						
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);			    
	    // A missing key gives null and a cleared stamp is an empty string; both skip the parse and
	    // return null, as does text that fails to parse.
	    String dateString = prefs.getString("market_today",null);
	    if (dateString != null && !(dateString.equals(""))) {
		    try {
				SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			    return dateformat.parse(dateString);
		    } catch (Exception e) {}
	    }
	    return null;		
	}
	public static void setMarketToday(Context context, Date newdate) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// A null date is written as an empty string rather than removing the key, which
		// getMarketToday reads back as null; AdsLicences.DenyTodayLicence relies on this to end
		// the hourly licence at once.
		if (newdate == null) {
			prefs.edit().putString("market_today", "").commit();
		} else {
			// Same pattern as the reader, so a written stamp parses back exactly, to the second.
			SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String date = dateformat.format(newdate);    		
		    prefs.edit().putString("market_today", date).commit();
		}    	
	}
	
	//-----------------------------------------------------------
	// Full app ZONE Shared preferences = "coordXY"
	//-----------------------------------------------------------
	public static boolean getFullApp(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);			    
	    // Any stored value other than exactly "false" counts as full app, since only that string
	    // returns false; a missing key defaults to "false".
	    String stringXY = prefs.getString("coordXY","false");
	    if (stringXY.equals("false")) {
			return false;		
	    }	    
	    return true;
	}
	public static void setFullApp(Context context, boolean status) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
		if (status) {
			prefs.edit().putString("coordXY", "true").commit();
		} else {
			prefs.edit().putString("coordXY", "false").commit();
		}		
	}	
    
	//-----------------------------------------------------------
	// Ads Licence zone SharedPreferences = "market_today_shown"
	//-----------------------------------------------------------
	public static void setMarketMenuShown(Context context, Date newdate) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// Mirrors setMarketToday for the stamp that AdsLicences.isTodayMarketMenuShown checks
		// against the one-hour window.
		if (newdate == null) {
			prefs.edit().putString("market_today_shown", "").commit();
		} else {
			SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String date = dateformat.format(newdate);    		
		    prefs.edit().putString("market_today_shown", date).commit();
		}    	
	}
	public static Date getMarketMenuShown(Context context) {						
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);			    
	    String dateString = prefs.getString("market_today_shown",null);
	    if (dateString != null && !(dateString.equals(""))) {
		    try {
				SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			    return dateformat.parse(dateString);
		    } catch (Exception e) {}
	    }
	    return null;		
	}

    //AdMob identifiers
	public final static String MY_APP_NAME = "SCANPET";    
    public final static String MY_PUBLISER_ID = "pub-0000000000000000";    
    public final static String MY_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public final static String MY_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    public final static String MY_INTERSTICIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    public final static String MY_REWARDED_VIDEO = "ca-app-pub-0000000000000000/0000000003";
    
	//Enable or disable Ads at all
    public final static boolean adsDebugging = false;
	public final static boolean adsOn = true;
	//Enable or disable showing the license menu
	public final static boolean diaryLicencesOn = true;
	//On Samsung 
	public final static boolean samsungPrueba3Meses = false;
    
	//TUNING OPTIONS
	public static boolean showIntersticials;
	public final static boolean countTicks = true;
	public final static boolean maxLiveOn = true;
	public final static boolean liveStagesOn = true;
	public final static boolean antiban = true;
	
    //Interstitials by stage (early stages more frequent ads)
	public final static int endLiveAt = 235;
	public final static int baselimit = 10;     //Random around 
	public final static int inclimit = 5;
    public final static int[] INTERSTICIALS_TIME_ARRAY_STAGE_0 = {5, 11, 24, 40, 50, 60, 70, 100}; 
	public final static int[] INTERSTICIALS_TIME_ARRAY_STAGE_1 = {4, 9, 20, 25, 35, 45, 55, 60};  
	public final static int[] stages = {65, 160};  //Limit stages
	
    public final static int CONTINUE_MENU_MARKET = 0;
    public final static int FINISH_MENU_MARKET = 1;
    
    /**
     * A market: scheme URI for the store details page of the package id it names.
     */
    public final static String BUY_URL = "market://details?id=com.zalnerio.xscanpet";
    
    /**
     * 1000*60*60 = 3,600,000 ms. AdsLicences treats a licence or menu stamp as current while now
     * minus the stamp is at most this value, so a stamp from 59 minutes ago still counts.
     */
    public final static long LICENCE_DURATION_TIME = 1000*60*60; //One hour
    
    /**
     * Preference key names, each equal to its constant's own name.
     */
    public final static String INTERSTICIALS_PAR_DAY_COUNTER = "INTERSTICIALS_PAR_DAY_COUNTER";
    public final static String INTERSTICIALS_PAR_LAST_DAY = "INTERSTICIALS_PAR_LAST_DAY";
    public final static String INTERSTICIALS_PAR_NEXT_TIME = "INTERSTICIALS_PAR_NEXT_TIME";
    public final static String INTERSTICIALS_PAR_TOTAL_COUNTER = "INTERSTICIALS_PAR_TOTAL_COUNTER";

	/**
	 * Not final, so it can change at runtime; TrialExpired tests whether days since install is
	 * greater than this, so with 90 the trial ends on day 91.
	 */
	public static int trial_samsumg = 90; //Days
	
	/**
	 * Preference key for the install date, which AdsLicences stores as dd#MM#yyyy text.
	 */
	public static final String INSTALL_DATE = "INSTALL_DATE";
    
	//Hidden file names
	public final static String FILE = ".syscsn";		
	/**
	 * The leading dots give hidden names; AdsLicences keeps the install date in FILE_DATE and the
	 * tick count in FILE_TICKS, each mirroring a copy held in preferences.
	 */
	public final static String FILE_DATE = ".sysdat";		
	public final static String FILE_TICKS = ".systck";		
}
