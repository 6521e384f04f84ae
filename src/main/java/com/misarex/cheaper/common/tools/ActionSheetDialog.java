/*
 * Builds a bottom dialog holding a vertical list of text rows and a cancel view. builder must run
 * first, because it inflates the layout and creates the Dialog that every other method needs.
 * addSheetItem only records items, and show turns the recorded items into rows each time it is
 * called. Each row is 48dp tall with 18sp centred text in its item's colour, and a one-pixel grey
 * line separates it from the row before.
 */
package com.misarex.cheaper.common.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misarex.cheaper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部选项框：若干选项加一行“取消”。点击选项先执行监听（which 从1开始）再关闭。
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout ly_items;
    /**
     * Items stay in the order added. The list is never cleared, so a second show redraws the same
     * items plus any added since.
     */
    private List<SheetItem> sheetItems = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_action_sheet, null);
        ly_items = (LinearLayout) view.findViewById(R.id.sheet_items);
        // Cancel only dismisses; no item listener runs.
        view.findViewById(R.id.sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Bottom gravity with full width and content height makes the dialog sit along the bottom
        // edge.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
        // A null colour or listener is allowed and handled when the rows are built.
        sheetItems.add(new SheetItem(strItem, color, listener));
        return this;
    }

    public void show() {
        // Rows are built at show time, so items added after builder but before show all appear.
        setSheetItems();
        dialog.show();
    }

    private void setSheetItems() {
        // Clearing first stops rows from being added twice when show is called more than once.
        ly_items.removeAllViews();
        // 48dp converted to pixels, for example 144 pixels on a display with density 3.0.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        for (int i = 0; i < sheetItems.size(); i++) {
            // Copied into a final local so each click listener captures its own number. The third
            // item added reports 3.
            final int which = i + 1;
            final SheetItem item = sheetItems.get(i);
            if (i > 0) {
                // 选项之间的分隔线
                View line = new View(context);
                line.setBackgroundColor(Color.parseColor("#DDDDDD"));
                ly_items.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView textView = new TextView(context);
            textView.setText(item.name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setGravity(Gravity.CENTER);
            // A null colour falls back to Blue.
            textView.setTextColor(Color.parseColor(item.color == null ? SheetItemColor.Blue.color : item.color.color));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss. A null listener makes the row just close
                    // the dialog.
                    if (item.listener != null) {
                        item.listener.onClick(which);
                    }
                    dialog.dismiss();
                }
            });
            ly_items.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public enum SheetItemColor {
        Blue("#037BFF"), Red("#FD4A2E");

        /**
         * Hex string given to Color.parseColor when the item's row is built.
         */
        private final String color;

        SheetItemColor(String color) {
            this.color = color;
        }
    }

    /**
     * One recorded item. color and listener may be null.
     */
    private static class SheetItem {
        String name;
        SheetItemColor color;
        OnSheetItemClickListener listener;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
            this.name = name;
            this.color = color;
            this.listener = listener;
        }
    }
}
