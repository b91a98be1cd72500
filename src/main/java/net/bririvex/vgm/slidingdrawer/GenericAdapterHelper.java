/*
 * Renders item rows for the saved-view and camera groups. It gets each row's item from the owning
 * adapter by position, shows the item's name and forwards taps to the click listener with the
 * group. A recycled view is reused only when it has no tag or its ViewHolder is marked as an item
 * row; otherwise a new item view is inflated.
 */
package net.bririvex.vgm.slidingdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import net.bririvex.vgm.R;
import net.bririvex.vwcommon.models.AbsData;
import net.bririvex.vwcommon.models.INamedData;

public class GenericAdapterHelper implements IAdapterHelper {
    public interface IGenericViewClickListener {
        void onGenericViewPressed(DrawerAdapter.GroupItem groupItem, AbsData clickedItem);
    }

    private Context fContext;
    private BaseExpandableListAdapter fAdapter;
    private IGenericViewClickListener fListener;

    public GenericAdapterHelper(Context context, BaseExpandableListAdapter adapter, IGenericViewClickListener listener) {
        this.fContext = context;
        this.fAdapter = adapter;
        fListener = listener;
    }

    @Override
    public View getChildView(final DrawerAdapter.GroupItem group, int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final DrawerAdapter.ViewHolder holder;
        if (convertView != null) {
            holder = (DrawerAdapter.ViewHolder) convertView.getTag();
        } else {
            holder = null;
        }

        // The item must implement INamedData, because its name is read through that cast below.
        final AbsData item = (AbsData) fAdapter.getChild(groupPosition, childPosition);
        // Inflate a new item view unless the recycled one is already an item view
        if ((holder != null && holder.type != DrawerAdapter.ViewHolder.TYPE_ITEM) || convertView == null) {

            LayoutInflater inflater = (LayoutInflater) fContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.drawer_list_item, null);
            DrawerAdapter.ViewHolder newHolder = new DrawerAdapter.ViewHolder();
            // Marks the view as an item row so later binds can reuse it.
            newHolder.type = DrawerAdapter.ViewHolder.TYPE_ITEM;
            view.setTag(newHolder);
            convertView = view;
        }

        TextView txtListItem = (TextView) convertView.findViewById(R.id.lblListItem);
        // Clears any drawable and click listener left from the row this recycled view showed
        // before.
        txtListItem.setCompoundDrawables(null, null, null, null);
        convertView.setOnClickListener(null);

        txtListItem.setText(((INamedData) item).getName());

        // With no listener, the row has no click handler at all, because it was cleared above.
        if (this.fListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fListener.onGenericViewPressed(group, item);
                }
            });
        }

        return convertView;
    }
}
