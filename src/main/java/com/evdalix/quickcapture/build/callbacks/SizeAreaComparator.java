/*
 * Orders Size values by pixel area. The products and their difference are taken as long, and
 * signum reduces the difference to -1, 0 or 1.
 */
package com.evdalix.quickcapture.build.callbacks;

import android.util.Size;

import java.util.Comparator;

public final class SizeAreaComparator implements Comparator<Size> {
    public final int compare(Size size, Size size2) {
        return Long.signum(((long) size.getWidth() * size.getHeight()) - ((long) size2.getWidth() * size2.getHeight()));
    }
}
