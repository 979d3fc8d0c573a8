/*
 * End screen of wizard option E, with a white background and back presses ignored. The animated
 * finish button returns to XScanPetMainActivity. The video button opens the tutorial URL from
 * AppConfig. The PC button opens a help page chosen by the device language. The mobile button
 * opens PreferencesHeaders with an integer extra and closes this screen.
 */
package com.zalnerio.tools.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zalnerio.scanpet.R;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.PreferencesHeaders;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.shamanland.fab.FloatingActionButton;

import java.util.Locale;

public class P3E_Activity extends WizardBaseActivity {

	//-----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_p3e_activity);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
		FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.finish_button);
		floatingActionButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				Intent i = new Intent(v.getContext(), XScanPetMainActivity.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);
			}
		});
		// The show animation runs on the finish button once it has been set up.
		floatingActionButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.amiwiki_add_wiki_show));
		
		FloatingActionButton floatingActionVideo = (FloatingActionButton) findViewById(R.id.video_button);
		floatingActionVideo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				videotutoriales();
			}
		});
		
		Button button_ir_a_pc = (Button) findViewById(R.id.wzd_p3e_button_pc);
		button_ir_a_pc.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String language = Locale.getDefault().getLanguage();
				if (language.equals("en"))
				{
					language="en";
				}
				// idiomas en esta web
				String url = "https://help-pages.example/en/wifi-scanner/";
				// The page is chosen by the default locale's language: "es" and "fr" each get
				// their own page, and any other language keeps the English one (a German device,
				// for example, opens the English page).
				if (Locale.getDefault().getLanguage().equals("es"))
					url = "https://help-pages.example/es/wifi-scanner/";
				if (Locale.getDefault().getLanguage().equals("fr"))
					url = "https://help-pages.example/fr/wifi-scanner/";


	         	// Any failure to start the browser intent, such as no app being able to handle it,
	         	// is printed and ignored.
	         	try {
	        		Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ));
	    	    	startActivity(browserIntent);
	        	} catch ( Exception e ) {
	        		e.printStackTrace();
	        	}
			}
		});
		
		Button button_ir_a_movil = (Button) findViewById(R.id.wzd_p3e_button_movil);
		button_ir_a_movil.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getBaseContext(), PreferencesHeaders.class);
				// Passes the integer 7 under the key "SETTING_FRAGMENT" and then finishes, so back
				// does not return here.
				intent.putExtra( "SETTING_FRAGMENT", 7 );
				startActivity(intent);
				finish();
			}
		});

		
	}
	// ----------------------------------------------------------------------------------------------
	private void videotutoriales()
	{
		// Opens the URL returned by AppConfig.getURLVideotutorials with a VIEW intent. This call
		// is not wrapped in a try.
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse( AppConfig.getURLVideotutorials() ));
		startActivity(browserIntent);
	}
	//-----------------------------------------------------------------------------
    @Override
    protected int getActionBarDrawable() {
    	// Supplies this step's action bar icon and title resources to WizardBaseActivity.
    	return R.drawable.wzd_e;
    }
    //-----------------------------------------------------------------------------
    @Override
    protected int getActionBarTitle() {
    	return R.string.wzd_p2_tit_e;
    }
	//-----------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
	  // Block back presses
	}
	//-----------------------------------------------------------------------------

}
