/*
 * Stand-in for AHBottomNavigation's tab item: title, icon and colour resources.
 */
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    private final int titleRes;

    private final int drawableRes;

    /**
     * The colour resource is stored but never drawn here.
     */
    private final int colorRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDrawableRes() {
        return drawableRes;
    }
}
