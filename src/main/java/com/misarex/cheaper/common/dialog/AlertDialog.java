/*
 * Builds a dialog from a layout and exposes chained setters for its texts and buttons. builder
 * must run first, because it inflates the view, finds the widgets and creates the Dialog that
 * every other method uses. The setters only change those widgets, and show decides whether the
 * divider appears from which buttons were made visible. Each button click runs the caller's
 * listener, if one was given, and then dismisses.
 */
package com.misarex.cheaper.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.misarex.cheaper.R;

/**
 * 提示框：标题、内容、一到两个按钮。按钮只在设置后显示，点击先执行监听再关闭。
 */
public class AlertDialog {
    private Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private TextView btn_neg;
    private TextView btn_pos;
    private View btn_line;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        txt_title = (TextView) view.findViewById(R.id.alert_title);
        txt_msg = (TextView) view.findViewById(R.id.alert_msg);
        btn_neg = (TextView) view.findViewById(R.id.alert_btn_neg);
        btn_pos = (TextView) view.findViewById(R.id.alert_btn_pos);
        btn_line = view.findViewById(R.id.alert_btn_line);

        dialog = new Dialog(context);
        // This must come before setContentView, because Android throws if a window feature is
        // requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // The transparent window background lets the layout's own background show at the edges.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 宽度为屏幕的85%
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
        // On a display 1080 pixels wide, 1080 * 0.85 = 918 pixels. The height follows the content.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog setTitle(String title) {
        txt_title.setText(title);
        // Title and message become visible only once set; until then they keep the visibility the
        // layout gives them.
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        txt_msg.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        // Calling this again replaces both the text and the click handler, because a view keeps
        // only its last OnClickListener.
        setButton(btn_pos, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(btn_neg, text, listener);
        return this;
    }

    public void show() {
        // 两个按钮都显示时才要中间的分隔线
        boolean both = btn_pos.getVisibility() == View.VISIBLE && btn_neg.getVisibility() == View.VISIBLE;
        // GONE also removes the divider's space, so a single button is not followed by an empty
        // gap.
        btn_line.setVisibility(both ? View.VISIBLE : View.GONE);
        dialog.show();
    }

    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, and then the button only closes the dialog. When it is
                // set, it runs while the dialog is still showing.
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
    }
}
