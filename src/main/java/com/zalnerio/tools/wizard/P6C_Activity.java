/*
 * End screen for the C variant of the wizard, with its own layout and header. The finish button
 * closes the screen and returns to the main activity with CLEAR_TOP, which removes anything
 * stacked above that activity. Both video controls open the tutorials address from AppConfig
 * through an ACTION_VIEW intent. The back key is disabled, so only the finish button leaves this
 * screen.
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

public class P6C_Activity extends WizardBaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_p6c_activity);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.finish_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen finishes before the main activity starts. CLEAR_TOP then removes any
                // activities above an existing main activity.
                P6C_Activity.this.finish();
                Intent intent = new Intent(v.getContext(), XScanPetMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show));


        FloatingActionButton video = (FloatingActionButton) findViewById(R.id.video_button);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videotutoriales();
            }
        });

        Button wzvideo = (Button) findViewById(R.id.wzd_button_video);
        wzvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videotutoriales();
            }
        });
    }

    /**
     * Both video buttons route here. The address from AppConfig is parsed into a Uri and handed to
     * an ACTION_VIEW intent.
     */
    private void videotutoriales() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(
                        AppConfig.getURLVideotutorials())));
    }



    @Override
    public void onBackPressed() {
    }



    @Override
    protected int getActionBarDrawable() {
        return R.drawable.wzd_c;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.wzd_p2_tit_c;
    }
}
