/*
 * Fills a fixed about screen: the title bar gets constant strings with its right button hidden,
 * and the app version read through ViewTool is formatted into the version label. Tapping the left
 * title text or the submit button simply closes the screen.
 */
package com.misarex.cheaper.view.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.tools.ViewTool;

public class AboutUsActivity extends BaseFragmentActivity {
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight; //标题栏左边文字

    @ViewInject(R.id.bar_title)
    TextView bar_title; //标题
    @ViewInject(R.id.bar_right_button)
    Button bar_right_button; //标题栏右边按钮
    @ViewInject(R.id.tv_version)
    TextView tv_version;//版本号



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus_layout);
        // Injection must come after setContentView so the @ViewInject fields find views in the
        // inflated layout before intial() uses them.
        ViewUtils.inject(this);
        intial();
    }

    private void intial() {
        tv_bar_tight.setText(getString(R.string.home_mine));
        bar_title.setText(getString(R.string.about_us));
        bar_right_button.setVisibility(View.GONE);
        String version=ViewTool.getVersion(this);
        // The version is passed as the format argument of the qipu_version resource.
        tv_version.setText(getString(R.string.qipu_version,version));
    }

    @OnClick({R.id.tv_bar_tight,R.id.btn_submit})
    public void onmClick(View view) {
        switch (view.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
            case R.id.btn_submit:
                finish();
                break;

            default:
                break;
        }
    }
}
