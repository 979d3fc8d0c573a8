/*
 * Stand-in for the cardslib library's CardView (not served by any registry), written from the
 * app's calls: a frame placed in a layout that shows the card given to setCard.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCard(Card card) {
        removeAllViews();
        addView(card.getView(this, null));
    }
}
