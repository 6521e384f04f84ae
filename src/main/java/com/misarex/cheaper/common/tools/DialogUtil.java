/*
 * Provides one static factory for a title-less loading dialog with a transparent window
 * background. The caller shows and dismisses the returned Dialog itself.
 */
package com.misarex.cheaper.common.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.misarex.cheaper.R;

public class DialogUtil {

    /**
     * 加载框：转圈加提示文字，msg 为 null 时显示“加载中...”。返回时尚未显示。
     */
    public static Dialog loadingDialog(Context context, String msg, boolean cancelable) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tv_msg = (TextView) view.findViewById(R.id.loading_msg);
        tv_msg.setText(msg == null ? "加载中..." : msg);

        // Each call creates a new Dialog, so the caller must keep the reference to dismiss it
        // later.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // With a transparent window background, only the layout's own drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // When cancelable is false, neither the back key nor a touch outside closes it, so only
        // the caller's dismiss does.
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
