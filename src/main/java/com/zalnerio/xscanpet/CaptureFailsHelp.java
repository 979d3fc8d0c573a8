/*
 * Shows help when barcode capture fails. The buttons let the user pick a compatibility mode from a
 * list, switch to the external-scanner mode, email a help request with device details, or open a
 * help video. Each of these sets done. The finish button asks for confirmation only while done is
 * false, and done survives recreation through the saved-instance bundle. Leaving through finalizar
 * sets result code 11 for the caller.
 */
package com.zalnerio.xscanpet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.market.AdsLicences;

public class CaptureFailsHelp extends AppCompatActivity {

	/**
	 * Kept so the choice handler can close the list after storing a selection.
	 */
	AlertDialog scannersDialog;
	/**
	 * True once the user has tried any remedy; it decides whether finishing needs confirmation.
	 */
	boolean done = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capturefailshelp_activity);
        
        // Reset on each create; a saved value is applied at the end of onCreate and takes
        // precedence.
        done = false;

        try {
	    	setTitle(
	    			"  "+getString(getActionBarTitle()));
			getSupportActionBar().setIcon(getActionBarDrawable());
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        
  	  
  	  // Both change-scanner buttons open the same compatibility dialog.
  	  Button btn1 = (Button) findViewById(R.id.change_scanner0);
  	  btn1.setOnClickListener(new View.OnClickListener() {
  		  
  		  @Override
  		  public void onClick(View v) {
			changescanner(v);
  		  }
  	  });

  	  Button btn2 = (Button) findViewById(R.id.change_scanner);
  	  btn2.setOnClickListener(new View.OnClickListener() {
  		  
  		  @Override
  		  public void onClick(View v) {
			changescanner(v);
  		  }
  	  });
  	  

  	  Button btn3 = (Button) findViewById(R.id.external_scanner);
  	  btn3.setOnClickListener(new View.OnClickListener() {
  		  
  		  @Override
  		  public void onClick(View v) {
  			  
  			done = true;
  			  
	  		  // Stores the ExternalScanner string as the compatibility mode and confirms it with a
	  		  // styled toast.
	  		  AppConfig.setModoCompatibilidad(v.getContext(), 
	  				  getResources().getString(R.string.ExternalScanner));
	  		  
	  		  String message = getResources().getString(R.string.barcodefails_b3_out);  
	  		  ToastTools.showStyledToast(CaptureFailsHelp.this, message, Toast.LENGTH_LONG,
 			                R.drawable.ic_action_accept, Toast.LENGTH_LONG, true);
  		  }
  	  });

  	  Button btn4 = (Button) findViewById(R.id.email_scanner);
  	  btn4.setOnClickListener(new View.OnClickListener() {
  		  
  		  @Override
  		  public void onClick(View v) {

  			done = true;
  			needHelpEmail();
  		  }
  	  });

	  Button btn5 = (Button) findViewById(R.id.watch_video);
	  btn5.setOnClickListener(new View.OnClickListener() {

		  @Override
		  public void onClick(View v) {
			  done = true;
			  // A failure to open the URL is only logged; done is already set.
			  try {
				  startActivity(
						  new Intent(Intent.ACTION_VIEW, Uri.parse(
								  AppConfig.getURLScannerFails())));
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
		  }
	  });
	    
	  
	  Button cancelButton = (Button) findViewById(R.id.button_finish);
	  cancelButton.setOnClickListener(new View.OnClickListener() {
  		  
  		  @Override
  		  public void onClick(View v) {
  			  
  			  // If nothing was tried yet, the user must confirm: Yes calls finalizar and No keeps
  			  // the screen open.
  			  if (done == false) {
  				String title = getResources().getString(R.string.barcodefails_dlg_title);
  				String msg = getResources().getString(R.string.barcodefails_dlg_text);
  				String yes = getResources().getString(R.string.button_yes);
  				String no = getResources().getString(R.string.button_no);
  				
  				new AlertDialog.Builder(v.getContext())
  				.setTitle(title)
  				.setMessage(msg)
  				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
  				@Override
  				public void onClick(DialogInterface dialog, int which) { 
  					// close this screen
  					finalizar();
  					}
  				 })
  				 .setNegativeButton(no, new DialogInterface.OnClickListener() {
  				 @Override
  				 public void onClick(DialogInterface dialog, int which) { 
  					// do nothing
  					}
  				 })
  				 .show();         	
	        	  
	          } else
  				// close this screen
  				finalizar();
  		  }
  	  });
	  
	  // restore bundle
	  if (savedInstanceState != null) {
		  // Read back as Serializable and unboxed, matching putSerializable in
		  // onSaveInstanceState.
		  this.done = (Boolean) savedInstanceState.getSerializable("done");
	  }	  


    }
    
    
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
    	
    super.onSaveInstanceState(saveInstanceState);

    try {

    	// The boxed flag is stored under "done" so onCreate can restore it.
    	saveInstanceState.putSerializable("done", done);

    } catch (Exception e) {
    	e.printStackTrace();
    }

    }

    
        	public void changescanner(View view) {
    		  
      		  done = true;
      		
      		  // The current mode's index preselects the dialog entry. With duplicates the last
      		  // match wins, and -1 (no match or a lookup failure) leaves no entry checked.
      		  String[] compatibility_mode_options=getResources().getStringArray(
					R.array.compatibility_mode_options);
      		  int selectedItem = -1;
      		  try {
      			  String item = AppConfig.getModoCompatibilidad(view.getContext());
      			  // get current selected item
      			  for (int i = 0; i < compatibility_mode_options.length; i++) {
					  if (compatibility_mode_options[i].equals(item) == true)
						  selectedItem = i;
      			  }
      		  } catch (Exception e) {
      			  // nothing
      		  }
				AlertDialog.Builder builder = new AlertDialog.Builder(CaptureFailsHelp.this);
				builder.setTitle(getResources().getString(R.string.config_compatibility));
				builder.setSingleChoiceItems(compatibility_mode_options, selectedItem, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// store the chosen scanner option
							AppConfig.setModoCompatibilidad(getBaseContext()
									, getResources().getStringArray(
											R.array.compatibility_mode_options)[which]);

			  		  String message = String.format(
							getResources().getString(R.string.barcodefails_b1_out)
							, getResources().getStringArray(
									R.array.compatibility_mode_options)[which]
							);
			  		  
			  		  ToastTools.showStyledToast(CaptureFailsHelp.this, message, Toast.LENGTH_LONG,
		  			                R.drawable.ic_action_accept, Toast.LENGTH_LONG, true);

							// scannersDialog is assigned before show, so it is set when this runs;
							// dismissing closes the list after one choice.
							try {
								scannersDialog.dismiss();
							} catch (Exception e) {
								// do nothing
							}
						}
					});
				scannersDialog= builder.create();
				scannersDialog.show();
    	  }
    
    
    	
        public void needHelpEmail() {
        	
    		String[] recipients = {getResources().getString(R.string.zalnerio_email)};
    		String subject = getResources().getString(R.string.app_version_name);
    		// The subject is app_version_name formatted with the version string, followed by " - "
    		// and the please_help text.
    		subject = String.format(subject,
    				getResources().getString(R.string.version))
					+
    	    		" - "+getResources().getString(R.string.please_help);
    		String text = getResources().getString(R.string.please_help_email);
    		String device = "";
        	// Device details are appended one at a time; an exception keeps whatever was built so
        	// far.
        	try {
            		device = "model="+Build.MODEL;
            		device = device
            				+ " - manufacturer="+Build.MANUFACTURER;
            		device = device
            				+ " - product="+Build.PRODUCT;
            		device = device
            				+ " - sdk="+Build.VERSION.SDK;
            		device = device
            				+ " - sdk int="+Build.VERSION.SDK_INT;
				device = device
						+ " - device=" + AdsLicences.getUniqueDeviceID(this.getBaseContext());
			} catch (Exception e1) {
			}
			// The device line fills the format slot in please_help_email, followed by a blank line
			// and the scanner help text.
			text = String.format(text, device)
					+ "\n\n"
					+ getResources().getString(R.string.please_help_scanner);
    		Intent emailIntent = new Intent(Intent.ACTION_SEND); 
    		emailIntent.setType("text/application"); 
    		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients); 
    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
    		emailIntent.putExtra(Intent.EXTRA_TEXT, text); 

    		// The user picks the sending app from a chooser titled "Email".
    		startActivity(Intent.createChooser(emailIntent, "Email"));

        	
        }
        

    

    	/*
    	 * if back is pressed, caller activity must be notified
    	 */
        @Override
    	public void onBackPressed() {
    		
    		 // Back skips the confirmation dialog.
    		 finalizar();
    	}

    	
        /*
         * common steps to finish this activity
         */
        private void finalizar() {

      		// The caller receives 11 whichever path reaches finalizar.
      		setResult(11);		
	
      		finish();
	   	  	
        }
        
		
		protected int getActionBarDrawable() {
			return R.drawable.barcodefails;
		}
	
	
		protected int getActionBarTitle() {
			return R.string.barcodefails_title;
		}
    
}
