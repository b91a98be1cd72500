package net.bririvex.vwcommon.parser;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.bririvex.vwcommon.models.VWFileMetadata;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MeasureDataXmlParser {

    // We don't use namespaces
    public static final String NAMESPACE = null;
    /**
     * Matches any entry name ending in ".xml" in any letter case, including entries inside zip
     * subfolders, because ".*" also matches '/'.
     */
    private static final Pattern XML_PATTERN = Pattern.compile("^.*\\.xml$", Pattern.CASE_INSENSITIVE);

    /**
     * Generates a MeasureData object from a zip file containing a xml measure file
     * @param file Zip file containing the xml measure file
     * @return The MeasureData object
     */
    public VWFileMetadata processXmlZipFile(File file) {
        if (null == file) {
            // A null file gives null, the same result as a missing file or a failed parse.
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // When the file could not be opened, fis is still null, so the overload returns null.
        return processXmlZipFile(fis);
    }

    /**
     * Generates a MeasureData object from a zip file containing a xml measure file
     * @param inputStream Zip file containing the xml measure file
     * @return The MeasureData object
     */
    public VWFileMetadata processXmlZipFile(InputStream inputStream) {
        if (null == inputStream) {
            return null;
        }

        // Null when the zip has no ".xml" entry or cannot be read; parse then returns null too.
        InputStream measureFileStream = getMeasureFileStream(inputStream);

        VWFileMetadata measureData = null;
        try {
            // Closes the stream, which also closes the underlying zip and file streams.
            measureData = parse(measureFileStream);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return measureData;
    }

    /**
     * Generates a MeasureData object from an uncompressed xml file
     * @param file xml file
     * @return The MeasureData object
     */
    public VWFileMetadata processXmlFile(File file) {
        InputStream fileStream = null;
        try {
            fileStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        VWFileMetadata measureData = null;
        try {
            measureData = parse(fileStream);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        // Parse errors are only printed, so callers see null instead of an exception.
        return measureData;
    }

    /**
     * Generates a MeasureData object from an xml file stream
     * @param inputStream xml file stream
     * @return The MeasureData object
     * @throws XmlPullParserException
     * @throws IOException
     */
    private VWFileMetadata parse(InputStream inputStream) throws XmlPullParserException, IOException {
        if (null == inputStream) {
            return null;
        }

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the XML declaration or byte
            // order mark.
            parser.setInput(inputStream, null);
            // Skips the prolog and whitespace up to the root start tag, and throws if other text
            // comes first.
            parser.nextTag();
            return readMeasureData(parser);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads the xml element to generate the MeasureData object
     * @param parser XmlPullParser object from the xml measure file
     * @return MeasureData object
     * @throws XmlPullParserException
     * @throws IOException
     */
    private VWFileMetadata readMeasureData(XmlPullParser parser) throws XmlPullParserException, IOException {
        // With a null NAMESPACE, require does not check the namespace, so only the root name
        // "data" must match.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "data");
        VWFileMetadata measureData = VWFileMetadata.newInstance(parser);
        // newInstance must leave the parser on the matching </data> end tag, or this throws.
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "data");
        return measureData;
    }

    /**
     * Reads the measure file contained inside the zip file
     * @param inputStream zip file stream
     * @return InputStream of the measure file
     */
    private InputStream getMeasureFileStream(InputStream inputStream) {
        InputStream unzippedFileStream = null;
        ZipInputStream zipIS = new ZipInputStream(inputStream);
        try {

            ZipEntry entry = null;
            while ((entry = zipIS.getNextEntry()) != null) {
                String entryName = entry.getName();
                Matcher matcher = XML_PATTERN.matcher(entryName);
                if (matcher.matches()) {
                    // The ZipInputStream itself is returned, positioned at this entry, so reads
                    // yield only this entry's bytes. The first matching entry wins.
                    unzippedFileStream = zipIS;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null == unzippedFileStream) {
            try {
                zipIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return unzippedFileStream;
    }

}
