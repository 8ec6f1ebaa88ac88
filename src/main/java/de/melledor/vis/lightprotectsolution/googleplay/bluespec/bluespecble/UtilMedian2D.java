/*
 * Adds each sample to the parent's window, shifting out the oldest once it is full, and recomputes
 * the median from a sorted copy after every push.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import java.util.Arrays;

/**
 * Median filter over the last n samples; m_uOutValue is the median of the samples held.
 */
public class UtilMedian2D extends UtilMedian1D {
    public int m_uOutValue = 0;

    public UtilMedian2D(int size) {
        super(size);
    }

    // Keeps the sample, dropping the oldest when n are held, and returns true once n are held.
    public boolean Push(int value) {
        if(count == arrValues.length) {
            System.arraycopy(arrValues, 1, arrValues, 0, count - 1);
            count--;
        }
        arrValues[count++] = value;

        int[] sorted = Arrays.copyOf(arrValues, count);
        Arrays.sort(sorted);
        // count / 2 takes the upper middle for an even count: with 10 and 20 held the output is
        // 20; with 50, 50, 50, 50, 100 it is 50.
        m_uOutValue = sorted[count / 2];

        return count == arrValues.length;
    }
}
