/*
 * Base class for the wizard screens. Its onCreate calls the two header hooks, so a subclass's
 * overrides run during its super.onCreate call, before the rest of its own onCreate. The defaults
 * below give the first step's header.
 */
package com.zalnerio.tools.wizard;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.scanpet.R;

public class WizardBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        setTitle("  "+getString(getActionBarTitle()));
        getSupportActionBar().setIcon(getActionBarDrawable());
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


    }


    protected int getActionBarDrawable() {
        return R.drawable.wiz_peq;
    }

    protected int getActionBarTitle() {
        return R.string.wzd_p1_title;
    }

}
