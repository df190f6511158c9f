/*
 * A DrawerLayout whose measuring ignores the parent's measure mode and passes its given width and
 * height on as exact sizes.
 */
package com.minevia.musicplayer.ui;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class CustomDrawerLayout extends DrawerLayout {

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Always measure with EXACTLY specs, keeping the given sizes.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A width spec of AT_MOST 720 becomes EXACTLY 720; an UNSPECIFIED spec keeps whatever size
        // number it carries, which then becomes exact.
        int fixedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        int fixedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(fixedWidthMeasureSpec, fixedHeightMeasureSpec);
    }
}
