/*
 * Stand-in for the cardslib library's LinearListView (not served by any registry), written from
 * the app's calls: the vertical row container of a CardWithList, handed to its item listeners.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
