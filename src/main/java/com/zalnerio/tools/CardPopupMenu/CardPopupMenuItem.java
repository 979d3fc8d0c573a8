package com.zalnerio.tools.CardPopupMenu;

import android.graphics.drawable.Drawable;

/** One action of a CardPopupMenu: the id handed to the listener, its title and icon. */
public class CardPopupMenuItem {

    public final int actionId;
    public final String title;
    public final Drawable icon;

    public CardPopupMenuItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
