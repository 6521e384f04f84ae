/*
 * Opens a bottom share dialog as soon as it is constructed, with this instance as the click
 * listener for all four buttons. Any button other than cancel starts the same share of the app
 * name, a fixed text and FinalVarible.share_url, whichever target was pressed. Every click then
 * closes the dialog.
 */
package com.misarex.cheaper.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.FinalVarible;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 分享框：创建后立即显示，点击分享目标即分享本应用，取消只关闭。
 */
public class ShareDialog implements View.OnClickListener {
    private Context context;
    private Dialog dialog;

    public ShareDialog(Context context) {
        this.context = context;
        // All three share targets and cancel route to onClick below, which tells them apart only
        // by the cancel id.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        view.findViewById(R.id.share_wechat).setOnClickListener(this);
        view.findViewById(R.id.share_moments).setOnClickListener(this);
        view.findViewById(R.id.share_qq).setOnClickListener(this);
        view.findViewById(R.id.share_cancel).setOnClickListener(this);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // 从底部弹出
        Window window = dialog.getWindow();
        // Bottom gravity with full width and content height makes it slide up as a sheet.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dialog is shown from the constructor, so creating an instance is enough and there is
        // no separate show method.
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The share starts before dismiss, so the dialog closes after the share UI has been
        // requested.
        if (v.getId() != R.id.share_cancel) {
            share();
        }
        dialog.dismiss();
    }

    private void share() {
        // The SDK is set up again on every share, just before OnekeyShare is built.
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(context.getString(R.string.app_name));
        oks.setText("附近小区便利店，下单送货上门，快来试试吧！");
        oks.setUrl(FinalVarible.share_url);
        // No platform is set on OnekeyShare, so the button pressed does not choose where the
        // content goes.
        oks.show(context);
    }
}
