/*
 * Builds the rows of the design-layer group in an expandable drawer list and changes layer
 * visibility from them. A header row holds a radio group that sets one visibility on every layer.
 * Each item row shows a layer's name and icon, and tapping it cycles that layer through visible,
 * grayed and invisible. Each change updates the DesignLayerData objects in fDesignLayers, reports
 * ids and numeric values to the listener, and refreshes the adapter. fCommonVisibility, shared by
 * all these paths, decides which header button is checked.
 */
package net.bririvex.vgm.slidingdrawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.bririvex.vgm.R;
import net.bririvex.vwcommon.models.AbsData;
import net.bririvex.vwcommon.models.DesignLayerData;
import net.bririvex.vwcommon.models.INamedData;

public class DesignLayerAdapterHelper implements IAdapterHelper {

    /**
     * Receives layer ids with VGMVisibility numeric values; redrawAll is false for header changes
     * and true after a reset to the initial visibilities.
     */
    public interface IVisibilityChangeListener {
        void onLayerVisibilityChange(long designLayerId, int visibility);
        void onLayersVisibilityChange(long[] designLayersId, int[] visibilities, boolean redrawAll);
    }

    private DesignLayerAdapterHelper.IVisibilityChangeListener fVisibilityChangeListener;
    /**
     * The two radio maps are inverses over the same three visibilities; VGMBlackAndWhite has no
     * button and is mapped to VGMGrayed before any lookup.
     */
    private HashMap<Integer, DesignLayerData.VGMVisibility> fRadioButtonIdToVisibility;
    private HashMap<DesignLayerData.VGMVisibility, Integer> fVisibilityToRadioButtonId;
    /**
     * The visibility shared by every layer, or null when the layers differ, which leaves no header
     * button checked; it starts null until a change or update computes it.
     */
    private DesignLayerData.VGMVisibility fCommonVisibility = null;

    private BaseExpandableListAdapter fAdapter;
    private Context fContext;

    /**
     * Sets the order of the tap cycle: index i moves to (i + 1) % 3, so invisible (2) wraps to
     * visible (0).
     */
    private DesignLayerData.VGMVisibility[] VISIBILITIES = new DesignLayerData.VGMVisibility[] {
            DesignLayerData.VGMVisibility.VGMVisible,
            DesignLayerData.VGMVisibility.VGMGrayed,
            DesignLayerData.VGMVisibility.VGMInvisible,
    };

    private HashMap<DesignLayerData.VGMVisibility, Integer> fVisibilityToDrawableId;
    private List<DesignLayerData> fDesignLayers;

    /**
     * Read by resetVisibilities(), which refills fDesignLayers with the cloneData() results of
     * these entries.
     */
    private List<DesignLayerData> fInitialDesignLayers;

    public DesignLayerAdapterHelper(Context context, List<DesignLayerData> designLayers,
                                    List<DesignLayerData> initialDesignLayers, BaseExpandableListAdapter adapter) {
        fContext = context;
        fAdapter = adapter;

        fDesignLayers = designLayers;
        fInitialDesignLayers = initialDesignLayers;

        fVisibilityToDrawableId = new HashMap<>();
        fVisibilityToDrawableId.put(DesignLayerData.VGMVisibility.VGMVisible, R.drawable.visibility_visible);
        fVisibilityToDrawableId.put(DesignLayerData.VGMVisibility.VGMInvisible, R.drawable.visibility_invisible);
        fVisibilityToDrawableId.put(DesignLayerData.VGMVisibility.VGMGrayed, R.drawable.visibility_grayed);

        fRadioButtonIdToVisibility = new HashMap<>();
        fRadioButtonIdToVisibility.put(R.id.visibility_radio_group_visible, DesignLayerData.VGMVisibility.VGMVisible);
        fRadioButtonIdToVisibility.put(R.id.visibility_radio_group_grayed, DesignLayerData.VGMVisibility.VGMGrayed);
        fRadioButtonIdToVisibility.put(R.id.visibility_radio_group_invisible, DesignLayerData.VGMVisibility.VGMInvisible);

        fVisibilityToRadioButtonId = new HashMap<>();
        fVisibilityToRadioButtonId.put(DesignLayerData.VGMVisibility.VGMVisible, R.id.visibility_radio_group_visible);
        fVisibilityToRadioButtonId.put(DesignLayerData.VGMVisibility.VGMGrayed, R.id.visibility_radio_group_grayed);
        fVisibilityToRadioButtonId.put(DesignLayerData.VGMVisibility.VGMInvisible, R.id.visibility_radio_group_invisible);
    }

    private RadioGroup.OnCheckedChangeListener fDesignLayerRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // The chosen button becomes the common visibility at once, since every layer is about
            // to receive it.
            DesignLayerData.VGMVisibility visibility = fRadioButtonIdToVisibility.get(checkedId);
            fCommonVisibility = visibility;
            setAllLayersVisibility(visibility);
        }
    };


    /**
     * Sets one visibility on every layer and reports all ids in a single listener call with
     * redrawAll false; both arrays are index-aligned with fDesignLayers.
     */
    private void setAllLayersVisibility(DesignLayerData.VGMVisibility visibility) {
        long[] designLayersId = new long[fDesignLayers.size()];
        int[] visibilities = new int[fDesignLayers.size()];
        for( int i = 0; i < fDesignLayers.size(); ++i ) {
            DesignLayerData designLayer = fDesignLayers.get(i);
            designLayer.setVisibility(visibility);
            designLayersId[i] = designLayer.getId();
            visibilities[i] = visibility.getNumVal();
        }
        if( fVisibilityChangeListener != null ) {
            fVisibilityChangeListener.onLayersVisibilityChange(designLayersId, visibilities, false);
        }
        fAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ViewHolder set in getChildView, whose position is the row index; the
            // layer is then fetched from group 0 at that index.
            DrawerAdapter.ViewHolder holder = (DrawerAdapter.ViewHolder) v.getTag();
            DesignLayerData designLayer = (DesignLayerData) fAdapter.getChild(0, holder.position);
            DesignLayerData.VGMVisibility mappedVisibility = mapVisibility(designLayer.getVisibility());
            // Mapping first makes VGMBlackAndWhite count as grayed (index 1), so its next state is
            // invisible.
            int iVisibility = Arrays.asList(VISIBILITIES).indexOf(mappedVisibility);
            iVisibility = (iVisibility+1) % VISIBILITIES.length;
            DesignLayerData.VGMVisibility newVisibility = VISIBILITIES[iVisibility];
            designLayer.setVisibility(newVisibility);
            // Recomputed because a single tap can make all layers equal or split a value they
            // shared.
            fCommonVisibility = getCommonVisibility(fDesignLayers);
            if( fVisibilityChangeListener != null ) {
                fVisibilityChangeListener.onLayerVisibilityChange(designLayer.getId(),
                        designLayer.getVisibility().getNumVal());
            }
            fAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns VGMVisible for an empty list, the first layer's raw visibility when all layers
     * match, and null at the first mismatch. Raw values are compared, so a grayed layer and a
     * black-and-white layer count as different.
     */
    private DesignLayerData.VGMVisibility getCommonVisibility(List<DesignLayerData> designLayers) {
        DesignLayerData.VGMVisibility visibility = DesignLayerData.VGMVisibility.VGMVisible;
        if( designLayers.size() > 0) {
            visibility = designLayers.get(0).getVisibility();
            for (DesignLayerData designLayer: designLayers) {
                if( designLayer.getVisibility() != visibility ) {
                    visibility = null;
                    break;
                }
            }
        }
        return visibility;
    }

    // Reset to initial visibility
    private void resetVisibilities() {
        // fDesignLayers is cleared before it is refilled, and the listener receives the initial
        // layers' ids and values with redrawAll true. fCommonVisibility and the adapter are left
        // as they are; reinitVisibilities() updates both.
        int layerCount = fInitialDesignLayers.size();
        fDesignLayers.clear();
        long[] designLayersId = new long[layerCount];
        int[] visibilities = new int[layerCount];
        for (int i = 0; i < layerCount; ++i) {
            DesignLayerData designLayer = fInitialDesignLayers.get(i);
            designLayersId[i] = designLayer.getId();
            visibilities[i] = designLayer.getVisibility().getNumVal();
            fDesignLayers.add(designLayer.cloneData());
        }
        if (fVisibilityChangeListener != null) {
            fVisibilityChangeListener.onLayersVisibilityChange(designLayersId, visibilities, true);
        }
    }

    @Override
    public View getChildView(DrawerAdapter.GroupItem group, int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        DrawerAdapter.ViewHolder holder = null;

        if( convertView != null ) {
            holder = (DrawerAdapter.ViewHolder) convertView.getTag();
        }

        View view = convertView;
        // The header is inflated anew on every call instead of reusing convertView; holder type 1
        // marks it so a later item request will not reuse it.
        if (childPosition == 0 && group.hasHeader) {

            LayoutInflater infalInflater = (LayoutInflater) fContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = infalInflater.inflate(R.layout.drawer_list_child_header, null);
            holder = new DrawerAdapter.ViewHolder();
            // 1: header row
            holder.type = 1;
            holder.group = DrawerAdapter.GroupItem.GROUP.DESIGN_LAYER;
            view.setTag(holder);

            RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.visibility_radio_group);

            // The listener is attached only after the checked button is restored, so showing the
            // current state does not push a visibility to all layers.
            radioGroup.clearCheck();
            if( fCommonVisibility != null ) {
                DesignLayerData.VGMVisibility mappedVisibility = mapVisibility(fCommonVisibility);
                RadioButton radioButton = (RadioButton) view.findViewById(fVisibilityToRadioButtonId.get(mappedVisibility));
                radioButton.setChecked(true);
            }

            radioGroup.setOnCheckedChangeListener(fDesignLayerRadioGroupListener);

        } else {
            AbsData data = (AbsData) fAdapter.getChild(groupPosition, childPosition);

            // 2: item row
            if( (holder != null && (holder.type != 2 || holder.group != DrawerAdapter.GroupItem.GROUP.DESIGN_LAYER))
                    || convertView == null) {
                // A new item view is inflated when there is nothing to reuse, or when the recycled
                // view's holder marks it as a header or as part of another group.
                LayoutInflater infalInflater = (LayoutInflater) fContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.drawer_list_item, null);
                holder = new DrawerAdapter.ViewHolder();
                holder.type = 2;
                holder.group = DrawerAdapter.GroupItem.GROUP.DESIGN_LAYER;
                convertView.setTag(holder);
            }
            TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
            DesignLayerData designLayer = (DesignLayerData) data;
            // VGMBlackAndWhite shares the grayed icon, since only three drawables are mapped.
            DesignLayerData.VGMVisibility mappedVisibility = mapVisibility(designLayer.getVisibility());
            Drawable visibilityDrawable = ResourcesCompat.getDrawable(convertView.getResources(),
                    fVisibilityToDrawableId.get(mappedVisibility), null);
            int iconSize = visibilityDrawable.getIntrinsicHeight();
            // setCompoundDrawables needs explicit bounds, so the drawable's intrinsic size is
            // used.
            visibilityDrawable.setBounds(0, 0, visibilityDrawable.getIntrinsicWidth(), iconSize);
            txtListChild.setCompoundDrawables(visibilityDrawable, null, null, null);
            txtListChild.setText(((INamedData) data).getName());
            // Stored so the click listener can find this row's layer.
            holder.position = childPosition;

            convertView.setOnClickListener(clickListener);
            view = convertView;
        }

        return view;
    }

    /**
     * Folds VGMBlackAndWhite into VGMGrayed for icons, radio buttons and the tap cycle; every
     * other value passes through unchanged.
     */
    private DesignLayerData.VGMVisibility mapVisibility(DesignLayerData.VGMVisibility visibility) {
        switch (visibility) {
            case VGMBlackAndWhite:
                return DesignLayerData.VGMVisibility.VGMGrayed;

            default:
                return visibility;
        }
    }

    public void setVisibilityChangeListener(DesignLayerAdapterHelper.IVisibilityChangeListener listener) {
        fVisibilityChangeListener = listener;
    }

    public void reinitVisibilities() {
        resetVisibilities();
        DesignLayerData.VGMVisibility visibility = getCommonVisibility(fDesignLayers);
        // Layers that differ after the reset give null, so no header radio button is checked.
        fCommonVisibility = visibility;
        // Refreshes the header and icons to show the reset values; the listener was already
        // notified inside resetVisibilities().
        fAdapter.notifyDataSetChanged();
    }

    /**
     * Applies visibilities reported from elsewhere, pairing layersId[i] with visibilities[i];
     * unlike the UI paths, it neither notifies the listener nor refreshes the adapter.
     */
    public void updateDesignLayerVisibilities(long[] layersId, int[] visibilities) {
        for (int i = 0; i < layersId.length; ++i) {
            DesignLayerData layerData = findLayerDataById(layersId[i]);
            layerData.setVisibility(DesignLayerData.VGMVisibility.fromInt(visibilities[i]));
        }
        fCommonVisibility = getCommonVisibility(fDesignLayers);
    }

    /**
     * Searches fDesignLayers linearly by id and returns null when no layer has that id.
     */
    private DesignLayerData findLayerDataById(long layerId) {
        for (DesignLayerData layerData : fDesignLayers) {
            if (layerData.getId() == layerId) {
                return layerData;
            }
        }
        return null;
    }
}
