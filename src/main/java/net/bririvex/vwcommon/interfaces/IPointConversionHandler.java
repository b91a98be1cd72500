package net.bririvex.vwcommon.interfaces;

/**
 * Implementations overwrite the caller's array, so callers that need the original points must copy
 * them first.
 */
public interface IPointConversionHandler {
    /** Convert the given points from VWSheet Page coordinates.
     * @param vwSheetPagePts Input: VWSheet Page pt array to be converted. Output: Converted points. */
    void convertFromVWSheetPagePt(float[] vwSheetPagePts);
}
