package com.norradex.chofer.helper;

/**
 * One option of a navigation drawer: its title and its icon.
 */
public class DrawerItem {

    private final int stringRes;
    private final int drawableRes;

    public DrawerItem(int stringRes, int drawableRes) {
        this.stringRes = stringRes;
        this.drawableRes = drawableRes;
    }

    public int getStringRes() {
        return stringRes;
    }

    public int getDrawableRes() {
        return drawableRes;
    }
}
