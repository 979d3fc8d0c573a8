/*
 * Stand-in for the cardslib library's CardWithList (not served by any registry), written from the
 * app's calls: init() asks the subclass for its header, its card set-up and its rows; the card's
 * view is the header above a LinearListView holding one row per child, each inflated from
 * getChildLayoutId() and filled by setupChildView. A click on a row goes to that row object's
 * OnItemClickListener with the row's position.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {

        protected Card mParentCard;
        private OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }
    }

    private CardHeader mHeader;
    private List<ListObject> mChildren;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    public void init() {
        mHeader = initCardHeader();
        initCard();
        mChildren = initChildren();
    }

    /** The rows are built straight from the list when the view is made: nothing to unregister. */
    public void unregisterDataSetObserver() {
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        if (mHeader != null) card.addView(mHeader.getView(card));
        final LinearListView list = new LinearListView(parent.getContext());
        for (int i = 0; mChildren != null && i < mChildren.size(); i++) {
            final int position = i;
            final ListObject object = mChildren.get(i);
            View row = LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), list, false);
            row = setupChildView(i, object, row, list);
            if (object instanceof DefaultListObject && ((DefaultListObject) object).mOnItemClickListener != null) {
                final OnItemClickListener listener = ((DefaultListObject) object).mOnItemClickListener;
                row.setOnClickListener(v -> listener.onItemClick(list, v, position, object));
            }
            list.addView(row);
        }
        card.addView(list);
        return card;
    }
}
