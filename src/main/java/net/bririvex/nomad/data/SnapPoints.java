/*
 * Loads the 2D snap points of one page from a binary file into a k-d tree and answers
 * nearest-neighbour queries on them. The file starts with two ignored ints, then a little-endian
 * page count, then one little-endian point count per page. After that come each page's points as
 * pairs of little-endian doubles. The constructor skips the bytes of the earlier pages and reads
 * only the requested page.
 */
package net.bririvex.nomad.data;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;

import net.bririvex.utils.KDTree;
import net.bririvex.utils.NomadLogger;

public class SnapPoints
{
	private KDTree.SqrEuclid<double[]> fTree;

    public SnapPoints(File file, int pageId) throws IOException
    {
        fTree = new KDTree.SqrEuclid<>(2, null);

    	DataInputStream dos = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    	try
    	{
    	// version and flags are not used
    	dos.readInt();
        dos.readInt();
    	// DataInputStream reads big-endian values, so reverseBytes turns the stored little-endian
    	// count into the right int.
    	int pageCount = Integer.reverseBytes(dos.readInt());
        int[] pageSnapCount = new int[pageCount];

        for(int i = 0; i < pageCount; ++i)
        {
            pageSnapCount[i] = Integer.reverseBytes(dos.readInt());
        }

        // Skip the points of all pages before the chosen one
        for(int i = 0; i < pageId; ++i)
        {
            // Each point is two 8-byte doubles, so a page with 10 points takes 10 * 8 * 2 = 160
            // bytes.
            long bytesToSkip = pageSnapCount[i] * (Double.SIZE / Byte.SIZE) * 2;
            long skipSize = 0;
            // skip() may stop at the end of the buffered data, so repeat until done
            while(skipSize < bytesToSkip)
            {
                long skipped = dos.skip(bytesToSkip - skipSize);
                // A zero or negative result means no progress, so the loop stops instead of
                // spinning.
                if(skipped <= 0)
                    break;
                skipSize += skipped;
            }

            //Couldnt skip, quit this madness
            if(skipSize != bytesToSkip)
            {
                dos.close();
                throw new IOException("Could not skip");
            }
        }

        long time1, time2;
        time1 = System.currentTimeMillis();
        NomadLogger.INSTANCE.logDebug("GABE", "Time at start is " + time1);

        //Load all the points of the chosen page
        if(pageCount > 0 && pageId < pageCount)
        {
            for(int i = 0; i < pageSnapCount[pageId]; ++i)
            {
                double[] point = new double[2];

                double pt1 = dos.readDouble();
                double pt2 = dos.readDouble();
                // The doubles were read as big-endian, so their bytes are reversed to recover the
                // little-endian values.
                point[0] = swap(pt1);
                point[1] = swap(pt2);

                // The same [x, y] array is both key and value, so query results carry the point's
                // coordinates.
                fTree.addPoint(point, point);
            }
        }

        time2 = System.currentTimeMillis();
        NomadLogger.INSTANCE.logDebug("GABE", "Time at end is " + time2 + " delta is " + (time2 - time1));

    	}
    	finally
    	{
    	    dos.close();
    	}
    }

    //Needed to load little endian floating points in Android
    private static double swap(double a)
    {
     // Takes the raw bits, reverses the eight bytes, and turns them back into a double without any
     // numeric conversion.
     long f = Double.doubleToLongBits(a);
     f = swap(f);
     return Double.longBitsToDouble(f);
    }

    public Collection<KDTree.Entry<double[]>> findNeighbors(int neighbors, double x, double y)
	{
		// The query point uses the same [x, y] order as the stored points.
		return fTree.nearestNeighbor(new double[] { x, y }, neighbors, true);
    }

    //Needed to load little endian floating points in Android
    private static long swap(long a)
    {
	    // Moves byte k to position 7 - k, so 0x0102030405060708 becomes 0x0807060504030201.
	    // Masking with 0xFF after each arithmetic shift stops sign bits from leaking into other
	    // bytes.
	    return ((a >> 0 * Byte.SIZE & 0xFF) << 7 * Byte.SIZE |
	            (a >> 1 * Byte.SIZE & 0xFF) << 6 * Byte.SIZE |
	            (a >> 2 * Byte.SIZE & 0xFF) << 5 * Byte.SIZE |
	            (a >> 3 * Byte.SIZE & 0xFF) << 4 * Byte.SIZE |
	            (a >> 4 * Byte.SIZE & 0xFF) << 3 * Byte.SIZE |
	            (a >> 5 * Byte.SIZE & 0xFF) << 2 * Byte.SIZE |
	            (a >> 6 * Byte.SIZE & 0xFF) << 1 * Byte.SIZE |
	            (a >> 7 * Byte.SIZE & 0xFF) << 0 * Byte.SIZE);
	}
}
