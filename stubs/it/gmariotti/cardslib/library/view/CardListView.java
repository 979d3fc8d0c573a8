/*
 * Stand-in for the cardslib library's CardListView (not served by any registry), written from the
 * app's calls: a plain ListView that shows a CardArrayAdapter's cards.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CardListView extends ListView {

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
