/*
 * End screen of wizard option G, with no configuration work. The animated finish button finishes
 * this screen and returns to XScanPetMainActivity with FLAG_ACTIVITY_CLEAR_TOP. The video FAB and
 * the wzd_button_video button both open AppConfig's tutorial URL in a VIEW intent. Back presses
 * are ignored by an empty override, so the user leaves only through these buttons.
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
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.shamanland.fab.FloatingActionButton;

public class P3G_Activity extends WizardBaseActivity {

	//-----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_p3g_activity);

		FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.finish_button);
		floatingActionButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Finishes first and then starts the main activity; CLEAR_TOP removes any
				// activities above an existing main instance.
				finish();
				Intent i = new Intent(v.getContext(), XScanPetMainActivity.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);			}
		});
		// The wizard show animation is applied to the finish button.
		floatingActionButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show));
		
		FloatingActionButton floatingActionVideo = (FloatingActionButton) findViewById(R.id.video_button);
		floatingActionVideo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				videotutoriales();
			}
		});

		Button btnVideoTut = (Button) findViewById(R.id.wzd_button_video);
		btnVideoTut.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				videotutoriales();
			}
		});
		
	}
	// ----------------------------------------------------------------------------------------------
	private void videotutoriales()
	{

		// The URL comes from AppConfig.getURLVideotutorials and is opened with a VIEW intent.
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse( AppConfig.getURLVideotutorials() ));
		
		startActivity(browserIntent);
		
	}
	//-----------------------------------------------------------------------------
    @Override
    protected int getActionBarDrawable() {
    	// Supplies this step's action bar icon and title resources to WizardBaseActivity.
    	return R.drawable.wzd_g;
    }
    //-----------------------------------------------------------------------------
    @Override
    protected int getActionBarTitle() {
    	return R.string.wzd_p2_tit_g;
    }
	//-----------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
      // Block back presses
    }
	//-----------------------------------------------------------------------------
	
}
