/*
 * Provides a two-row toolbar: a main menu row and an optional sub-menu row, each a horizontal
 * scroller filled from a layout resource. setMainMenu and setSubMenu inflate a layout, attach a
 * ClickListener to each direct child, and optionally turn on tab mode, where the active item's
 * icon is tinted with the glow color. Clicks reach the MenuListener only after
 * setToolbarEnabled(true), because the toolbar starts disabled. setMode and setSubMode move the
 * tint to the item that matches a mode, looked up by fixed view ids.
 */
package net.bririvex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.bririvex.nomad.R;

public class Toolbar extends LinearLayout
{
	public interface MenuListener
	{
		public void onClick(int id);
	}
	public enum MODE
	{
		SELECT,
		EDIT,
		ANNOTATE,
		MEASURE
	}
	
	public enum SUBMENU_MODE
	{
		DISTANCE,
		ANGLE,
		PATH,
		FREEHAND,
		FREEHAND_TEXT,
		TEXT,
		LINE,
		OVAL,
		RECTANGLE,
		/**
		 * NONE records the mode without moving the sub-menu tint.
		 */
		NONE
	}
	
	HorizontalScrollView fMainMenu;
	HorizontalScrollView fSubMenu;
	ViewGroup fSubMenuLayout;
	ViewGroup fMainMenuLayout;
	/**
	 * Read once in the constructor. The glow helpers are also passed 0, a fully transparent color,
	 * which leaves an icon looking untinted.
	 */
	int fGlowColor;
	
	/**
	 * The item currently tinted in each row; it is set to the first item when a menu is installed
	 * in tab mode.
	 */
	View fMainTabActive;
	View fSubTabActive;
	boolean fMainTabMode;
	boolean fSubTabMode;
	
	private MODE fMode;
	private SUBMENU_MODE fSubMode;
	private boolean fEnabled;
	
	private class ClickListener implements OnClickListener
	{
		MenuListener fListener;
		
		ClickListener(MenuListener l)
		{
			fListener = l;
		}
		
		@Override
		public void onClick(View v)
		{
			// Until setToolbarEnabled(true), clicks do nothing at all: no listener call and no
			// tint change.
			if (!fEnabled)
				return;
			
			final int id = v.getId();
			// The listener runs first, so the tint moves only after the callback returns.
			if(fListener != null)
				fListener.onClick(id);
			
			View parent = (View)v.getParent();
						
			// Only direct children of the installed row count as tabs, which also stops a main-row
			// click from moving the sub-row tint. Clicking the tab that is already active changes
			// nothing.
			if(fMainTabMode && parent == fMainMenuLayout && fMainTabActive != v)
			{	
				applyGlowMainBar(v, fGlowColor);
				applyGlowMainBar(fMainTabActive, 0);
				fMainTabActive = v;
			}
			
			if(fSubTabMode && parent == fSubMenuLayout && fSubTabActive != v)
			{
				applyGlowSubBar(v, fGlowColor);
				applyGlowSubBar(fSubTabActive, 0);
				fSubTabActive = v;
			}
		}
	}
	
	public Toolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		fGlowColor = this.getResources().getColor(R.color.VWVersionColor);
		fMode = MODE.SELECT;
		fSubMode = SUBMENU_MODE.NONE;
		fEnabled = false;
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.toolbar, this);

        // Both rows come from R.layout.toolbar; fMainMenuLayout and fSubMenuLayout stay null until
        // a menu is installed.
        fMainMenu = (HorizontalScrollView) this.findViewById(R.id.mainMenu);
        fSubMenu = (HorizontalScrollView) this.findViewById(R.id.subMenu);
		
		requestLayout();
	}
	
	public void setMode(MODE mode)
	{
		fMode = mode;
		if(fMainMenu != null)
		{
			View newFocus = null;
			// SELECT and EDIT share the pan-zoom item, so switching between them leaves the tint
			// where it is.
			if(mode == MODE.SELECT || mode == MODE.EDIT)
				newFocus = fMainMenu.findViewById(R.id.mode_panzoom);
			else if(mode == MODE.ANNOTATE)
				newFocus = fMainMenu.findViewById(R.id.mode_annotate);
			else if(mode == MODE.MEASURE)
				newFocus = fMainMenu.findViewById(R.id.mode_measure);
			
			// When the mode's item is already active nothing is redrawn; otherwise the new item is
			// tinted before the old one is cleared.
			if(newFocus != fMainTabActive)
			{
				applyGlowMainBar(newFocus,fGlowColor);
				if(fMainTabActive != null)
					applyGlowMainBar(fMainTabActive,0);
				fMainTabActive = newFocus;
			}
		}
	}

	public SUBMENU_MODE getSubMode() {
		return fSubMode;
	}

    public void setSubMode(SUBMENU_MODE subMode) {
        fSubMode = subMode;

        if(fSubMenu != null)
        {
            View newFocus = null;
            if (subMode == SUBMENU_MODE.DISTANCE)
                newFocus = fSubMenu.findViewById(R.id.menu_measuring_distance);
            else if (subMode == SUBMENU_MODE.ANGLE)
                newFocus = fSubMenu.findViewById(R.id.menu_measuring_angle);
            else if (subMode == SUBMENU_MODE.PATH)
                newFocus = fSubMenu.findViewById(R.id.menu_measuring_path);
            else if (subMode == SUBMENU_MODE.FREEHAND)
                newFocus = fSubMenu.findViewById(R.id.menu_freehand);
            else if (subMode == SUBMENU_MODE.FREEHAND_TEXT)
                newFocus = fSubMenu.findViewById(R.id.menu_redline);
            else if (subMode == SUBMENU_MODE.TEXT)
                newFocus = fSubMenu.findViewById(R.id.menu_text);
            else if (subMode == SUBMENU_MODE.LINE)
                newFocus = fSubMenu.findViewById(R.id.menu_line);
            else if (subMode == SUBMENU_MODE.OVAL)
                newFocus = fSubMenu.findViewById(R.id.menu_oval);
            else if (subMode == SUBMENU_MODE.RECTANGLE)
                newFocus = fSubMenu.findViewById(R.id.menu_rect);

            // For NONE the update is skipped, so the last tinted sub-menu item stays tinted.
            if(subMode != SUBMENU_MODE.NONE && fSubTabActive != newFocus)
            {
                applyGlowSubBar(newFocus,fGlowColor);
                if(fSubTabActive != null)
                    applyGlowSubBar(fSubTabActive,0);
                fSubTabActive = newFocus;
            }
        }
    }
	
	public MODE getMode()
	{
		return fMode;
	}
	
	public void setMainMenu(int layoutId, MenuListener listener, boolean tabMode)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutId, null);
		
		fMainMenu.removeAllViews();
		fMainMenu.addView(view);
		fMainMenu.setVisibility(View.VISIBLE);
		// Installing a main menu hides the sub-menu row; its old views stay inside fSubMenu until
		// setSubMenu replaces them.
		fSubMenu.setVisibility(View.GONE);
		
		// A HorizontalScrollView holds a single child, the inflated root, which must be a
		// ViewGroup; only its direct children get a ClickListener.
		fMainMenuLayout = (ViewGroup)fMainMenu.getChildAt(0);
		for(int idx = 0; idx < fMainMenuLayout.getChildCount(); ++idx)
		{
			View item = fMainMenuLayout.getChildAt(idx);
			// Each item gets its own ClickListener, but all share one MenuListener, which receives
			// the clicked view's id.
			item.setOnClickListener(new ClickListener(listener));
		}
		
		fMainTabMode = tabMode;
		
		if(tabMode)
		{
			// In tab mode the first item starts active and tinted; with tabMode false,
			// fMainTabActive keeps whatever it held before.
			fMainTabActive = fMainMenuLayout.getChildAt(0);
			applyGlowMainBar(fMainTabActive,fGlowColor);
		}
		requestLayout();
	}
		
	public void setSubMenu(int layoutId, MenuListener listener, boolean tabMode)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutId, null);
		
		fSubMenu.removeAllViews();
		fSubMenu.addView(view);
		fSubMenu.setVisibility(View.VISIBLE);

		fSubMenuLayout = (ViewGroup)fSubMenu.getChildAt(0);
		for(int idx = 0; idx<fSubMenuLayout.getChildCount(); ++idx)
		{
			View item = fSubMenuLayout.getChildAt(idx);
			item.setOnClickListener(new ClickListener(listener));
		}
		
		fSubTabMode = tabMode;
		
		if(tabMode)
		{
			fSubTabActive = fSubMenuLayout.getChildAt(0);
			applyGlowSubBar(fSubTabActive,fGlowColor);
		}
		
		requestLayout();
	}
	
	public void hideSubMenu()
	{
		fSubMenu.setVisibility(View.GONE);
	}
	
	public void setToolbarEnabled(boolean enabled)
	{
		fEnabled = enabled;
	}

	public void setMenuItemEnabled(int menuItemId, boolean enable)
	{
		// Only the main row is searched, and an unknown id is ignored. A disabled view delivers no
		// clicks, and it is dimmed to 0.39 alpha.
		View menuItem = fMainMenu.findViewById(menuItemId);
		if (menuItem != null)
		{
			menuItem.setEnabled(enable);
			menuItem.setAlpha(enable ? 1.0f : 0.39f);
		}
	}
	
	private void applyGlowMainBar(View toApply, int color)
	{
		// Main-row items must be LinearLayouts whose first child is the icon ImageView; the tint
		// is applied to that icon.
		LinearLayout layout = (LinearLayout) toApply;
		ImageView icon = (ImageView) layout.getChildAt(0);
		icon.setColorFilter(color);
	}
	
	private void applyGlowSubBar(View toApply, int color)
	{
		// Sub-row items must themselves be ImageViews.
		ImageView imageView = (ImageView)toApply;
		imageView.setColorFilter(color);
	}	
}
