/*
 * Stand-in for AHBottomNavigation (com.aurelhubert:ahbottomnavigation; the served 2.2.0 needs the
 * pre-AndroidX support library): a bottom bar of tabs, each an icon over a title, with the selected
 * tab in the accent colour, an optional badge text per tab and a selection listener.
 */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public enum TitleState { SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();

    private final List<AHNotification> notifications = new ArrayList<>();

    private OnTabSelectedListener listener;

    private int defaultBackgroundColor;

    private int inactiveColor;

    private int accentColor;

    private int currentItem;

    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItems(List<AHBottomNavigationItem> newItems) {
        items.addAll(newItems);
        for (int i = 0; i < newItems.size(); i++) {
            notifications.add(null);
        }
        render();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    /**
     * This stub selects the tab, redraws and only then calls the listener, ignoring its boolean
     * result. The library calls the listener first and keeps the old tab when it returns false. It
     * also ignores positions past the last tab, while this stub takes any position, so no tab may
     * be shown as selected.
     */
    public void setCurrentItem(int position, boolean useCallback) {
        boolean wasSelected = position == currentItem;
        currentItem = position;
        render();
        if (useCallback && listener != null) {
            listener.onTabSelected(position, wasSelected);
        }
    }

    public void setNotification(AHNotification notification, int position) {
        if (position >= 0 && position < notifications.size()) {
            notifications.set(position, notification);
            render();
        }
    }

    public int getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
        setBackgroundColor(color);
    }

    public int getInactiveColor() {
        return inactiveColor;
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        render();
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        render();
    }

    public TitleState getTitleState() {
        return titleState;
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        render();
    }

    private void render() {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            AHBottomNavigationItem item = items.get(i);
            boolean selected = i == currentItem;
            int color = selected ? accentColor : inactiveColor;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW || (titleState == TitleState.SHOW_WHEN_ACTIVE && selected);
            String title = showTitle ? getContext().getString(item.getTitleRes()) : "";
            // A badge here is only its text, added to the title in parentheses and in the tab's
            // colour. The library draws it as a separate badge over the icon.
            AHNotification notification = notifications.get(i);
            if (notification != null && !notification.getText().isEmpty()) {
                title = title + " (" + notification.getText() + ")";
            }
            tab.setText(title);
            tab.setTextColor(color);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, item.getDrawableRes(), 0, 0);
            tab.setCompoundDrawableTintList(ColorStateList.valueOf(color));
            tab.setOnClickListener(v -> setCurrentItem(position, true));
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
