package net.bririvex.vgm;

import android.view.MenuItem;

/**
 * One row of the custom options menu: the menu item it stands for and how it is shown.
 */
public class MenuItemModel
{
    public final MenuItem menuItem;
    public final TYPE type;

    public MenuItemModel(MenuItem menuItem, TYPE type)
    {
        this.menuItem = menuItem;
        this.type = type;
    }
}
