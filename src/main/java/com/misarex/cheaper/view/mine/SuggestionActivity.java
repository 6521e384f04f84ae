/*
 * Collects free-text feedback from the user and sends it to the server. A submit click rejects
 * empty input with a toast; otherwise suggsee posts the text, plus the user's token when one is
 * available, to /userapi/feedback, and on success shows a toast and closes the screen.
 */
package com.misarex.cheaper.view.mine;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;

/**
 * 意见反馈类
 */
public class SuggestionActivity extends BaseFragmentActivity {


    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;
    @ViewInject(R.id.ed_content)
    EditText ed_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_layout);
        ViewUtils.inject(this);
        // Runs after injection so the title bar views exist.
        intial();
    }

    private void intial() {
        tv_bar_tight.setText(getString(R.string.home_mine) );
        bar_title.setText(getString(R.string.ic_me_jianyi));
        bar_right_button.setVisibility(View.GONE);
    }

    @OnClick({R.id.tv_bar_tight, R.id.btn_submit})
    public void onmClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
            case R.id.btn_submit:
                // TextUtils.isEmpty only catches null or zero-length text, so input of spaces
                // alone is still sent.
                if (TextUtils.isEmpty(ed_content.getText()))
                    showToast(R.string.empty_content);
                else suggsee(ed_content.getText().toString());
                break;
        }
    }

    private void suggsee(String s) {

        RequestParams params = new RequestParams();
        params.addBodyParameter("content", s);
        // The token is added only when UserBaseInfo.instance returns an object, so feedback is
        // posted without a token otherwise.
        userBaseInfo = UserBaseInfo.instance(this);
        if (userBaseInfo != null)
            params.addBodyParameter("token", userBaseInfo.data.token);
        final Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);

        new HttpMethodUtil(1, this, "/userapi/feedback", params, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void fail(boolean fail) {

                // On failure only the loading dialog is dismissed; the text stays in the field so
                // the user can try again.
                if (progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public void returnMessage(String data) {
                try {
                        // Success closes the activity right after the toast, so the user returns
                        // to the previous screen.
                        showToast(R.string.fankui_success);
                        finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
