package net.bririvex.nomad.data

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Snapping a measurement point: the snap file's points of one page go into the k-d tree, and the
 * nearest of them (squared distance) is what a touch snaps to.
 */
@RunWith(RobolectricTestRunner::class)
class SnapPointsTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** The snap file layout: version, flags, page count, one count per page, then x,y doubles; little-endian. */
    private fun snapFile(vararg pages: List<DoubleArray>): File {
        val size = 12 + 4 * pages.size + 16 * pages.sumOf { it.size }
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(1).putInt(0).putInt(pages.size)
        pages.forEach { buffer.putInt(it.size) }
        pages.forEach { page -> page.forEach { buffer.putDouble(it[0]).putDouble(it[1]) } }
        return folder.newFile().apply { writeBytes(buffer.array()) }
    }

    private val firstPage = listOf(doubleArrayOf(50.0, 50.0), doubleArrayOf(51.0, 51.0))
    private val secondPage = listOf(
        doubleArrayOf(0.0, 0.0), doubleArrayOf(100.0, 0.0), doubleArrayOf(100.0, 80.0),
        doubleArrayOf(0.0, 80.0), doubleArrayOf(40.0, 30.0), doubleArrayOf(-20.5, 7.25)
    )

    @Test
    fun aTouchSnapsToTheNearestPointOfItsOwnPage() {
        val snapPoints = SnapPoints(snapFile(firstPage, secondPage), 1)

        val nearest = snapPoints.findNeighbors(1, 47.0, 34.0)

        assertEquals(1, nearest.size)
        assertArrayEquals(doubleArrayOf(40.0, 30.0), nearest.first().value, 0.0)
        // squared Euclidean distance: 7² + 4²
        assertEquals(65.0, nearest.first().distance, 1e-9)
    }

    @Test
    fun neighboursComeNearestFirstAndLittleEndianValuesSurvive() {
        val snapPoints = SnapPoints(snapFile(firstPage, secondPage), 1)

        val neighbours = snapPoints.findNeighbors(3, 95.0, 75.0).map { it.value.toList() }

        assertEquals(listOf(listOf(100.0, 80.0), listOf(40.0, 30.0), listOf(100.0, 0.0)), neighbours)
        assertArrayEquals(doubleArrayOf(-20.5, 7.25), snapPoints.findNeighbors(1, -19.0, 7.0).first().value, 0.0)
    }

    @Test
    fun aPageAfterTheLastHasNothingToSnapTo() {
        val snapPoints = SnapPoints(snapFile(firstPage), 1)

        assertEquals(0, snapPoints.findNeighbors(1, 50.0, 50.0).size)
    }
}
