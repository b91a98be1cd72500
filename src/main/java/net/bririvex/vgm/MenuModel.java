package net.bririvex.vgm;

import java.util.List;

/**
 * One level of the custom options menu; parent is the level it was opened from (null at the top).
 */
public class MenuModel
{
    public final List<MenuItemModel> items;
    public final MenuModel parent;

    public MenuModel(List<MenuItemModel> items, MenuModel parent)
    {
        this.items = items;
        this.parent = parent;
    }
}
