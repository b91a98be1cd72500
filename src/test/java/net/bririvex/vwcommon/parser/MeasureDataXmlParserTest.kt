/*
 * Tests MeasureDataXmlParser.processXmlZipFile on small zips built in memory. The parser reads the
 * DesignLayer entries from an XML entry in the zip and skips unknown elements. It returns null for
 * a zip with no XML entry, for a root other than data, and for a null File.
 */
package net.bririvex.vwcommon.parser

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.bririvex.vwcommon.models.DesignLayerData.VGMVisibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasureDataXmlParserTest {

    /**
     * Closing the ZipOutputStream through use writes the archive's central directory, so the bytes
     * form a complete zip.
     */
    private fun zip(name: String, content: String): ByteArrayInputStream {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry(name))
            it.write(content.toByteArray())
        }
        return ByteArrayInputStream(bytes.toByteArray())
    }

    @Test
    fun readsTheDesignLayersOfAZippedMeasureFile() {
        val xml = """<?xml version="1.0"?>
            <data>
              <DesignLayer><ID>7</ID><Name>Floor</Name><Visibility>2</Visibility></DesignLayer>
              <Unknown><Nested>x</Nested></Unknown>
              <DesignLayer><ID>8</ID><Name>Roof</Name><Visibility>1</Visibility></DesignLayer>
            </data>"""

        // The entry sits in a folder and has an upper-case .XML name, and it is still picked up.
        val data = MeasureDataXmlParser().processXmlZipFile(zip("scene/Measure.XML", xml))!!

        assertEquals(listOf("Floor", "Roof"), data.designLayers.map { it.name })
        assertEquals(7L, data.designLayers[0].id)
        // In the file, visibility 2 maps to VGMInvisible and 1 to VGMGrayed.
        assertEquals(VGMVisibility.VGMInvisible, data.designLayers[0].visibility)
        assertEquals(VGMVisibility.VGMGrayed, data.designLayers[1].visibility)
        // If the file has none, pages stays null while savedViews is an empty list.
        assertNull(data.pages)
        assertTrue(data.savedViews.isEmpty())
    }

    @Test
    fun unreadableInputGivesNull() {
        assertNull(MeasureDataXmlParser().processXmlZipFile(zip("readme.txt", "<data/>")))
        assertNull(MeasureDataXmlParser().processXmlZipFile(zip("a.xml", "<other/>")))
        // The cast picks the File overload, as a bare null would be ambiguous.
        assertNull(MeasureDataXmlParser().processXmlZipFile(null as java.io.File?))
    }
}
