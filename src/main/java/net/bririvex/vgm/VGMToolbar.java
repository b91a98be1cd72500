/*
 * Wraps an inflated toolbar layout that holds a drop-down options list, which the host activity
 * shows and hides. The host passes its Menu through setOptionsMenu and a PreferenceModel through
 * setPreferenceModel. showOptionsMenu then builds the list adapter from both of them, and
 * getMenuItem also reads that Menu. Whether the drop-down is open is kept only as the visibility
 * of the menu_cont view, which isOptionsMenuShown reads and hideOptionsMenu sets.
 */
package net.bririvex.vgm;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

public class VGMToolbar extends RelativeLayout
{
    private Activity fActivity;
    private Menu fOptionsMenu;
    private PreferenceModel fPreferenceModel;

    public VGMToolbar(Context context)
    {
        super(context);
        init();
    }

    public VGMToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public VGMToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VGMToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init()
    {
        // The cast requires the view to be inflated with an Activity as its context; any other
        // Context throws ClassCastException here.
        fActivity = (Activity)getContext();
        int layout = R.layout.vgm_toolbar;
        
        inflate(getContext(), layout, this);
    }
    
    public void showOptionsMenu()
    {
        ListView optionsList = (ListView)findViewById(R.id.menu_list);
        
        // The listener is attached again on every call, replacing the previous one, so the tap
        // area always closes the menu.
        findViewById(R.id.tap_area).setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A first or additional finger going down on the area around the list closes the
                // menu and consumes the event; moves and releases return false and pass through.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN)
                {
                    hideOptionsMenu();
                    return true;
                }
                
                return false;
            }
        });

        // Toggles rather than only shows, so calling showOptionsMenu while the menu is open closes
        // it.
        findViewById(R.id.menu_cont).setVisibility(findViewById(R.id.menu_cont).getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        
        // A new adapter is built on each call, so the list reflects the current Menu and
        // preferences even when the call is closing the menu.
        optionsList.setAdapter(new CustomMenuAdapter(fActivity, fOptionsMenu, fPreferenceModel));
    }
    
    public void hideOptionsMenu()
    {
        findViewById(R.id.menu_cont).setVisibility(View.GONE);
    }
    
    public boolean isOptionsMenuShown()
    {
        return findViewById(R.id.menu_cont).getVisibility() == View.VISIBLE;
    }

    public void setOptionsMenu(Menu menu)
    {
        fOptionsMenu = menu;
    }

    public MenuItem getMenuItem(int id)
    {
        // Requires setOptionsMenu to have been called first; with no Menu stored, the call on the
        // null field throws NullPointerException.
        return fOptionsMenu.findItem(id);
    }
    
    public void setPreferenceModel(PreferenceModel preferenceModel)
    {
        fPreferenceModel = preferenceModel;
    }
    
    public Toolbar getToolbar()
    {
        return (Toolbar)findViewById(R.id.vgm_toolbar);
    }
}
