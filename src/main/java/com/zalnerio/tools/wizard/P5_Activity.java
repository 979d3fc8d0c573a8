/*
 * Final wizard step before the end screens: the next button writes fixed scan and row settings to
 * AppConfig, builds the mode chosen by an earlier step, adds optional date, hour and GPS columns
 * from check boxes, and creates the Excel files on a background thread. While that work runs, a
 * progress view replaces the form and buttons. When it finishes, the main thread restores the form
 * and opens P6A_Activity or P6B_Activity. The `from` value that picks the mode, the end screen,
 * the back target and the header is read from the "p5_from" extra while the base class's onCreate
 * runs, before this class's own onCreate code.
 */
package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;

import com.zalnerio.scanpet.R;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class P5_Activity extends WizardBaseActivity {


    /**
     * lockUI and unLockUI swap these two, so exactly one of the form and the progress view is
     * visible at a time.
     */
    protected View mProgressContainer;
    protected View mWorkContainer;

    /**
     * Set from the "p5_from" extra by getActionBarTitle and getActionBarDrawable. The values
     * "3A_A", "3A_B", "3B_A", "3B_B" and "3B_C" each select a branch, and a null or any other
     * value matches none of them.
     */
    String from;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_p5_activity);





        // Both containers must be found before unLockUI below; otherwise its first setVisibility
        // call throws, and the exception is only printed.
        mWorkContainer = findViewById(R.id.containerOutter);
        mProgressContainer = findViewById(R.id.progressContainer_wizard_p5_activity);


        // Start with the form shown and the progress view hidden.
        unLockUI();





        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.next_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The boxes are looked up on each click, so their state at the moment of the tap
                // is used.
                final CheckBox cbxa  = (CheckBox) findViewById(R.id.wzd_p5_opc_a);
                final CheckBox cbxb  = (CheckBox) findViewById(R.id.wzd_p5_opc_b);
                final CheckBox cbxc  = (CheckBox) findViewById(R.id.wzd_p5_opc_c);
                // The shared column list is replaced with a new empty list, so this field no
                // longer holds columns from an earlier tap.
                AppConfig.excelCols=new ArrayList<>();





                // These defaults are written before the branch checks, so a branch can override
                // them; for example, 3A_B turns both edit flags off again. The start and end rows
                // are both set to "2".
                AppConfig.setEditarTrasScan(v.getContext(),true);
                AppConfig.setEditOnlyIfNew(v.getContext(),false);
                AppConfig.setFilaInicio(v.getContext(),"2");
                AppConfig.setFilaFin(v.getContext(),"2");


                // Stays "" when `from` matches no branch, and is then passed unchanged into the
                // column helpers below.
                String res = "";
                // The 3A branches turn additive mode off. 3A_A passes true to createMode3A, and
                // 3A_B passes false.
                if (from != null && from.equals("3A_A")) {
                    AppConfig.setAdditiveMode(v.getContext(), false);
                    res=WizardTools.createMode3A(v.getContext(),true);
                }
                if (from != null && from.equals("3A_B")) {
                    AppConfig.setAdditiveMode(v.getContext(), false);
                    AppConfig.setEditOnlyIfNew(v.getContext(),false);
                    AppConfig.setEditarTrasScan(v.getContext(),false);
                    res=WizardTools.createMode3A(v.getContext(),false);
                }
                // All three 3B branches turn additive mode on, and each uses its own builder.
                if (from != null && from.equals("3B_A")) {
                    AppConfig.setAdditiveMode(v.getContext(), true);
                    res=WizardTools.createMode3B_A(v.getContext());
                }
                if (from != null && from.equals("3B_B")) {
                    AppConfig.setAdditiveMode(v.getContext(), true);
                    res=WizardTools.createMode3B_B(v.getContext());
                }
                if (from != null && from.equals("3B_C")) {
                    AppConfig.setAdditiveMode(v.getContext(), true);
                    res=WizardTools.createMode3B_C(v.getContext());
                }

                // Date comes before hour: each helper receives the value returned by the previous
                // step, so reordering changes what is passed along.
                if(cbxa.isChecked()){res=WizardTools.addDateCol(v.getContext(),res);}
                if(cbxb.isChecked()){res=WizardTools.addHourCol(v.getContext(),res);}
                if(cbxc.isChecked()){WizardTools.addGPSCol(v.getContext(),res);}


                // Hiding the buttons keeps the next button from being tapped again while the files
                // are being built.
                lockUI();


                // The background task keeps the application context instead of the activity, whose
                // lifetime ends at finish().
                final Context ctx = v.getContext().getApplicationContext();
                // A single-thread executor runs the one task. The shutdown call below still lets
                // that queued task finish.
                ExecutorService service = Executors.newSingleThreadExecutor();
                // Views may only be touched on the main thread, so the result is posted back
                // through a Handler on the main looper.
                final Handler handler=new Handler(Looper.getMainLooper());


                // Build the Excel files off the main thread, then continue on the UI thread
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Column creation runs before file creation, and both run off the main
                        // thread.
                        AppConfig.createExcelCols(ctx );
                        AppConfig.createExcelsFromWizard(ctx );
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    unLockUI();

                                    Intent intent=null;
                                    // Any 3B branch leads to P6B_Activity; every other value,
                                    // including null, leads to P6A_Activity.
                                    if (from != null && from.equals("3B_A") || from != null && from.equals("3B_B") || from != null && from.equals("3B_C")) {
                                        intent = new Intent(getBaseContext(), P6B_Activity.class);
                                        startActivity(intent);
                                    }else{
                                        intent = new Intent(getBaseContext(), P6A_Activity.class);
                                        startActivity(intent);
                                    }
                                    // Finishing here keeps this step out of the back stack. The
                                    // end screens also ignore the back key.
                                    finish();
                                }catch(Exception e){
                                }

                            }
                        });
                    }
                });
                // shutdown only stops new submissions, so the task queued above still runs before
                // the worker thread ends.
                service.shutdown();


            }
        });
        // Plays the entry animation on the next button.
        fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show));


        FloatingActionButton cancel = (FloatingActionButton) findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing main activity in the task is brought
                // forward and the activities above it are removed.
                P5_Activity.this.finish();
                Intent intent = new Intent(v.getContext(), XScanPetMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        FloatingActionButton back = (FloatingActionButton) findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button shares the system back path, so both pick the previous step the
                // same way.
                P5_Activity.this.onBackPressed();
            }
        });

    }

    /**
     * Hides the form and all three buttons and shows the progress view. Any exception is only
     * printed.
     */
    private void lockUI() {
        try {
            mWorkContainer.setVisibility(View.INVISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE);

            FloatingActionButton cancel = (FloatingActionButton) findViewById(R.id.cancel_button);
            FloatingActionButton back = (FloatingActionButton) findViewById(R.id.back_button);
            FloatingActionButton next = (FloatingActionButton) findViewById(R.id.next_button);
            cancel.setVisibility(View.INVISIBLE);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses lockUI: it shows the form and buttons and hides the progress view.
     */
    private void unLockUI() {
        try {
            mProgressContainer.setVisibility(View.INVISIBLE);
            mWorkContainer.setVisibility(View.VISIBLE);
            FloatingActionButton cancel = (FloatingActionButton) findViewById(R.id.cancel_button);
            FloatingActionButton back = (FloatingActionButton) findViewById(R.id.back_button);
            FloatingActionButton next = (FloatingActionButton) findViewById(R.id.next_button);
            cancel.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        Intent intent=null;
        if (from != null && from.equals("3A_A")) {
            intent = new Intent(getBaseContext(), P3A_Activity.class);
        }
        if (from != null && from.equals("3A_B")) {
            intent = new Intent(getBaseContext(), P3A_Activity.class);
        }
        if (from != null && from.equals("3B_A")) {
            intent = new Intent(getBaseContext(), P3B_Activity.class);
        }
        if (from != null && from.equals("3B_B")) {
            intent = new Intent(getBaseContext(), P3B_Activity.class);
        }
        if (from != null && from.equals("3B_C")) {
            intent = new Intent(getBaseContext(), P3B_Activity.class);
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected int getActionBarTitle() {
        from=getIntent().getStringExtra("p5_from");
        if (from != null && from.equals("3B_A") || from != null && from.equals("3B_B") || from != null && from.equals("3B_C")) {
            return R.string.wzd_p2_tit_b;
        }
        return R.string.wzd_p2_tit_a;
    }




    @Override
    protected int getActionBarDrawable() {
        from=getIntent().getStringExtra("p5_from");
        if (from != null && from.equals("3B_A") || from != null && from.equals("3B_B") || from != null && from.equals("3B_C")) {
            return R.drawable.wzd_b;
        }
        return R.drawable.wzd_a;
    }


}
