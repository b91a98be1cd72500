/*
 * Renders the child rows of one drawer group, given the group and list positions.
 */
package net.bririvex.vgm.slidingdrawer;

import android.view.View;
import android.view.ViewGroup;

public interface IAdapterHelper {
    View getChildView(DrawerAdapter.GroupItem group, int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);
}
