/*
 * Account screen that shows the stored user's name and mobile number, opens the address screen,
 * and signs the user out after a yes/no dialog. Signing out removes the "user" and "0" cache
 * entries. It then posts an empty UserBaseInfo and a zero MyCarCount so other screens listening on
 * those tags can reset.
 */
package com.misarex.cheaper.view.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.MyCarCount;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.dialog.AlertDialog;

import org.simple.eventbus.EventBus;

public class MycountActivity extends BaseFragmentActivity {

    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;

    @ViewInject(R.id.tv_name)
    TextView tv_name;

    @ViewInject(R.id.tv_phone)
    TextView tv_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount_layout);
        ViewUtils.inject(this); //注解依赖注入
        intial();
    }

    private void intial() {
        // The bar's left text is labelled with the mine-tab string, and tapping it finishes this
        // screen.
        tv_bar_tight.setText(getString(R.string.home_mine));
        bar_title.setText(getString(R.string.mycount));
        bar_right_button.setVisibility(View.GONE);
        // userBaseInfo is not declared here, so it is a field inherited from the base activity;
        // the name and phone below read its data object.
        userBaseInfo=UserBaseInfo.instance(this);
        tv_phone.setText(userBaseInfo.data.mobile);
        tv_name.setText(userBaseInfo.data.name);
    }

    @OnClick({R.id.tv_bar_tight,R.id.ly_myaddress,R.id.btn_canel})
    public void onmClick( View view){
        switch (view.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
            case R.id.btn_canel:
                tips();
                break;
            case R.id.ly_myaddress:
                Intent intent=new Intent(this,MyAddressActivity.class);
                // The launch is marked with is_from set to "from_mine".
                intent.putExtra("is_from","from_mine");
                startActivity(intent);
                break;
        }
    }

    private void tips() {
        new AlertDialog(this).builder().setCancelable(true)
                .setTitle(getString(R.string.tips))
                .setMsg(getString(R.string.zhuxiao_ok))
                .setNegativeButton("否",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v){
                            }
                        })
                .setPositiveButton("是", new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // The cache entries are removed before the events are
                                             // posted. The listeners then get an empty
                                             // UserBaseInfo on "EVENT_BUS_ZHUXIAO" and a count of
                                             // 0 on "EVENT_BUS_MyCarCount".
                                             mCache.remove("user");
                                             mCache.remove("0");
                                             EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_ZHUXIAO");
                                             MyCarCount myCarCount=new MyCarCount();
                                             myCarCount.setCount(0);
                                             EventBus.getDefault().post(myCarCount, "EVENT_BUS_MyCarCount");
                                             finish();
                                         }
                                     }
                ).show();
    }
}
