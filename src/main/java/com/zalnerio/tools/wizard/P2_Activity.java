/*
 * Shows the wizard's second page, a list of seven option cards, each of which opens its own
 * follow-up page and then closes this one. onCreate wires the two floating buttons, builds an
 * empty CardArrayAdapter, appends one card per createCardsN call and only then hands the adapter
 * to the list, so the cards appear in call order. MyCard holds the title, text and image resource
 * each card needs, and fills its inner layout from them when the list draws it. Going back, by key
 * or by button, starts P1_Activity again instead of relying on the back stack.
 */
package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnerio.scanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.LinkedList;

public class P2_Activity 
		extends WizardBaseActivity {

	/**
	 * Both fields are assigned in onCreate; the createCards methods add to mAdapter, so they may
	 * only run after it has been built.
	 */
	CardListView mListView;
    CardArrayAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wizard_p2_activity);

		// The colour is set on the window's decor view, so it shows behind the whole inflated
		// layout.
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray_background));
		
		FloatingActionButton fabbutton_cancel = (FloatingActionButton) findViewById(R.id.cancel_button);
		fabbutton_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves the wizard: this page is finished and the main activity is started
				// with FLAG_ACTIVITY_CLEAR_TOP, which closes any activities above it if it is
				// already in the task.
				finish();
				Intent intent = new Intent(v.getContext(), XScanPetMainActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
			}
		});
		
		
		// Despite its id, this button acts as back: it goes through onBackPressed, so the button
		// and the back key both return to P1_Activity the same way.
		FloatingActionButton fabbutton_back = (FloatingActionButton) findViewById(R.id.next_button);
		fabbutton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mListView = (CardListView) this.findViewById(R.id.lista_items);
        
		// The adapter starts empty so the cards below are appended in order, and it is attached to
		// the list view only once all seven are in.
		mAdapter = new CardArrayAdapter(this, new LinkedList<Card>());
        
        // Card order in the list follows these calls, not the letters of the pages they open: the
        // fourth card opens P3H_Activity, then come E, F and G.
        createCards1();
        createCards2();
        createCards3();
        createCards4();
        createCards5();
        createCards6();
        createCards7();
        
        mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Back does not just pop this page: it starts P1_Activity again and finishes this one,
	 * matching how P3A_Activity and P3B_Activity start this page again on their own back.
	 */
	@Override
    public void onBackPressed() {
		startActivity(new Intent(getBaseContext(), P1_Activity.class));
		finish();
    }
	
	/**
	 * Each createCardsN builds one MyCard from a title string, a description string and a drawable
	 * id, then adds it to mAdapter; the seven differ only in those resources and in the page their
	 * click opens.
	 */
	private void createCards1() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p2_tit_a);
		card.texto = this.getString(R.string.wzd_p2_des_a);
		card.imagen = R.drawable.wzd_a;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				// The next page is started before this one finishes, so the chooser does not stay
				// beneath it in the back stack; that page's back handling is what brings this one
				// back.
				Intent intent = new Intent(getBaseContext(), P3A_Activity.class);
				startActivity(intent);
				finish();
			}
		});
		mAdapter.add(card);
		
	}

	private void createCards2() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p2_tit_b);
		card.texto = this.getString(R.string.wzd_p2_des_b);
		card.imagen = R.drawable.wzd_b;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P3B_Activity.class);
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}
	
	private void createCards3() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p2_tit_c);
		card.texto = this.getString(R.string.wzd_p2_des_c);
		card.imagen = R.drawable.wzd_c;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P3C_Activity.class);
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}
	
	/**
	 * The fourth card uses the _h resources and opens P3H_Activity, even though it sits between
	 * the C and E cards.
	 */
	private void createCards4() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p2_tit_h);
		card.texto = this.getString(R.string.wzd_p2_des_h);
		card.imagen = R.drawable.wzd_h;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P3H_Activity.class);
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}
	
	private void createCards5() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p2_tit_e);
		card.texto = this.getString(R.string.wzd_p2_des_e);
		card.imagen = R.drawable.wzd_e;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P3E_Activity.class);
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}
	
	private void createCards6() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p2_tit_f);
		card.texto = this.getString(R.string.wzd_p2_des_f);
		card.imagen = R.drawable.wzd_f;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P3F_Activity.class);
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}

	private void createCards7() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p2_tit_g);
		card.texto = this.getString(R.string.wzd_p2_des_g);
		card.imagen = R.drawable.wzd_g;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P3G_Activity.class);
				startActivity(intent);

				finish();
			}
		});
		mAdapter.add(card);

	}
	
	/**
	 * An inner, non-static class so setupInnerViewElements can reach the activity's resources
	 * through P2_Activity.this; every card inflates card_wizard_option_inner_layout.
	 */
	public class MyCard extends Card {
		
		/**
		 * These are set by the createCards methods after construction and read only when the
		 * card's views are filled; imagen holds a drawable resource id, not an image.
		 */
		public String titulo;
		public String texto;
		public int imagen;
		
		public MyCard(Context context) {
			super(context, R.layout.card_wizard_option_inner_layout);
		}

		/**
		 * Rellena el título, el subtítulo y la imagen del card.
		 */
		
		@Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            // Get the TextView and set the contents
            TextView textTitular = (TextView) parent.findViewById(R.id.main_inner_title);
            TextView textSubTitular = (TextView) parent.findViewById(R.id.main_inner_subtitle);
            ImageView image = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
            
            // Each view is looked up in the inflated layout and filled only if found, so a layout
            // without one of these ids leaves that part empty instead of throwing.
            if (textTitular != null) {
            	textTitular.setText(this.titulo);
            }
            
            if (textSubTitular != null) {
            	textSubTitular.setText(this.texto);
            }
            
            if (image != null) {
            	// The stored id is resolved through the activity's resources each time the card's
            	// views are set up.
            	image.setImageDrawable(P2_Activity.this.getResources().getDrawable(this.imagen));
            }
        }
    }

	/**
	 * Overridden from WizardBaseActivity; this page reuses wiz_peq and wzd_p1_title, the same icon
	 * and title as P1_Activity.
	 */
	@Override
	protected int getActionBarDrawable(){
		return (R.drawable.wiz_peq);
	}

	@Override
	protected int getActionBarTitle() {
		return (R.string.wzd_p1_title);
	}
	
	
}
