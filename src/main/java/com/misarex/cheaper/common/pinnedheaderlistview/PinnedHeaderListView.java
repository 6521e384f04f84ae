/*
 * After the normal children are drawn, this draws a copy of the current section's header over the
 * top of the list. The adapter reports which flat positions are headers and which section each
 * falls in. The header view comes from the adapter and is recycled between frames, measured to the
 * list's inner width and placed at the top padding. It shifts up by however far the next visible
 * header intrudes into its space. Nothing is pinned when the adapter lacks the interface, the list
 * has no children, or a list header or footer is at the top.
 */
package com.misarex.cheaper.common.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组列表：滚动时当前分组的组头固定画在顶部，下一个组头到达时把它向上推出。
 */
public class PinnedHeaderListView extends ListView {

    /** 分组适配器：position 不含 addHeaderView 加入的列表头。 */
    public interface PinnedSectionedHeaderAdapter {
        boolean isSectionHeader(int position);

        int getSectionForPosition(int position);

        View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        int getCount();
    }

    private PinnedSectionedHeaderAdapter mAdapter;
    /**
     * Passed back as convertView on every draw so the adapter can reuse one view instead of
     * inflating per frame.
     */
    private View mCurrentHeader;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter instanceof PinnedSectionedHeaderAdapter ? (PinnedSectionedHeaderAdapter) adapter : null;
        // Cleared so a header view from the previous adapter is never handed to the new one.
        mCurrentHeader = null;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // 顶部还是列表头（如首页横幅）时不固定组头
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        // first >= getCount covers the case where only footer rows are visible.
        if (mAdapter == null || getChildCount() == 0 || first < 0 || first >= mAdapter.getCount()) {
            return;
        }
        int section = mAdapter.getSectionForPosition(first);
        mCurrentHeader = mAdapter.getSectionHeaderView(section, mCurrentHeader, this);
        measureHeader(mCurrentHeader);
        int headerHeight = mCurrentHeader.getMeasuredHeight();

        // 下一个组头顶到当前组头时向上推
        int limit = getPaddingTop() + headerHeight;
        int offset = 0;
        // Starts at child 1 because child 0 is the first visible row itself. The scan stops at the
        // first header found or the end of the adapter.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position >= mAdapter.getCount()) {
                break;
            }
            if (mAdapter.isSectionHeader(position)) {
                int top = getChildAt(i).getTop();
                // Example: top padding 0, header height 40, next header's top at 25. Then limit is
                // 40 and offset is -15, so the pinned header is drawn 15 pixels higher and its
                // bottom meets the next header.
                if (top < limit) {
                    offset = top - limit;
                }
                break;
            }
        }

        // Save and restore bracket the translate and clip so they do not affect later drawing on
        // this canvas.
        int saveCount = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        // The clip keeps the drawing within the header's measured box.
        canvas.clipRect(0, 0, mCurrentHeader.getMeasuredWidth(), headerHeight);
        mCurrentHeader.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private void measureHeader(View header) {
        // Width matches the list's content width exactly. Height uses the view's fixed layout
        // height if it has one; otherwise the view takes what it needs.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        // Layout at 0,0 is needed before draw. The canvas translate in dispatchDraw moves it into
        // place.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
