/*
 * Shows two option cards for wizard option C and, when one is tapped, prepares the shared
 * AppConfig settings and builds the spreadsheet setup before moving on to P6C_Activity. A tap runs
 * comonConfig and sets the edit-after-scan flag, true for the first card and false for the second.
 * lockUI then swaps the work area for the progress view. createExcelCols and
 * createExcelsFromWizard run on a single background thread, and a main-looper Handler then
 * restores the UI, starts P6C_Activity and finishes this screen. The cancel button returns to
 * XScanPetMainActivity, while the next button and the back key both lead to P2_Activity.
 */
package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnerio.scanpet.R;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opción C del nivel 2
 *
 * Muestra las opciones de trabajo en el nivel 3
 *
 */
public class P3C_Activity extends WizardBaseActivity {

	/**
	 * Created empty in onCreate and filled by createCards1 and then createCards2 before it is
	 * attached to mListView, so the cards are listed in the order they were added.
	 */
	CardArrayAdapter mAdapter;
	CardListView mListView;
	
    /**
     * lockUI and unLockUI switch the visibility of this view and mProgressContainer, so both must
     * be assigned in onCreate before any card can be tapped.
     */
    protected View mWorkContainer;
    protected View mProgressContainer;
    
    
	
	//-----------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, or they would find no views.
		setContentView(R.layout.wizard_p3c_activity);
		
		mWorkContainer = findViewById (R.id.adlayout);
        mProgressContainer = findViewById(R.id.progressContainer_wizard_p3c_activity);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray_background));

		// Cancel finishes this screen and starts XScanPetMainActivity with
		// FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing main instance in
		// the task.
		FloatingActionButton negative_button = (FloatingActionButton) findViewById(R.id.cancel_button);
		negative_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				Intent i = new Intent(v.getContext(), XScanPetMainActivity.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);			}
		});
		
		// The next button calls onBackPressed, so it goes to P2_Activity and closes this screen.
		FloatingActionButton positive_button = (FloatingActionButton) findViewById(R.id.next_button);
		positive_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		mListView = (CardListView) findViewById(R.id.lista_items);
		
		mAdapter=new CardArrayAdapter(this,new LinkedList<Card>());
		
		
		// Option A is added first, so it is shown above option B.
		createCards1();
		createCards2();

		mListView.setAdapter(mAdapter);
	
	}

    //-----------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
    	// Back starts P2_Activity and finishes this screen explicitly, rather than just popping
    	// the back stack.
    	Intent intent = new Intent(getBaseContext(),P2_Activity.class);
        startActivity(intent);
        finish();
    }
    //-----------------------------------------------------------------------------
    @Override
    protected int getActionBarDrawable() {
    	// Supplies the icon resource that WizardBaseActivity asks for through this override.
    	return R.drawable.wzd_c;
    }
    //-----------------------------------------------------------------------------
    @Override
    protected int getActionBarTitle() {
    	// Supplies the title string resource that WizardBaseActivity asks for through this
    	// override.
    	return R.string.wzd_p2_tit_c;
    }
	//-----------------------------------------------------------------------------
	private void comonConfig()
	{
		// Both cards share this setup. The column list is replaced with a new empty one before
		// WizardTools.createMode3C runs, so this setup never adds to the columns of an earlier
		// run.
		AppConfig.excelCols = new ArrayList<>();
		
		WizardTools.createMode3C(this);
		
		// The start and end rows are both stored as the string "2".
		AppConfig.setFilaInicio(this, "2");
		AppConfig.setFilaFin(this, "2");
		AppConfig.setAdditiveMode(this,true);
		AppConfig.setEditOnlyIfNew(this, false);
	}
	//-----------------------------------------------------------------------------
	private void createCards1()
	{
		MyCard card = new MyCard(this);
		card.titulo= getString(R.string.wzd_p3c_tit_a);
		card.texto= getString(R.string.wzd_p3c_des_a);
		card.imagen= R.drawable.wzd_p3a_a;
		card.setOnClickListener(new Card.OnCardClickListener() {

			//-----------------------------------------------------------------------------
			@Override
			public void onClick(Card card1, View view) {
				
				// The configuration is written on the UI thread before the background task that
				// builds the spreadsheets from it is started.
				comonConfig();
				// This flag is the only setting that differs between the two cards: true here and
				// false in createCards2.
				AppConfig.setEditarTrasScan(view.getContext(), true);
				// Hides the work area and both action buttons until the background task posts
				// unLockUI.
				lockUI();

				// The context is captured as final so that the background Runnable can use it.
				final Context ctx = getBaseContext();
				// A new single-thread executor is created for each tap. The shutdown call below
				// lets the submitted task finish and then releases the thread.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				// A Handler bound to the main looper carries the follow-up work back to the UI
				// thread, where the views may be changed.
				final Handler handler = new Handler(Looper.getMainLooper());
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// --- On some background thread ---
						AppConfig.createExcelCols(ctx);
						// Runs after createExcelCols on the same worker thread, so it sees the
						// columns that call built.
						AppConfig.createExcelsFromWizard(ctx);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// --- On UI thread ---
								try {
                                    // Any exception in this block is caught and ignored, so a
                                    // failure to start the next screen leaves this screen visible
                                    // and unlocked.
                                    unLockUI();
									Intent intent = new Intent(getBaseContext(),
											P6C_Activity.class);
									startActivity(intent);
									// Finishing after startActivity removes this step from the
									// back stack.
									finish();
								} catch (Exception ex) {
									;
								}
							}
						});
					}
				});
				// shutdown does not cancel the task already queued; it only stops the executor
				// from taking more tasks.
				executor.shutdown();
			}         });
		mAdapter.add(card);
	}

	//-----------------------------------------------------------------------------
	private void createCards2()
	{
		// Mirrors createCards1 with its own texts and image; the only setting that differs is
		// edit-after-scan, which is false here.
		MyCard card = new MyCard(this);
		card.titulo= getString(R.string.wzd_p3c_tit_b);
		card.texto= getString(R.string.wzd_p3c_des_b);
		card.imagen= R.drawable.wzd_p3a_b;
		card.setOnClickListener(new Card.OnCardClickListener() {

			//-----------------------------------------------------------------------------
			@Override
			public void onClick(Card card1, View view) {
				
				comonConfig();
				AppConfig.setEditarTrasScan(view.getContext(), false);
				lockUI();

				final Context ctx = getBaseContext();
				ExecutorService executor = Executors.newSingleThreadExecutor();
				final Handler handler = new Handler(Looper.getMainLooper());
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// --- On some background thread ---
						AppConfig.createExcelCols(ctx);
						AppConfig.createExcelsFromWizard(ctx);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// --- On UI thread ---
								try {
                                    unLockUI();
									Intent intent = new Intent(getBaseContext(),
											P6C_Activity.class);
									startActivity(intent);
									finish();
								} catch (Exception ex) {
									;
								}
							}
						});
					}
				});
				// As in createCards1, the queued task still runs to completion after shutdown.
				executor.shutdown();
			}         });
		mAdapter.add(card);
	}


	//-----------------------------------------------------------------------------
	/**
	 * Tarjeta de opción del asistente: título, descripción e imagen
	 */
		
	public class MyCard extends Card 
	{

		/**
		 * The public fields titulo, texto and imagen are set right after construction and read
		 * later in setupInnerViewElements when the card's views are bound.
		 */
		public String titulo;
		public String texto;
		/**
		 * A drawable resource id, passed to getDrawable.
		 */
		public int imagen;
		

		
		//--------------------------------------------------
		public MyCard(Context context) {
			// Every option card uses the same inner layout, card_wizard_option_inner_layout.
			super(context, R.layout.card_wizard_option_inner_layout);
		}

		/**
		 * Init card
		 */
		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {

			//Retrieve elements
			TextView title = (TextView) parent.findViewById(R.id.main_inner_title);
			// Each view lookup may return null if the inner layout lacks that id, and a null view
			// is simply left unset.
			TextView secondaryTitle = (TextView) parent.findViewById(R.id.main_inner_subtitle);
			ImageView thumb = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
		

			//Setup elements
			if (title!=null)
			{
				title.setText(titulo);
			}

			if (secondaryTitle!=null)
			{
				secondaryTitle.setText(texto);
			}
			
			if (thumb!=null)
			{
				thumb.setImageDrawable(getResources().getDrawable(imagen));
			}
			
		
		}
	}


    //-----------------------------------------------------------------------------
    private void lockUI()
    {
        // Any exception, such as a missing view, is printed and ignored, so the views may be left
        // partly switched.
        try
        {
            mWorkContainer.setVisibility(View.INVISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE);

            FloatingActionButton negative_button = (FloatingActionButton) findViewById(R.id.cancel_button);
            FloatingActionButton positive_button = (FloatingActionButton) findViewById(R.id.next_button);
            negative_button.setVisibility(View.INVISIBLE);
            positive_button.setVisibility(View.INVISIBLE);

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //-----------------------------------------------------------------------------
    private void unLockUI()
    {
        try
        {
            // Reverses lockUI: the progress view is hidden and the work area and both buttons are
            // shown again.
            mProgressContainer.setVisibility(View.INVISIBLE);
            mWorkContainer.setVisibility(View.VISIBLE);

            FloatingActionButton negative_button = (FloatingActionButton) findViewById(R.id.cancel_button);
            FloatingActionButton positive_button = (FloatingActionButton) findViewById(R.id.next_button);
            negative_button.setVisibility(View.VISIBLE);
            positive_button.setVisibility(View.VISIBLE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
	//-----------------------------------------------------------------------------
	
}
