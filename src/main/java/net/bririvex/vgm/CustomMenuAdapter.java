/*
 * Shows an Android options menu as rows of an ArrayAdapter and lets the user walk into submenus
 * and back. fCurrent is the level on screen. Opening a submenu loads its items and links the new
 * level to the old one through MenuModel's parent field, and goBack restores the parent's stored
 * items. Checkbox states are read from the PreferenceModel whenever a row is built, and selections
 * go to the Activity's onOptionsItemSelected.
 */
package net.bririvex.vgm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that shows menu items in a custom ListView.
 */
public class CustomMenuAdapter extends ArrayAdapter<MenuItemModel> {

  private Activity fActivity;

  private MenuModel fCurrent;

  private final PreferenceModel fPreferenceModel;

  private View.OnClickListener fItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      MenuItemModel item = (MenuItemModel) v.getTag();

      switch (item.type) {
        case CHECKBOX:
          // The new state is the inverse of the stored preference, not of the checkbox view. Only
          // the MenuItem and the row are updated here; the preference model is not written.
          final boolean isChecked = !((Boolean) fPreferenceModel.getPreferenceForId(item.menuItem.getItemId()));
          item.menuItem.setChecked(isChecked);
          CheckBox checkBox = v.findViewById(android.R.id.checkbox);
          checkBox.setChecked(isChecked);
          fActivity.onOptionsItemSelected(item.menuItem);
          break;
        case SUBMENU:
          openSubMenu(item.menuItem.getSubMenu());
          break;
        case BACK:
          goBack();
          break;
        case SIMPLE:
          fActivity.onOptionsItemSelected(item.menuItem);
          break;
      }
    }
  };

  public CustomMenuAdapter(Activity activity, Menu menu, PreferenceModel preferenceModel) {
    super(activity, 0);
    this.fActivity = activity;
    // loadItems does not read fPreferenceModel, so it can run before that field is assigned.
    fCurrent = loadItems(menu, null);
    fPreferenceModel = preferenceModel;
  }

  private MenuModel loadItems(Menu menu, MenuModel parent) {
    List<MenuItemModel> items = new ArrayList<>();
    boolean isSub = menu instanceof SubMenu;
    if (isSub) {
      // A submenu level starts with a BACK row built from the submenu's header item, so that row
      // shows the item's title.
      items.add(new MenuItemModel(((SubMenu) menu).getItem(), TYPE.BACK));
    }
    for (int i = 0; i < menu.size(); i++) {
      MenuItem menuItem = menu.getItem(i);
      // At the top level only items in group_hidden are listed, while inside a submenu every item
      // is. Being checkable takes precedence over having a submenu.
      if (menuItem.getGroupId() == R.id.group_hidden || isSub) {
        items.add(new MenuItemModel(menuItem, menuItem.isCheckable() ? TYPE.CHECKBOX : menuItem.hasSubMenu() ? TYPE.SUBMENU : TYPE.SIMPLE));
      }
    }
    clear();
    addAll(items);
    return new MenuModel(items, parent);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View rowView;
    MenuItemModel item = getItem(position);

    int layoutId = 0;
    switch (item.type) {
      case CHECKBOX:
        layoutId = R.layout.item_list_check;
        break;
      case SUBMENU:
        layoutId = R.layout.item_list_submenu;
        break;
      case BACK:
        layoutId = R.layout.item_list_back;
        break;
      case SIMPLE:
        layoutId = R.layout.item_list_simple;
        break;
    }
    // A new row is inflated on each call. The item is stored as the tag so the one shared click
    // listener can find it.
    rowView = inflater.inflate(layoutId, null, false);

    rowView.setTag(item);
    if (item.type == TYPE.CHECKBOX) {
      CheckBox checkBox = rowView.findViewById(android.R.id.checkbox);
      checkBox.setChecked((Boolean) fPreferenceModel.getPreferenceForId(item.menuItem.getItemId()));
    }

    TextView textView = rowView.findViewById(android.R.id.text1);
    textView.setText(item.menuItem.getTitle());

    rowView.setOnClickListener(fItemClickListener);

    return rowView;
  }

  private void openSubMenu(SubMenu subMenu) {
    fCurrent = loadItems(subMenu, fCurrent);
  }

  private void goBack() {
    clear();
    // Pops one level and reuses the parent's list as it was built, while checkbox states still
    // come fresh from the preference model in getView.
    fCurrent = fCurrent.parent;
    addAll(fCurrent.items);
  }
}
