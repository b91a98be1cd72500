/*
 * Reads a layer's id, name and visibility from XML child tags through the inherited
 * fromParser/handleTags loop. It exposes the name through INamedData. Visibility can be changed
 * later, and cloneData produces an independent copy.
 */
package net.bririvex.vwcommon.models;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DesignLayerData extends AbsData implements INamedData {
    private long fId;
    private String fName;
    private VGMVisibility fVisibility;

    public static DesignLayerData newInstance(XmlPullParser parser) throws IOException, XmlPullParserException {
        DesignLayerData result = new DesignLayerData();
        result.fromParser(parser);
        return result;
    }

    private DesignLayerData() {
    }

    @Override
    protected boolean handleTags(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        switch (name) {
            case "ID":
                // readLong yields 0 when the text is not a valid long, so a bad or empty ID reads
                // as 0.
                fId = readLong(parser);
                break;
            case "Name":
                fName = readText(parser);
                break;
            // The stored codes differ from the enum's own numbers. Code 1 maps to VGMGrayed (enum
            // value 2) and code 2 maps to VGMInvisible (enum value 3). Any other code goes through
            // fromInt, so 0 gives VGMVisible, 3 gives VGMInvisible and anything else gives null.
            // With this mapping, no code read here produces VGMBlackAndWhite.
            case "Visibility":
                int val = readInt(parser);
                switch (val) {
                    case 1:
                        fVisibility = VGMVisibility.VGMGrayed;
                        break;
                    case 2:
                        fVisibility = VGMVisibility.VGMInvisible;
                        break;
                    default:
                        fVisibility = VGMVisibility.fromInt(val);
                }
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public String getName() {
        return fName;
    }

    public VGMVisibility getVisibility() {
        return fVisibility;
    }

    public void setVisibility(VGMVisibility v) {
        fVisibility = v;
    }

    public long getId() {
        return fId;
    }

    /**
     * clone itself to a new instance and return that new instance.
     *
     * @return cloned new instance of DesignLayerData
     */
    public DesignLayerData cloneData() {
        // Uses the private constructor and copies the three fields. The String and the enum
        // constant are immutable, so sharing them is enough, and setVisibility on the clone leaves
        // the original unchanged.
        DesignLayerData dst = new DesignLayerData();
        dst.fId = this.fId;
        dst.fName = this.fName;
        dst.fVisibility = this.fVisibility;
        return dst;
    }

    public enum VGMVisibility {
        VGMVisible(0),
        VGMBlackAndWhite(1),
        VGMGrayed(2),
        VGMInvisible(3);

        /**
         * Keyed by numVal, not by ordinal. fromInt returns null for numbers outside 0 to 3.
         */
        private static final Map<Integer, VGMVisibility> intToTypeMap = new HashMap<>();

        static {
            for (VGMVisibility type : VGMVisibility.values()) {
                intToTypeMap.put(type.numVal, type);
            }
        }

        private int numVal;

        VGMVisibility(int num) {
            numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        public static VGMVisibility fromInt(int i) {
            return intToTypeMap.get(i);
        }
    }
}
