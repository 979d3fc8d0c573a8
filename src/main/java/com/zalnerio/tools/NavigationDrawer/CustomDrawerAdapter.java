/*
 * Turns each DrawerItem into a drawer row by filling the label and icon of a recycled or newly
 * inflated row.
 */
package com.zalnerio.tools.NavigationDrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Drawer rows from the given row layout, which holds an ImageView @android:id/icon and a
 * TextView @android:id/text1.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * Kept because getView inflates the same layout the superclass was given.
     */
    private final int layoutResourceID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResourceID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled as it is; a new row is inflated with the parent only for its
        // layout parameters, because the list attaches it itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResourceID, parent, false);
        DrawerItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getItemName());
        ((ImageView) row.findViewById(android.R.id.icon)).setImageResource(item.getImgResID());
        return row;
    }
}
