/*
 * Reads two screen facts from a context's resources: whether its size class is large or bigger,
 * and a column width in pixels.
 */
package com.seltatec.qiara;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    static boolean isLargeScreen(Context context)
    {
        // The mask keeps only the size bits. The size constants rise from SMALL through NORMAL and
        // LARGE to XLARGE, so the comparison accepts both LARGE and XLARGE.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the width in pixels that a column of tracks is made for
     */
    static int getPreferredWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_column_width);
    }
}
