/*
 * Shows the page reached from the second card of P2_Activity: a list of three cards, each of which
 * opens P5_Activity and then finishes this page. Each card tags its intent with a "p5_from" string
 * extra, "3B_A", "3B_B" or "3B_C", which is the only thing that tells the three choices apart at
 * the target. Back, by key or by button, starts P2_Activity again, and the action bar shows the
 * icon and title of the P2 card that leads here.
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

public class P3B_Activity 
		extends WizardBaseActivity {

	CardListView mListView;
    CardArrayAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wizard_p3b_activity);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray_background));
		
		FloatingActionButton fabbutton_cancel = (FloatingActionButton) findViewById(R.id.cancel_button);
		fabbutton_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(v.getContext(), XScanPetMainActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
			}
		});
		
		
		// Despite the next_button id, this button goes back through onBackPressed, so both back
		// paths end up in P2_Activity.
		FloatingActionButton fabbutton_back = (FloatingActionButton) findViewById(R.id.next_button);
		fabbutton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mListView = (CardListView) this.findViewById(R.id.lista_items);
        
		// The adapter starts empty and gets the three cards in call order; it is handed to the
		// list only after all three are added.
		mAdapter = new CardArrayAdapter(this, new LinkedList<Card>());
        
        createCards1();
        createCards2();
        createCards3();
        
        mListView.setAdapter(mAdapter);
	}
	
	/**
	 * P2_Activity finished when its card was tapped, so it has to be started again here and this
	 * page finished.
	 */
	@Override
    public void onBackPressed() {
		startActivity(new Intent(getBaseContext(), P2_Activity.class));
		finish();
    }
	
	private void createCards1() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p3b_tit_a);
		card.texto = this.getString(R.string.wzd_p3b_des_a);
		card.imagen = R.drawable.wzd_p3b_a;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P5_Activity.class);
				// The extra string is the only difference between the three intents; a new card
				// needs its own value, or P5_Activity could not tell it from the others.
				intent.putExtra("p5_from", "3B_A");
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}

	private void createCards2() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p3b_tit_b);
		card.texto = this.getString(R.string.wzd_p3b_des_b);
		card.imagen = R.drawable.wzd_p3b_b;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P5_Activity.class);
				intent.putExtra("p5_from", "3B_B");
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}
	
	/**
	 * Built the same way as the other two cards, from the _c title, description and drawable, with
	 * "3B_C" as its tag.
	 */
	private void createCards3() {

		MyCard card = new MyCard(this);

		card.titulo = this.getString(R.string.wzd_p3b_tit_c);
		card.texto = this.getString(R.string.wzd_p3b_des_c);
		card.imagen = R.drawable.wzd_p3b_c;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P5_Activity.class);
				intent.putExtra("p5_from", "3B_C");
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}
	
	/**
	 * The same card class as in the other wizard pages; being an inner class lets it load
	 * drawables through P3B_Activity.this.
	 */
	public class MyCard extends Card {
		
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
            
            // Each view is filled only if the inflated layout has it, so a missing id leaves that
            // part empty instead of throwing.
            if (textTitular != null) {
            	textTitular.setText(this.titulo);
            }
            
            if (textSubTitular != null) {
            	textSubTitular.setText(this.texto);
            }
            
            if (image != null) {
            	// imagen is a resource id set by createCards, resolved here each time the card's
            	// views are set up.
            	image.setImageDrawable(P3B_Activity.this.getResources().getDrawable(this.imagen));
            }
        }
    }

	/**
	 * The icon and title are those of P2's second card (wzd_b, wzd_p2_tit_b), the option that
	 * opens this page.
	 */
	@Override
	protected int getActionBarDrawable(){
		return (R.drawable.wzd_b);
	}

	@Override
	protected int getActionBarTitle() {
		return (R.string.wzd_p2_tit_b);
	}
	
	
}
