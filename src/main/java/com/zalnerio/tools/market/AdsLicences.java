/*
 * Decides when the market menus open and which licence label to show, counts ad ticks and tracks a
 * trial period, all on top of AdsConfig's preference helpers. A licence or a menu showing counts
 * as current for one hour after its stamp. The tick count and the install date are each kept
 * twice, in default SharedPreferences and in a hidden file under Android/data or, when
 * ASFFileHelper.mustUseASF is true, through the storage access framework. getAdsTicks and
 * DaysFromInstall reconcile the two copies, keeping the higher count or the older date and writing
 * it back to the other store.
 */
package com.zalnerio.tools.market;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.storage.ASFFileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdsLicences {
	
	public static void showMarketMenu(Context context) {
		// The menu opens only when the app is not bought, not flagged full, has no licence stamp
		// from the last hour and no menu stamp from the last hour. Opening it writes no menu
		// stamp, so setMarketMenuShownToday must be called for the hourly suppression to work.
		if (AdsConfig.diaryLicencesOn) {  //Only if is configured
			//If not full app, license not granted yet and today menu was not shown 
			if (!InAppConfig.getFullPurchasedAppOnlyMemory(context) && !AdsConfig.getFullApp(context) && !isTodayLicenceGranted(context) && !isTodayMarketMenuShown(context)) {
				Intent in = new Intent(context, MarketMenuActivity.class);
				context.startActivity(in);
			}
		}		
	}
	
	//From menu button
	public static void showMarketMenuFromButton(Context context) {
		//If not full app
		if (!InAppConfig.getFullPurchasedAppOnlyMemory(context) && !AdsConfig.getFullApp(context)) {
			// Unlike showMarketMenu, this ignores diaryLicencesOn and both hourly stamps, so a tap
			// opens the menu whenever the app is not full.
			Intent in = new Intent(context, MarketMenuActivity.class);
			context.startActivity(in);
		}		
	}

	//From config menu ever
	public static void showMarketMenuFromPreferences(Context context) {
	  //If not full app
		if (!InAppConfig.getFullPurchasedAppOnlyMemory(context) && !AdsConfig.getFullApp(context)) {
			// Opens the buy screen directly rather than MarketMenuActivity, under the same
			// full-app check as the button path.
			Intent in = new Intent(context, MarketBuyMenuActivity.class);
			context.startActivity(in);
		}		
	}
	
	public static boolean isTodayLicenceGranted(Context context) {
		boolean result = false;
		try {
			Date now = new Date();
			Date gaDate = AdsConfig.getMarketToday(context);
	     	// A null stamp, whether never granted or denied, throws NullPointerException here, and
	     	// the catch turns it into false. Example: a grant 30 minutes ago gives 1,800,000 ms,
	     	// within 3,600,000, so true; 61 minutes gives 3,660,000, so false. A future stamp
	     	// gives a negative difference and also counts.
	     	long difMill= now.getTime() - gaDate.getTime();
	     	if (difMill <= (AdsConfig.LICENCE_DURATION_TIME)) {    //En 1 hora tiene licencia ONE-DAY
	     		result = true;
	     	}
		} catch (Exception et) {}		
		return result;
	}
	
	public static void GrantTodayLicence(Context context) {
		AdsConfig.setMarketToday(context, new Date());
	}

	public static void DenyTodayLicence(Context context) {
		// Writes an empty stamp, which reads back as null, so isTodayLicenceGranted returns false
		// immediately.
		AdsConfig.setMarketToday(context, null);
	}
	
	public static void setMarketMenuShownToday(Context context) {
		AdsConfig.setMarketMenuShown(context, new Date());
	}

	public static boolean isTodayMarketMenuShown(Context context) {
		boolean result = false;
		try {
			Date now = new Date();
			Date gaDate = AdsConfig.getMarketMenuShown(context);
	     	// The same one-hour test as isTodayLicenceGranted, applied to the menu stamp; a
	     	// missing stamp gives false.
	     	long difMill= now.getTime() - gaDate.getTime();
	     	if (difMill <= (AdsConfig.LICENCE_DURATION_TIME)) {    //En 1 hora tiene licencia ONE-DAY
	     		result = true;
	     	}
		} catch (Exception et) {}		
		return result;
	}

	public static String getLicenceMode(Context context) {
		// A full or purchased app is checked first, so it reports the full label even while an
		// hourly licence is also active.
		if (AdsConfig.getFullApp(context) || InAppConfig.getFullPurchasedAppOnlyMemory(context)) {
			return context.getResources().getString(R.string.market_buy_licencefull);
		} else if (isTodayLicenceGranted(context)) {
			return context.getResources().getString(R.string.market_buy_licencetoday);
		}		
		return AdsConfig.getAppSubtitle(context);	
	}		
	
	public static String getUniqueDeviceID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		return androidId;
	}

	//Code = sum of the non-zero digits of the device id, the first one multiplied by 500
	public static boolean isUnlockIDOK(Context context, String code) {
		String id = getUniqueDeviceID(context);
		long activateCode = 0;
    	boolean first = true;
    	// Walks the id one character at a time. Only the ten decimal digits get a value, so
    	// letters stay at -1 and are skipped along with zeros, and the first nonzero digit is
    	// multiplied by 500. Example: "0a3b25" gives 3*500 = 1500, then +2 and +5, for 1507.
    	for (int i=0; i < id.length(); i++) {
    		int value = -1;
    		String digito = id.substring(i, i + 1);
    		if (digito.equals("0")) value = 0;
    		if (digito.equals("1")) value = 1;
    		if (digito.equals("2")) value = 2;
    		if (digito.equals("3")) value = 3;
    		if (digito.equals("4")) value = 4;
    		if (digito.equals("5")) value = 5;
    		if (digito.equals("6")) value = 6;
    		if (digito.equals("7")) value = 7;
    		if (digito.equals("8")) value = 8;
    		if (digito.equals("9")) value = 9;
    		if (value > 0) {
    			if (first) { 
    				value = value * 500;
    				first = false;
    			}
    			activateCode = activateCode + value;
    		}
    	}
    	
    	boolean granted = false;
    	long codeSplit;
    	try {
    		// A null or non-numeric code falls back to -99, which can never equal the digit sum
    		// because that sum is never negative.
    		codeSplit = new Long(code);
    	} catch (Exception et) {
    		codeSplit = -99;
    	}
    	if (codeSplit == activateCode) granted = true;		
		return granted;
	}
	
	//AdTick String save on SHARED_PREFERENCES and File
	public static int maxAdsTicks(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String maxticks = prefs.getString("max_add_tck", null);
			if (maxticks == null) {
				// Math.random is in [0,1), so limit lands in [10,15) and intValue truncates it to
				// 10 through 14; for example 0.73 gives 13.65, stored as 13. It is drawn once and
				// kept under max_add_tck, so later calls return the same limit, and any failure
				// returns 11.
				double limit = Math.random() * 5;  //Entre 0 - 5
				limit += 10;  //Entre 10 - 15
				int newlimit = new Double(limit).intValue();
				prefs.edit().putString("max_add_tck", newlimit + "").commit();
				return newlimit;
			} else {
				return new Integer(maxticks);				
			}
		} catch (Exception et) {
			et.printStackTrace();
		}
		return 11;
	}
	
	public static int incAdsTicks(Context context) {
		// No ticks are counted while the app is full, purchased or under an hourly licence;
		// getAdsTicks repeats these checks and also returns 0.
		if (AdsConfig.getFullApp(context)) return 0;
		if (InAppConfig.getFullPurchasedAppOnlyMemory(context)) return 0;
		if (isTodayLicenceGranted(context)) return 0;
		
		int valor = 0;
		try {
			// Starts from the reconciled count, so the increment builds on the higher of the two
			// copies, then writes the new value to both.
			valor = getAdsTicks(context);			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			valor = valor + 1;
			prefs.edit().putString("adstick", valor + "").commit();
			setFileTicks(context, valor);
			return valor;
		} catch (Exception et) {
			return 0;
		}
	}
	
	public static int getAdsTicks(Context context) {
		if (AdsConfig.getFullApp(context)) return 0;
		if (InAppConfig.getFullPurchasedAppOnlyMemory(context)) return 0;
		if (isTodayLicenceGranted(context)) return 0;
		
		try {
			//Comparing both values and keep the higher
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int valueSp = 0;
			// A missing or unparseable preference counts as 0.
			String adsticks = prefs.getString("adstick", null);
			try {
				valueSp = new Integer(adsticks);
			} catch (Exception et) {}
			// Keeps the higher copy and writes it over the lower one, so clearing only one store
			// does not reset the count. Example: preferences hold 3 and the file holds 7, so
			// preferences are rewritten to 7 and 7 is returned.
			int valueFile = getFileTicks(context);
			if (valueSp == valueFile) return valueSp;
			if (valueSp > valueFile) {
				setFileTicks(context, valueSp);				
				return valueSp;
			} else {
				//(valueFile > valueSp)
				prefs.edit().putString("adstick", valueFile + "").commit();
				return valueFile;
			}
		} catch (Exception et) {
			return 0;
		}
	}	

	//---------------------------------------------------------------------
	//Written and Read zone
	//---------------------------------------------------------------------
	private final static String ANTIBAN_TICK_NAME = "adstick";		
	
	private static final String BASIC_PATH = "/sdcard/";
	private static final String PATH = "Android/data";
	
	//A file is written with the ticks, 0 if no saved value
	private static int getFileTicks(Context context) {
    	int ticks = 0;
    	String mFileDate = AdsConfig.FILE_TICKS;
		if (isExternalStorageAvailable()) {
			if (!isExternalStorageReadOnly()) {
				// The storage helpers return constants, so in effect this reads the file if
				// present or creates it holding 0 and returns 0; readFile also gives 0 when the
				// content does not parse.
				if (fileExists(context, PATH, mFileDate)) {
					//Get cardfile
					return readFile(context, PATH, mFileDate);			    		
				} else {
					writeFile(context, PATH, mFileDate, ticks);  //If not exists write and continue
					return ticks;  //No need to read it
				} 
			}
		}
    	return ticks;
	}

	private static void setFileTicks(Context context, int ticks) {
    	String mFileDate = AdsConfig.FILE_TICKS;
    	writeFile(context, PATH, mFileDate, ticks);
	}	
    
    private static boolean fileExists(Context context, String path, String mFileName) {
    	boolean exists = false;
    	if (ASFFileHelper.mustUseASF()) {
    		// With the storage access framework, looks up the sys folder inside the scanpet folder
    		// and then the file inside it; a non-null Uri means it exists.
    		exists = ASFFileHelper.getUri(ASFFileHelper.findFile(context,
    				ASFFileHelper.getUri(ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), ASFFileHelper.sysScanpetFolder)),
    				mFileName)) != null;
    	} else {
        	if (isExternalStorageAvailable()) {
                try{
                	// On the direct path, the file counts as existing if it can be opened for
                	// reading; any exception reads as absent.
                	File file = new File(BASIC_PATH + path + "/", "" + mFileName);
                	FileInputStream FIS = new FileInputStream(file);
    		    	FIS.close();
    		    	exists = true;
    		    } catch (Exception et) {}   		    
            }
    	}    	
    	return exists;
    }
    
    //Create directory if not exists
    public static void createDirectory(String path) throws Exception {    	 
    	File filed = new File(BASIC_PATH, "" + path);		    							
        if(!filed.exists()) { //make sure the directory actually exists already and if not create it
            filed.mkdirs();
        }
    }

    // External storage is always treated as available
    private static boolean isExternalStorageAvailable() { 
        return true;
    }

    // External storage is never treated as read only
    private static boolean isExternalStorageReadOnly() {
        return false;
    }
    
    //---------------------------------------------------------------
    //Write: storage access framework vs direct path on /sdcard
    //---------------------------------------------------------------
    //write 
    private static void writeFile(Context context, String path, String mFileD, int ticks) {
    	if (!ASFFileHelper.mustUseASF()) {
	    	try {										
				createDirectory(path);
				// Replaces the whole file with the number as decimal text; exceptions on this path
				// are swallowed silently.
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(BASIC_PATH + path + "/" + mFileD));
				outputStreamWriter.write("" + ticks);
				outputStreamWriter.close();
			} catch (Exception e) { }
    	} else {
    		try {
    			// Gets the sys folder Uri through createFolder, the same folder that fileExists
    			// searches.
    			ASFFileHelper.writeStringFile(context,
    					ASFFileHelper.getUri(ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), ASFFileHelper.sysScanpetFolder)),
    					mFileD, "" + ticks);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }

    //Read
    private static int readFile(Context context, String path, String filename) {
		int inbirdValue = 0;
    	if (!ASFFileHelper.mustUseASF()) {
    		try {										
				createDirectory(path);
	            //Now the BufferedReader for get the data
	            BufferedReader br = new BufferedReader(new FileReader(BASIC_PATH + path + "/" + filename));
	            String line = br.readLine();
	            br.close();
	            // Only the first line is parsed; a missing file, null line or non-numeric text
	            // leaves the result at 0.
	            inbirdValue = new Integer(line);
			} catch (Exception e) {}
    	} else {
        		try {        		        			
            		String result = ASFFileHelper.readStringFile(context,
            				ASFFileHelper.getUri(ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), ASFFileHelper.sysScanpetFolder)),
            				filename);		            
		            inbirdValue = Integer.parseInt(result);
				} catch (Exception e) {
					e.printStackTrace();
				}        		
    	}
		return inbirdValue;
    }
	
	//--------------------------------------------------------------------------------------------------
	// Trial
	//---------------------------------------------------------------------------------------------------

	//Trial based on Install Date
	public static boolean TrialExpired(Context context) {
		// Strictly greater, so day 90 is still within the trial and day 91 has expired.
		return DaysFromInstall(context) > AdsConfig.trial_samsumg;
	}
	
	public static boolean TrialWillExpire(Context context, int days) {
		// Example: 85 days since install and days = 7 give 90 - 85 = 5 < 7, so true; once the
		// trial has passed, the left side is negative and any positive days gives true.
		return AdsConfig.trial_samsumg - DaysFromInstall(context) < days;
	}
	
	public static long DaysFromInstall(Context context) {
		long days = 0;
		// If the date file is absent, reading it creates one holding today's date.
		Date datefile =  getFileDate(context);
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String dateString = prefs.getString(AdsConfig.INSTALL_DATE, null);
        
        Date date = null;
        try {
        	// The pattern keeps only the day, so a parsed date falls at midnight; a missing or
        	// unparseable value becomes now.
        	date =  new SimpleDateFormat("dd#MM#yyyy").parse(dateString);
        } catch (Exception et) {}
        if (date == null) date = new Date();	        
        if (datefile == null) datefile = new Date();	
        
        // The older date wins and is written back to both stores, so losing one copy does not move
        // the install date forward. Example: preferences give midnight 10 days ago and the file 3
        // days ago, so the preference date goes to the file and days becomes 10. Equal dates are
        // not rewritten.
        if (date.getTime() > datefile.getTime()) {
        	setInstallDate(context, datefile);  //Get oldest date for supported
        	days = new Date().getTime() - datefile.getTime();
        }	 
        
        if (date.getTime() < datefile.getTime()) {
        	setInstallDate(context, date);  //Get oldest date for supported
        	days = new Date().getTime() - date.getTime();
        }
        
        if (date.getTime() == datefile.getTime()) {
        	days = new Date().getTime() - date.getTime();
        }
        
        // 86,400,000 ms per day; integer division truncates, so 23 hours since install counts as 0
        // days.
        days = days / (86400*1000);
        return days;
	}
	
	public static void setInstallDateOnlyFirstTime(Context context, Date installDate) {
		long days = DaysFromInstall(context);
		// Zero also covers less than a full day since the stored oldest date, including a fresh
		// install whose file DaysFromInstall has just created, so any call within that first day
		// overwrites both copies.
		if (days == 0) {  //No install date on file or prefs
			setInstallDate(context, installDate);
		}
	}
	
	public static void setInstallDate(Context context, Date installDate) {
		// Writes the file before preferences; both use dd#MM#yyyy, so the time of day is dropped.
		setFileDate(context, installDate);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat dateformat = new SimpleDateFormat("dd#MM#yyyy");
        String date = dateformat.format(installDate);    	
        prefs.edit().putString(AdsConfig.INSTALL_DATE, "" + date).commit();
	}

	//A file is written with the install date 
	private static Date getFileDate(Context context) {
    	Date datefile = null;
    	String mFileDate = AdsConfig.FILE_DATE;
    	if (isExternalStorageAvailable()) {
			if (!isExternalStorageReadOnly()) {
				if (fileExists(context, PATH, mFileDate)) {
					datefile = readFileDate(context, PATH, mFileDate);			    		
				} else {	    			
					datefile = new Date();
					writeFileDate(context, PATH, mFileDate, datefile);
				} 
			} else {
				datefile = new Date();
			}
		} else {
			datefile = new Date();			
		}	
    	return datefile;
	}

	private static void setFileDate(Context context, Date date) {
		if (isExternalStorageAvailable()) {
			if (!isExternalStorageReadOnly()) {
		    	String mFileDate = AdsConfig.FILE_DATE;
		    	writeFileDate(context, PATH, mFileDate, date);
			}
		}
	}
	
    //write 
    private static void writeFileDate(Context context, String path, String mFileD, Date installDate) {
        SimpleDateFormat dateformat = new SimpleDateFormat("dd#MM#yyyy");
    	String date = dateformat.format(installDate);
    	if (!ASFFileHelper.mustUseASF()) {
	    	try {										
				createDirectory(path);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(BASIC_PATH + path + "/" + mFileD));
				outputStreamWriter.write(date);
				outputStreamWriter.close();
			} catch (Exception e) { }
    	} else {
    		try {
    			ASFFileHelper.writeStringFile(context,
    					ASFFileHelper.getUri(ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), ASFFileHelper.sysScanpetFolder)),
    					mFileD, date);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }

	//Read
    private static Date readFileDate(Context context, String path, String filename) {
        Date datefile = null;
    	if (!ASFFileHelper.mustUseASF()) {
    		try {										
				createDirectory(path);
	            //Now the BufferedReader for get the data
	            BufferedReader br = new BufferedReader(new FileReader(BASIC_PATH + path + "/" + filename));
	            String line = br.readLine();
	            br.close();
		        SimpleDateFormat dateformat = new SimpleDateFormat("dd#MM#yyyy");
			    // A failure on either path gives now, which DaysFromInstall then treats as a date
			    // from today.
			    datefile = dateformat.parse(line);
			} catch (Exception e) {
				datefile = new Date();
			}
    	} else {
        		try {        		        			
            		String result = ASFFileHelper.readStringFile(context,
            				ASFFileHelper.getUri(ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context), ASFFileHelper.sysScanpetFolder)),
            				filename);		            
		            SimpleDateFormat dateformat = new SimpleDateFormat("dd#MM#yyyy");
				    datefile = dateformat.parse(result);
		            
				} catch (Exception e) {
					e.printStackTrace();
					datefile = new Date();
				}        		
    	}
			    
		return datefile;
    }

    public static String getRewardedvideoID() {
    	return AdsConfig.MY_REWARDED_VIDEO;
    }
    
}
