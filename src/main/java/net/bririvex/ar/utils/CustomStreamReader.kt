/*
 * Reads a binary file of records into CustomData objects. Each record is an object id block
 * followed by a text block. Every block is prefixed by a little-endian length and a second int
 * that is ignored. readStream keeps reading records until the stream is exhausted or an id is not
 * 16 characters long. parseCustomData then maps the newline-separated text to fields according to
 * how many lines it has. Any IOException, including running out of bytes mid-record, makes the
 * whole result an empty list.
 */
package net.bririvex.ar.utils

import net.bririvex.ar.vgx.CustomData
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class CustomStreamReader(private val filePath: String) {

    /**
     * Opens a fresh stream on each call, and use closes the whole stream chain afterwards.
     */
    fun readCustomData(): List<CustomData> {
        return try {
            DataInputStream(BufferedInputStream(FileInputStream(File(filePath)))).use {
                readStream(it)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            emptyList()
        }
    }

    private fun readStream(inputStream: DataInputStream): MutableList<CustomData> {
        val list = mutableListOf<CustomData>()
        while (inputStream.available() > 0) {
            // A malformed id ends the read, so any records after it are ignored.
            val objectId = readObjectId(inputStream) ?: break
            val customData = readCustomData(inputStream)
            val element = parseCustomData(objectId, customData)
            if (element != null) {
                list.add(element)
            }
        }
        return list
    }

    private fun parseCustomData(objectId: String, customData: String): CustomData? {
        val stringsArray = splitStringToLines(customData)
        val size = stringsArray.size

        // Returning null drops this record, and reading continues with the next one.
        if (size == 12 || size < 5) {
            return null
        }

        // The category stays at this default unless the text has 7 or 8 lines.
        var category = "LayerDefault"
        var description = ""
        val guid: String
        val page: Int
        val parameter: Int
        val name: String

        // With 6 or 8 lines, the guid is at index 5, the parameter at index 1 and the page at
        // index 2. Any other count of 5 or more lines (except 12) has guid, page, parameter, name
        // and description at indexes 0 to 4. A count of 7 adds the category at index 5. A
        // non-numeric page or parameter throws NumberFormatException, which is not caught here.
        if (size == 6 || size == 8) {
            guid = stringsArray[5]
            page = stringsArray[2].toInt()
            parameter = stringsArray[1].toInt()
            name = stringsArray[3]
            if (size == 8) {
                category = stringsArray[7]
            }
        } else {
            guid = stringsArray[0]
            page = stringsArray[1].toInt()
            parameter = stringsArray[2].toInt()
            name = stringsArray[3]
            description = stringsArray[4]
            if (size == 7) {
                category = stringsArray[5]
            }
        }

        return CustomData(
            objectId,
            guid.removeNullCharacters(),
            category.removeNullCharacters(),
            page,
            parameter,
            name,
            description
        )
    }

    /**
     * Only trailing empty lines are dropped, so "a\n\nb\n\n" gives three entries. Empty lines in
     * the middle still count toward the size.
     */
    private fun splitStringToLines(customData: String): Array<String> {
        val lines = customData.split("\n")
        val lastIndex = lines.indexOfLast {
            it.isNotEmpty()
        }

        // no valid data in custom data, return empty array
        if (lastIndex == -1) {
            return emptyArray()
        }

        // drop trailing empty lines
        return lines.take(lastIndex + 1).toTypedArray()
    }

    /**
     * The bytes are decoded with the platform default charset.
     */
    private fun readCustomData(inputStream: DataInputStream): String {
        val nameLength = readIntFromStream(inputStream)
        val nameBytes = ByteArray(nameLength)
        inputStream.read(nameBytes, 0, nameLength)
        return String(nameBytes)
    }

    private fun readObjectId(inputStream: DataInputStream): String? {
        val memoBlockSize = readIntFromStream(inputStream)
        val nameBytes = ByteArray(memoBlockSize)
        inputStream.read(nameBytes, 0, memoBlockSize)
        return parseObjectId(nameBytes)
    }

    /**
     * Converts a little-endian int: the bytes 05 00 00 00 read as 0x05000000, and reversing them
     * gives 5.
     */
    private fun readIntFromStream(inputStream: DataInputStream): Int {
        val customDataSize = Integer.reverseBytes(inputStream.readInt())
        // the following integer is skipped
        inputStream.readInt()
        return customDataSize
    }

    /**
     * Lowercases the id and strips leading zeros. For example, "00000000000ABCDE" becomes
     * "0xabcde".
     */
    private fun parseObjectId(nameBytes: ByteArray): String? {
        var leadingZeros = 0

        val name = String(nameBytes).lowercase()

        if (name.length != 16) {
            return null
        }

        for (character in name) {
            if (character == '0') {
                ++leadingZeros
            } else {
                break
            }
        }

        // an id made only of zeros is kept whole
        if (leadingZeros == name.length) {
            return "0x$name"
        }

        val significantName = name.substring(leadingZeros)

        return "0x$significantName"
    }

    /**
     * Applied only to the guid and the category.
     */
    private fun String.removeNullCharacters() = replace("\u0000", "")
}
