/*
 * Shows the page reached from the first card of P2_Activity: a list of two cards, each of which
 * opens P5_Activity and then finishes this page. Each card puts a "p5_from" string extra on its
 * intent, "3A_A" or "3A_B", so the same target class is reached with a tag of the option chosen.
 * Back, by key or by button, starts P2_Activity again, and the action bar reuses the icon and
 * title of the P2 card that leads here.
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

public class P3A_Activity 
		extends WizardBaseActivity {

	CardListView mListView;
    CardArrayAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wizard_p3a_activity);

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
		
		
		// The next_button id acts as back here, going through onBackPressed to P2_Activity.
		FloatingActionButton fabbutton_back = (FloatingActionButton) findViewById(R.id.next_button);
		fabbutton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mListView = (CardListView) this.findViewById(R.id.lista_items);
        
		// Cards are appended to an empty adapter in createCards order, and the list receives the
		// adapter only after both are added.
		mAdapter = new CardArrayAdapter(this, new LinkedList<Card>());
        
        createCards1();
        createCards2();
        
        mListView.setAdapter(mAdapter);
	}
	
	/**
	 * P2_Activity finished itself when its card was tapped, so back must start it again rather
	 * than pop to it.
	 */
	@Override
    public void onBackPressed() {
		startActivity(new Intent(getBaseContext(), P2_Activity.class));
		finish();
    }
	
	private void createCards1() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p3a_tit_a);
		card.texto = this.getString(R.string.wzd_p3a_des_a);
		card.imagen = R.drawable.wzd_p3a_a;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P5_Activity.class);
				// Both cards open the same class, so this extra is the only thing that tells them
				// apart once P5_Activity is open; each card needs its own value.
				intent.putExtra("p5_from", "3A_A");
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}

	private void createCards2() {

		MyCard card = new MyCard(this);
		//Recojo de fuentes los strings.
		card.titulo = this.getString(R.string.wzd_p3a_tit_b);
		card.texto = this.getString(R.string.wzd_p3a_des_b);
		card.imagen = R.drawable.wzd_p3a_b;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent intent = new Intent(getBaseContext(), P5_Activity.class);
				intent.putExtra("p5_from", "3A_B");
				startActivity(intent);
				
				finish();
			}
		});
		mAdapter.add(card);
		
	}

	
	/**
	 * Same inner card class as in P2_Activity; it must stay non-static to reach
	 * P3A_Activity.this.getResources().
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
            
            // Views missing from the inflated layout are skipped instead of causing an exception.
            if (textTitular != null) {
            	textTitular.setText(this.titulo);
            }
            
            if (textSubTitular != null) {
            	textSubTitular.setText(this.texto);
            }
            
            if (image != null) {
            	image.setImageDrawable(P3A_Activity.this.getResources().getDrawable(this.imagen));
            }
        }
    }

	/**
	 * The icon and title match P2's first card (wzd_a, wzd_p2_tit_a), the option that opens this
	 * page.
	 */
	@Override
	protected int getActionBarDrawable(){
		return (R.drawable.wzd_a);
	}

	@Override
	protected int getActionBarTitle() {
		return (R.string.wzd_p2_tit_a);
	}
	
	
}
