package net.bririvex.vgm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The viewer's user preferences, read from the default shared preferences. The options menu asks
 * for the value behind a checkable item by the item's id.
 */
public class PreferenceModel
{
    private boolean fInvertY;

    public static PreferenceModel fromSharedPrefs(SharedPreferences prefs, Context context)
    {
        PreferenceModel model = new PreferenceModel();
        model.fInvertY = prefs.getBoolean(context.getString(R.string.pref_invert_y), false);
        return model;
    }

    /**
     * The value shown by the menu item with this id, or null for an item with no preference.
     */
    public Object getPreferenceForId(int id)
    {
        if (id == R.id.invert_y)
            return fInvertY;
        return null;
    }

    public boolean isInvertY()
    {
        return fInvertY;
    }

    public void setInvertY(boolean invertY)
    {
        fInvertY = invertY;
    }
}
