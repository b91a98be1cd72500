package net.bririvex.vwcommon.models;

import java.io.IOException;

import net.bririvex.vwcommon.parser.MeasureDataXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for models read from XML. Subclasses fill their fields in handleTags, and any child element
 * they don't recognise is skipped, so extra tags never stop parsing.
 */
public abstract class AbsData {
    /**
     * Recursively called to read and set properties for the data.
     * @param parser the Xml parser instance
     * @throws IOException in case of error encountered during read
     * @throws XmlPullParserException in case of xml parse error
     */
    protected void fromParser(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Runs until the END_TAG of the element the parser was on when called. Text and other
        // events between children are ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Each child must be in MeasureDataXmlParser.NAMESPACE, or require throws
            // XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, MeasureDataXmlParser.NAMESPACE, name);
            if (!handleTags(name, parser)) {
                skip(parser);
            }
            // Both handleTags and skip must leave the parser exactly on the child's own end tag.
            // Stopping short or reading past it fails here.
            parser.require(XmlPullParser.END_TAG, MeasureDataXmlParser.NAMESPACE, name);
        }
    }

    /**
     * delegate to handle/parse tag with the specified tag name. Return true if
     * has handled the tag.
     *
     * @param name item's tag name
     * @param parser the Xml parser instance
     * @return true if handled the tag
     * @throws IOException in case of error encountered during read
     * @throws XmlPullParserException in case of xml parse error
     */
    abstract protected boolean handleTags(String name, XmlPullParser parser) throws IOException, XmlPullParserException;

    /**
     * Retrieves text for the current tag from <code>parser</code>.
     * @param parser parser is positioned at a start tag when read starts.
     * @throws IOException in case of error encountered during read
     * @throws XmlPullParserException in case of xml parse error
     * @return String of text of the current element.
     */
    protected static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element has no TEXT event, so this returns "" and the parser is already on the
        // end tag. With text, nextTag moves it onto the end tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Retrieves a float value from the <code>parser</code>.
     * @param parser parser is positioned at a start tag when read starts.
     * @throws IOException in case of error encountered during read
     * @throws XmlPullParserException in case of xml parse error
     * @return float value of the current tag.
     */
    protected static float readFloat(XmlPullParser parser) throws IOException, XmlPullParserException {
        String strVal = readText(parser);
        // Empty or unparseable text gives 0 instead of an exception, so a missing value and a
        // literal 0 look the same.
        float result = 0.0f;
        try {
            result = Float.parseFloat(strVal);
        } catch (NumberFormatException e) {
            // do nothing
        }

        return result;
    }

    /**
     * Retrieves a double value from the <code>parser</code>.
     * @param parser parser is positioned at a start tag when read starts.
     * @throws IOException in case of error encountered during read
     * @throws XmlPullParserException in case of xml parse error
     * @return double value of the current tag.
     */
    protected static double readDouble(XmlPullParser parser) throws IOException, XmlPullParserException {
        String strVal = readText(parser);
        // Same rule as readFloat: empty or bad text gives 0.0.
        double result = 0.0;
        try {
            result = Double.parseDouble(strVal);
        } catch (NumberFormatException e) {
            // do nothing
        }

        return result;
    }
    /**
     * Retrieves int value from the <code>parser</code>.
     *
     * @param parser parser is positioned at a start tag when read starts.
     * @return int value of the current tag.
     * @throws IOException            in case of error encountered during read
     * @throws XmlPullParserException in case of xml parse error
     */
    protected int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        String strVal = readText(parser);
        // Integer.parseInt does not trim, so text with surrounding whitespace such as " 5" also
        // falls back to 0.
        int result = 0;
        try {
            result = Integer.parseInt(strVal);
        } catch (NumberFormatException e) {
            // do nothing
        }

        return result;
    }

    /**
     * Retrieves long value from the <code>parser</code>.
     *
     * @param parser parser is positioned at a start tag when read starts.
     * @return long value of the current tag.
     * @throws IOException            in case of error encountered during read
     * @throws XmlPullParserException in case of xml parse error
     */
    protected long readLong(XmlPullParser parser) throws IOException, XmlPullParserException {
        String strVal = readText(parser);
        // As in readInt: whitespace or bad text gives 0.
        long result = 0;
        try {
            result = Long.parseLong(strVal);
        } catch (NumberFormatException e) {
            // do nothing
        }

        return result;
    }

    /**
     * Consumes the current element and all its descendants. depth counts open tags, so it returns
     * right on the matching END_TAG, which fromParser then requires.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
