/*
 * Adds only its two constructors to ListViewForScrollView, so it measures the same way and shows
 * every row.
 */
package com.misarex.cheaper.common.define_widget;

import android.content.Context;
import android.util.AttributeSet;

import com.misarex.cheaper.common.ListViewForScrollView;

/**
 * 放在 ScrollView 中的 ListView：与 ListViewForScrollView 相同，显示全部行。
 */
public class SrcoListview extends ListViewForScrollView {

    public SrcoListview(Context context) {
        super(context);
    }

    public SrcoListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
