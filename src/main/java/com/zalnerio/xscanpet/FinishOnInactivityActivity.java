package com.zalnerio.xscanpet;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the capture screens. The static capture helpers show the progress bar through this
 * type; closing an idle screen is left to the scanner's InactivityTimer.
 */
public abstract class FinishOnInactivityActivity extends AppCompatActivity {

    public abstract void showProgressBar();

    public abstract void hideProgressBar();
}
