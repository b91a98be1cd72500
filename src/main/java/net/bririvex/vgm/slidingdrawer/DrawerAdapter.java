/*
 * Builds the sliding drawer's expandable list from file metadata. The list has three groups:
 * design layers, saved views and cameras. retrieveInfo reads the three lists and wraps each in a
 * GroupItem that carries the IAdapterHelper for its rows. It also maps each GroupItem to its item
 * list. Group rows are drawn here, and child rows are handed to the group's helper. The
 * design-layer group uses child row 0 as a header, so its item indices are shifted by one. Tapping
 * an empty group reports it to the empty-group listener instead of expanding it.
 */
package net.bririvex.vgm.slidingdrawer;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bririvex.vgm.R;
import net.bririvex.vwcommon.models.AbsData;
import net.bririvex.vwcommon.models.DesignLayerData;
import net.bririvex.vwcommon.models.RenderworksCameraData;
import net.bririvex.vwcommon.models.SavedViewData;
import net.bririvex.vwcommon.models.VWFileMetadata;

public class DrawerAdapter extends BaseExpandableListAdapter {

    /**
     * Tag on recycled child views. A helper checks type to tell whether a recycled view is a
     * header row or an item row before reusing it.
     */
    static class ViewHolder {
        static final int TYPE_HEADER = 1;
        static final int TYPE_ITEM = 2;
        GroupItem.GROUP group;
        int position;
        int type;
    }

    /**
     * One drawer group: its name, its kind, the helper that renders its children, and whether its
     * first child row is a header rather than a data item.
     */
    public static class GroupItem {
        public String name;
        /**
         * Group row title, built once at construction as "name (count)", for example "Saved Views
         * (4)". It is not recomputed, so the count is the list size when the group was built.
         */
        private String nameWithNumChildren;
        public GroupItem.GROUP type;
        public boolean hasHeader;
        public IAdapterHelper adapterHelper;

        public enum GROUP {
            DESIGN_LAYER,
            SAVED_VIEW,
            RENDERWORKS_CAMERA
        }

        /**
         * numChildren counts data items only and excludes any header row.
         */
        GroupItem(String name, GroupItem.GROUP type, int numChildren, boolean hasHeader, IAdapterHelper helper) {
            this.name = name;
            this.nameWithNumChildren = String.format("%s (%d)", name, numChildren);
            this.type = type;
            this.hasHeader = hasHeader;
            this.adapterHelper = helper;
        }
    }

    public interface OnEmptyGroupClickListener {
        void onEmptyGroupClick(GroupItem groupItem);
    }

    public interface DrawerGroupItemClickListener {
        void onDrawerListItemClicked(AbsData item);
    }

    private Context fContext;

    /**
     * Group order; a group's index here is its group position in the list.
     */
    private List<GroupItem> fHeaders;
    /**
     * Keys are the same GroupItem instances held in fHeaders, and both are rebuilt together, so
     * lookups by a group from fHeaders always find its list.
     */
    private HashMap<GroupItem, List<? extends AbsData>> fHeaderToItems;
    private List<DesignLayerData> fDesignLayers;
    private List<SavedViewData> fSavedViews;
    private List<RenderworksCameraData> fRenderworksCameras;
    private ExpandableListView fExpandableListView;
    private OnEmptyGroupClickListener fOnEmptyGroupClickListener;
    private DrawerGroupItemClickListener fItemClickListener;
    /**
     * Kept so it can be attached to each new design-layer helper every time retrieveInfo rebuilds
     * the groups.
     */
    private final DesignLayerAdapterHelper.IVisibilityChangeListener fVisibilityChangeListener;

    public DrawerAdapter(
            Context context,
            ExpandableListView expandableListView,
            VWFileMetadata metadata,
            DesignLayerAdapterHelper.IVisibilityChangeListener visibilityChangeListener,
            OnEmptyGroupClickListener emptyGroupClickListener,
            DrawerGroupItemClickListener drawerGroupItemClickListener) {
        this.fContext = context;
        this.fExpandableListView = expandableListView;
        this.fOnEmptyGroupClickListener = emptyGroupClickListener;
        this.fItemClickListener = drawerGroupItemClickListener;
        fVisibilityChangeListener = visibilityChangeListener;
        // Must run after the context and listeners are assigned, because retrieveInfo reads them.
        retrieveInfo(metadata);
    }

    /**
     * Rebuilds all groups, helpers and visibility snapshots from the new metadata. It does not
     * call notifyDataSetChanged itself.
     */
    public void updateMetadata(VWFileMetadata metadata) {
        retrieveInfo(metadata);
    }

    private void retrieveInfo(VWFileMetadata metadata) {
        this.fDesignLayers = metadata.getDesignLayers();
        this.fSavedViews = metadata.getSavedViews();
        this.fRenderworksCameras = metadata.getRenderworksCameras();

        // Clones each layer before any change, so the helper keeps the original visibilities to
        // restore later. The design-layer list must be non-null here because its size is read.
        List<DesignLayerData> origVisibilities = new ArrayList<>(fDesignLayers.size());
        for (DesignLayerData dLayer : fDesignLayers) {
            origVisibilities.add(dLayer.cloneData());
        }
        DesignLayerAdapterHelper dLayerHelper = new DesignLayerAdapterHelper(fContext, fDesignLayers, origVisibilities, this);
        dLayerHelper.setVisibilityChangeListener(fVisibilityChangeListener);

        // Shared by both generic helpers. It drops the group and forwards only the clicked item,
        // and does nothing when no item-click listener was supplied.
        GenericAdapterHelper.IGenericViewClickListener genViewListener = (group, clickedData) -> {
            if (fItemClickListener != null)
                fItemClickListener.onDrawerListItemClicked(clickedData);
        };

        GenericAdapterHelper savedViewHelper = new GenericAdapterHelper(fContext, this, genViewListener);
        GenericAdapterHelper cameraHelper = new GenericAdapterHelper(fContext, this, genViewListener);

        // A null list gives a count of 0 in the group title.
        DrawerAdapter.GroupItem designLayers = new DrawerAdapter.GroupItem(
                fContext.getString(R.string.slideout_drawer_design_layers),
                GroupItem.GROUP.DESIGN_LAYER,
                this.fDesignLayers != null ? this.fDesignLayers.size() : 0,
                true,
                dLayerHelper);
        DrawerAdapter.GroupItem savedViews = new DrawerAdapter.GroupItem(
                fContext.getString(R.string.slideout_drawer_saved_views),
                GroupItem.GROUP.SAVED_VIEW,
                this.fSavedViews != null ? this.fSavedViews.size() : 0,
                false,
                savedViewHelper);
        DrawerAdapter.GroupItem renderworksCameras = new DrawerAdapter.GroupItem(
                fContext.getString(R.string.slideout_drawer_renderworks_cameras),
                GroupItem.GROUP.RENDERWORKS_CAMERA,
                this.fRenderworksCameras != null ? this.fRenderworksCameras.size() : 0,
                false,
                cameraHelper);

        // The order of these adds fixes the group positions: design layers 0, saved views 1,
        // cameras 2.
        fHeaders = new ArrayList<>();
        fHeaders.add(designLayers);
        fHeaders.add(savedViews);
        fHeaders.add(renderworksCameras);

        fHeaderToItems = new HashMap<>();
        fHeaderToItems.put(designLayers, fDesignLayers);
        fHeaderToItems.put(savedViews, fSavedViews);
        fHeaderToItems.put(renderworksCameras, fRenderworksCameras);

        dLayerHelper.reinitVisibilities();
    }

    public void updateDesignLayerVisibilities(long[] ids, int[] visFlags) {
        // Relies on the design-layer group being at position 0, as retrieveInfo builds it.
        DesignLayerAdapterHelper helper = (DesignLayerAdapterHelper) fHeaders.get(0).adapterHelper;
        helper.updateDesignLayerVisibilities(ids, visFlags);
        notifyDataSetChanged();
    }

    public List<DesignLayerData> resetDesignLayerVisibilities() {
        DesignLayerAdapterHelper helper = (DesignLayerAdapterHelper) fHeaders.get(0).adapterHelper;
        helper.reinitVisibilities();
        notifyDataSetChanged();
        // Returns the list this adapter holds, after the helper has reset visibilities from the
        // stored snapshot.
        return fDesignLayers;
    }

    @Override
    public int getGroupCount() {
        // Three distinct GroupItem keys, so this is 3.
        return fHeaderToItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        GroupItem group = (GroupItem) fHeaders.get(groupPosition);
        // For example, 5 design layers plus the header row gives 6 child rows, while 4 saved views
        // gives 4.
        int count = getChildrenCountNoHeader(groupPosition);
        if (group.hasHeader) {
            ++count;
        }
        return count;
    }

    /**
     * Counts data items only; a group whose list is null counts as 0.
     */
    private int getChildrenCountNoHeader(int groupPosition) {
        GroupItem group = (GroupItem) fHeaders.get(groupPosition);
        int count = 0;
        List<? extends AbsData> items = fHeaderToItems.get(group);
        if (items != null) {
            count = items.size();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return fHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        GroupItem group = (GroupItem) fHeaders.get(groupPosition);
        // Skips the header row: in the design-layer group, child 1 maps to list index 0.
        return fHeaderToItems.get(group).get(group.hasHeader ? childPosition - 1 : childPosition);
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupItem group = (GroupItem) getGroup(groupPosition);
        String groupTitle = group.nameWithNumChildren;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(groupTitle);

        // The arrow image follows the expanded state. Bounds are set to the drawable's intrinsic
        // size because setCompoundDrawables draws using the bounds already set.
        Drawable drawable = ResourcesCompat.getDrawable(convertView.getResources(),
                (isExpanded ? R.drawable.arrow_open : R.drawable.arrow_close),
                null);
        int height = drawable.getIntrinsicHeight();
        int width = drawable.getIntrinsicWidth();
        drawable.setBounds(0, 0, width, height);
        lblListHeader.setCompoundDrawables(drawable, null, null, null);

        // The click listener is replaced on every bind because a recycled row may have shown
        // another group. The empty test ignores the header row.
        if (getChildrenCountNoHeader(groupPosition) == 0) {
            // The empty-group listener is called without a null check, so it must be supplied
            // whenever a group can be empty.
            convertView.setOnClickListener(v -> fOnEmptyGroupClickListener.onEmptyGroupClick(group));
        } else {
            // Expansion is toggled here by hand, so tapping a group row both expands and collapses
            // it.
            convertView.setOnClickListener(v -> {
                if (fExpandableListView.isGroupExpanded(groupPosition)) {
                    fExpandableListView.collapseGroup(groupPosition);
                } else {
                    fExpandableListView.expandGroup(groupPosition);
                }
            });
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GroupItem group = (GroupItem) getGroup(groupPosition);
        return group.adapterHelper.getChildView(group, groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        GroupItem group = (GroupItem) getGroup(groupPosition);
        // The header row of a header group cannot be selected; every other row can.
        if (childPosition == 0 && group.hasHeader) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    @Override
    public boolean hasStableIds() {
        return false;
    }
}
