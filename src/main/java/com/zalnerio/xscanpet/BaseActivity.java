package com.zalnerio.xscanpet;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the main screen. It only adds showHelp, which the main screen overrides with its own
 * help (the video tutorials). The default opens the help pages, like the drawer screens do.
 */
public class BaseActivity extends AppCompatActivity {

    public void showHelp() {
        Intent intent = new Intent(this, FirstTimeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("requested_page_key", FirstTimeActivity.getMainPage());
        startActivity(intent);
    }
}
