package com.zalnerio.tools.CardPopupMenu;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A card's action menu, shown as a vertical popup (android.widget.PopupMenu) at an anchor view.
 * A click hands the item's position and action id to the listener and closes the popup.
 */
public class CardPopupMenu {

    public interface OnActionItemClickListener {
        void onItemClick(CardPopupMenu source, int pos, int actionId);
    }

    private final Context context;
    private final List<CardPopupMenuItem> items = new ArrayList<CardPopupMenuItem>();
    private OnActionItemClickListener listener;
    private PopupMenu popup;

    /** orientation: 1 = vertical, the only one the app uses. */
    public CardPopupMenu(Context context, int orientation) {
        this.context = context;
    }

    public void addActionItem(CardPopupMenuItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        dismiss();
        popup = new PopupMenu(context, anchor);
        for (int i = 0; i < items.size(); i++) {
            CardPopupMenuItem item = items.get(i);
            popup.getMenu().add(Menu.NONE, item.actionId, i, item.title).setIcon(item.icon);
        }
        if (Build.VERSION.SDK_INT >= 29) popup.setForceShowIcon(true);
        popup.setOnMenuItemClickListener(menuItem -> {
            if (listener != null) listener.onItemClick(this, menuItem.getOrder(), menuItem.getItemId());
            return true;
        });
        popup.show();
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
        popup = null;
    }
}
