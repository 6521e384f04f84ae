/*
 * Only changes measuring, so the grid is given room for all its rows instead of scrolling inside
 * its parent.
 */
package com.misarex.cheaper.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在 ScrollView 中的 GridView：高度不受限，显示全部行。
 */
public class GridView_inScrollView extends GridView {

    public GridView_inScrollView(Context context) {
        super(context);
    }

    public GridView_inScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits the 30 bits a MeasureSpec keeps for
        // size. With AT_MOST the grid takes the full height of its content.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
