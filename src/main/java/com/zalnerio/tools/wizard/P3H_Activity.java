/*
 * End screen of wizard option H. The animated release-notes button, which uses the
 * wzd_p3e_button_pc id, opens MenuOptionActivity with "menu_position" set to 100 and finishes this
 * screen. The finish button returns to XScanPetMainActivity with FLAG_ACTIVITY_CLEAR_TOP. Both
 * video controls open the import tutorial URL from AppConfig instead of the general tutorial URL,
 * and back presses are ignored.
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
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.shamanland.fab.FloatingActionButton;

public class P3H_Activity extends WizardBaseActivity {

	//-----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_p3h_activity);

		Button btn_release_notes = (Button) findViewById(R.id.wzd_p3e_button_pc);
		btn_release_notes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getBaseContext(), MenuOptionActivity.class);
				// Passes the integer 100 under "menu_position". Finishing afterwards keeps this
				// screen out of the back stack.
				intent.putExtra( "menu_position", 100 );
				startActivity(intent);
				finish();
				
			}
		});
		
		
		
		FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.finish_button);
		floatingActionButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Finishes first and then starts the main activity with CLEAR_TOP.
				finish();
				Intent i = new Intent(v.getContext(), XScanPetMainActivity.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);			}
		});
		
		FloatingActionButton floatingActionVideo = (FloatingActionButton) findViewById(R.id.video_button);
		floatingActionVideo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				videotutoriales();
			}
		});

		// This button and the video FAB both call videotutoriales.
		Button btnVideoTut = (Button) findViewById(R.id.wzd_button_video);
		btnVideoTut.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				videotutoriales();
			}
		});


		// The show animation is applied to the release-notes button, not to the finish button.
		btn_release_notes.startAnimation(AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show));
		
		
	}
	//-----------------------------------------------------------------------------
	private void videotutoriales()
	{

		// Uses AppConfig.getURLImporttutorial, unlike the other end screens, which open
		// getURLVideotutorials.
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse( AppConfig.getURLImporttutorial() ));

		startActivity(browserIntent);
		
	}
	//-----------------------------------------------------------------------------
    @Override
    protected int getActionBarDrawable() {
    	// Supplies this step's action bar icon and title resources to WizardBaseActivity.
    	return R.drawable.wzd_h;
    }
    //-----------------------------------------------------------------------------
    @Override
    protected int getActionBarTitle() {
    	return R.string.wzd_p2_tit_h;
    }
	//-----------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
      // Block back presses
    }
	//-----------------------------------------------------------------------------
	
}
