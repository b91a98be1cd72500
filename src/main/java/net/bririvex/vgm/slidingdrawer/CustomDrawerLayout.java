package net.bririvex.vgm.slidingdrawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import net.bririvex.vgm.R;

/**
 * Limits the drawer's touch interception to gestures whose latest down event lands in a strip at
 * the right edge of the screen, as wide as the drawer dimension. Touches whose down event lands
 * elsewhere are not intercepted and stay with the child views.
 */
public class CustomDrawerLayout extends DrawerLayout {

    private int fDrawerWidth;
    private int fScreenWidth;
    private boolean fIsInsideDrawerArea;

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomDrawerLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        fDrawerWidth = getResources().getDimensionPixelSize(R.dimen.vgm_drawer_width);
        fScreenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if( ev.getActionMasked() == MotionEvent.ACTION_DOWN ||
                ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ) {
            // With a 1080 px screen and a 300 px drawer, a touch at x = 800 counts (800 >= 780)
            // and a touch at x = 700 does not.
            fIsInsideDrawerArea = ev.getX() >= (fScreenWidth - fDrawerWidth);

        }
        if( fIsInsideDrawerArea ) {
            if( ev.getActionMasked() ==  MotionEvent.ACTION_UP ||
                    ev.getActionMasked() ==  MotionEvent.ACTION_POINTER_UP ) {
                // The flag is cleared on lift, but this last event still goes to DrawerLayout so
                // it can finish its gesture.
                fIsInsideDrawerArea = false;
            }
            return super.onInterceptTouchEvent(ev);
        }
        else {
            return false;
        }
    }
}
