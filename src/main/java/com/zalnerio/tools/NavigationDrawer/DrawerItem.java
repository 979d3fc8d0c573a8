package com.zalnerio.tools.NavigationDrawer;

/** One row of the navigation drawer: its label and icon. */
public class DrawerItem {

    private final String itemName;
    private final int imgResID;

    public DrawerItem(String itemName, int imgResID) {
        this.itemName = itemName;
        this.imgResID = imgResID;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }
}
