/*
 * Builds a compact header from an icon, a title and an indicator text, and keeps the dropdown
 * ListView that it hands out to whoever places it. Callers set the current item, call
 * inflateDropdown to get the list and add it to a layout, then call setupDropdownListView to fill
 * it. The show and hide calls flip fDropdownVisible and animate the list when it exists. The
 * visible flag records the last show or hide call, and it is kept even while no list has been
 * made.
 */
package net.bririvex.widgets.navigationdropdown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.bririvex.widgets.ViewAnimationExtensions;

/**
 * Shows the current navigation item (icon and name) with a dropdown indicator, and owns the
 * dropdown list of the other items, which the toolbar adds to its parent.
 */
public class NavigationView extends LinearLayout {

    private final ImageView fIcon;
    private final TextView fTitle;
    private final TextView fIndicator;
    private ListView fDropdown;
    private NavigationItem fCurrentNavigationItem;
    /**
     * Set only by showDropdownAnimated and hideDropdownAnimated, not read back from the list's
     * real visibility.
     */
    private boolean fDropdownVisible;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        fIcon = new ImageView(context);
        fTitle = new TextView(context);
        fIndicator = new TextView(context);
        fIndicator.setText(" \u25BE");
        addView(fIcon);
        addView(fTitle);
        addView(fIndicator);
    }

    public NavigationItem getCurrentNavigationItem() {
        return fCurrentNavigationItem;
    }

    public void setCurrentNavigationItem(NavigationItem item) {
        fCurrentNavigationItem = item;
        // Both values are resource ids; item must not be null, since its getters are called
        // directly.
        fIcon.setImageResource(item.getDrawableId());
        fTitle.setText(item.getNameId());
    }

    /**
     * Makes the dropdown list (once) and returns it, hidden, for the caller to place.
     */
    public View inflateDropdown(ViewGroup parent) {
        // Later calls return the same list object; parent only supplies the context on the first
        // call.
        if (fDropdown == null) {
            fDropdown = new ListView(parent.getContext());
            fDropdown.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Starts hidden until showDropdownAnimated reveals it.
            fDropdown.setVisibility(View.GONE);
        }
        return fDropdown;
    }

    /**
     * Fills the dropdown; a tap on a row hands the row (its tag is the NavigationItem) to onClick.
     */
    public void setupDropdownListView(List<? extends NavigationItem> items, Function1<? super View, Unit> onClick) {
        // The cast only retypes the wildcard list; generics are erased, so nothing is checked at
        // run time.
        @SuppressWarnings("unchecked")
        List<NavigationItem> navigationItems = (List<NavigationItem>) items;
        // fDropdown is used directly, so inflateDropdown must have run first.
        fDropdown.setAdapter(new NavigationDropdownAdapter(getResources(), LayoutInflater.from(getContext()), navigationItems));
        // The clicked row view, not its position, goes to onClick.
        fDropdown.setOnItemClickListener((adapterView, view, position, id) -> onClick.invoke(view));
    }

    public void enableDropdownIndicator(boolean enabled) {
        fIndicator.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public boolean isDropdownVisible() {
        return fDropdownVisible;
    }

    public void showDropdownAnimated() {
        fDropdownVisible = true;
        // Without a list the flag still changes, so isDropdownVisible can report true while
        // nothing is on screen.
        if (fDropdown != null) {
            ViewAnimationExtensions.showAnimated(fDropdown);
        }
    }

    public void hideDropdownAnimated() {
        fDropdownVisible = false;
        if (fDropdown != null) {
            ViewAnimationExtensions.hideAnimated(fDropdown);
        }
    }
}
