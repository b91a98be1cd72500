/*
 * Collects SavedView entries in document order, each one parsed by SavedViewData.
 */
package net.bririvex.vwcommon.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SavedViewsData extends AbsData {
	private List<SavedViewData> fSavedViews;

	/**
	 * Allocates the list, so this empty container returns an empty list instead of null.
	 */
	public static SavedViewsData newInstance() {
		SavedViewsData data = new SavedViewsData();
		data.fSavedViews = new ArrayList<>();
		return data;
	}

	/**
	 * Leaves the list null until a SavedView tag arrives; with none, getSavedViews returns null.
	 */
	public static SavedViewsData newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
		SavedViewsData computedDesignLayer = new SavedViewsData();
		computedDesignLayer.fromParser(parser);
		return computedDesignLayer;
	}

    private SavedViewsData() {
    }

	@Override
	protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
		switch(aTag)
		{
		case "SavedView":
			if(null == fSavedViews)
			{
				fSavedViews = new ArrayList<>();
			}
			fSavedViews.add(SavedViewData.newInstance(aParser));
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it change this container.
	 */
	public List<SavedViewData> getSavedViews() {
		return fSavedViews;
	}
}
