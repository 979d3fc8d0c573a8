/*
 * Screen that offers two ways on: continue the wizard at P2_Activity, or open a store listing for
 * another app. The first button and the floating finish button both start P2_Activity and then
 * finish this screen. The store button tries a market: link first and falls back to a web link
 * when nothing handles it. The back key is ignored, so the user must pick one of these buttons.
 */
package com.zalnerio.tools.wizard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalnerio.scanpet.R;
import com.shamanland.fab.FloatingActionButton;

public class SCANPETNew_Activity extends WizardBaseActivity {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanpet_new_activity);


        Button back = (Button) findViewById(R.id.buse_scanpet);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Finishing after starting P2_Activity keeps this screen out of the back stack.
                Intent intent = new Intent(getBaseContext(), P2_Activity.class);
                startActivity(intent);
                finish();

            }
        });
        Button newSP = (Button) findViewById(R.id.buse_scanpet_new);
        newSP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // abrir en Google Play, o en el navegador si no hay tienda
                try {
                    // The market: scheme needs an installed store app. Without one, startActivity
                    // throws ActivityNotFoundException, and the https link is used instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.scanpet.inventory.barcodescanner")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.scanpet.inventory.barcodescanner")));
                }
                // Runs after either launch, so this screen closes whichever link was opened.
                finish();
            }
        });
        FloatingActionButton next = (FloatingActionButton) findViewById(R.id.finish_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getBaseContext(), P2_Activity.class);
                startActivity(intent);
                finish();
            }
        });

    }



    @Override
    public void onBackPressed() {
    }


    @Override
    protected int getActionBarDrawable() {
        return R.drawable.wzd_h;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.scanpetnew_title;
    }


}
