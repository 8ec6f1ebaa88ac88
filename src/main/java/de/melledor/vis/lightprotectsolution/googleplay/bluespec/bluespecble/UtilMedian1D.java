/*
 * Holds the sample array and count shared by the median filters; a subclass adds the push and the
 * output.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import java.util.Arrays;

/**
 * Window of the last n samples of a median filter.
 */
public class UtilMedian1D {
    protected int[] arrValues;
    // Samples held, oldest first in arrValues.
    protected int count = 0;

    public UtilMedian1D(int size) {
        arrValues = new int[size];
    }

    // Forgets the samples held.
    public void reset() {
        count = 0;
    }

    public void clear() {
        // Unlike reset this also zeroes the stored values, though Push never reads past count.
        Arrays.fill(arrValues, 0);
        reset();
    }
}
