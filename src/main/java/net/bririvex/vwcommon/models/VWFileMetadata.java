/*
 * Root of the parsed file metadata: pages and design layers as lists, plus saved views and
 * Renderworks cameras in their own container objects. The no-argument factory fills every field
 * with an empty container. The parser factory leaves each field null until its tag is seen. The
 * two container getters return a new empty list when the container is null, but a container's own
 * list can still be null.
 */
package net.bririvex.vwcommon.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VWFileMetadata extends AbsData {
    private List<PageData> fPages;
    private List<DesignLayerData> fDesignLayers;
    private SavedViewsData fSavedViews;
    private RenderworksCamerasData fRenderworksCameras;

    public static VWFileMetadata newInstance() {
        VWFileMetadata computedDesignLayer = new VWFileMetadata();
        computedDesignLayer.fDesignLayers = new ArrayList<>();
        computedDesignLayer.fSavedViews = SavedViewsData.newInstance();
        computedDesignLayer.fRenderworksCameras = RenderworksCamerasData.newInstance();
        computedDesignLayer.fPages = new ArrayList<>();

        return computedDesignLayer;
    }

    /**
     * A file without Page or DesignLayer tags leaves getPages and getDesignLayers returning null.
     */
    public static VWFileMetadata newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
        VWFileMetadata computedDesignLayer = new VWFileMetadata();
        computedDesignLayer.fromParser(parser);
        return computedDesignLayer;
    }

    private VWFileMetadata() {
    }

    @Override
    protected boolean handleTags(String aTag, XmlPullParser aParser) throws IOException, XmlPullParserException {
        switch(aTag)
        {
            case "Page":
                if (fPages == null) fPages = new ArrayList<>();
                fPages.add(PageData.newInstance(aParser));
                return true;

            case "DesignLayer":
                if(fDesignLayers == null) fDesignLayers = new ArrayList<>();
                fDesignLayers.add(DesignLayerData.newInstance(aParser));
                return true;

            // A repeated SavedViews or RenderworksCameras tag replaces the earlier container,
            // while Page and DesignLayer tags add to their lists.
            case "SavedViews":
                fSavedViews = SavedViewsData.newInstance(aParser);
                return true;

            case "RenderworksCameras":
                fRenderworksCameras = RenderworksCamerasData.newInstance(aParser);
                return true;

            default:
                return false;
        }
    }

    public List<PageData> getPages() {
        return fPages;
    }

    public List<DesignLayerData> getDesignLayers() {
        return fDesignLayers;
    }

    public List<SavedViewData> getSavedViews() {
        // The fallback list is created fresh on each call and is not stored, so anything a caller
        // adds to it is lost.
        return (fSavedViews != null ?
                fSavedViews.getSavedViews() :
                new ArrayList<SavedViewData>());
    }

    public List<RenderworksCameraData> getRenderworksCameras() {
        return (fRenderworksCameras != null ?
                fRenderworksCameras.getRenderworksCameras() :
                new ArrayList<RenderworksCameraData>());
    }
}
