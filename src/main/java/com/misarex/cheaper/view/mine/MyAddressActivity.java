/*
 * Lists the user's delivery addresses from /userapi/get_address_list and handles a tap according
 * to the is_from extra. "from_home" posts the tapped address with tag EVENT_BUS_SELECTADDR and
 * closes; any other value opens UpdatemydressActivity with it. The list loads once in intial() and
 * again whenever an EVENT_BUS_REFRESH_ADDRESS event arrives, and the title bar button opens
 * AddmydressActivity. AddressAdapter holds the rows and Holder caches each row's views.
 */
package com.misarex.cheaper.view.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.MyAddressBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

//收货地址列表：from_home 选择送货地址，from_mine 修改地址
public class MyAddressActivity extends BaseFragmentActivity {
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bar_right_button)
    Button bar_right_button; //新增地址
    @ViewInject(R.id.listview_address)
    ListView listview_address;

    /**
     * Read once from the launching intent; null or any value other than "from_home" means editing.
     */
    private String is_from;
    private AddressAdapter addressAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaddress_layout);
        ViewUtils.inject(this);
        intial();
    }

    private void intial() {
        is_from = getIntent().getStringExtra("is_from");
        tv_bar_tight.setText("返回");
        bar_title.setText("收货地址");
        bar_right_button.setText("新增");
        addressAdapter = new AddressAdapter();
        listview_address.setAdapter(addressAdapter);
        listview_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resolved against the adapter's current list, so the tap uses the most recently
                // loaded data.
                MyAddressBean.DataEntity dataEntity = addressAdapter.getItem(position);
                if ("from_home".equals(is_from)) {
                    EventBus.getDefault().post(dataEntity, "EVENT_BUS_SELECTADDR");
                    finish();
                } else {
                    Intent intent = new Intent(MyAddressActivity.this, UpdatemydressActivity.class);
                    intent.putExtra(UpdatemydressActivity.bean, dataEntity);
                    startActivity(intent);
                }
            }
        });
        getAddress();
    }

    @OnClick({R.id.tv_bar_tight, R.id.bar_right_button})
    public void onmClick(View view) {
        switch (view.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
            case R.id.bar_right_button:
                // No is_from is passed. This list shows the new address only after a reload, and
                // reloads happen on EVENT_BUS_REFRESH_ADDRESS.
                startActivity(new Intent(this, AddmydressActivity.class));
                break;
        }
    }

    private void getAddress() {
        RequestParams params = new RequestParams();
        // The token comes from the saved user, so this screen expects someone to be logged in.
        params.addBodyParameter("token", UserBaseInfo.instance(this).data.token);
        // A fresh loading dialog on each call; HttpMethodUtil shows it and dismisses it.
        new HttpMethodUtil(1, this, "/userapi/get_address_list", params, DialogUtil.loadingDialog(this, null, false), new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {
                MyAddressBean myAddressBean = new Gson().fromJson(result, MyAddressBean.class);
                // A reply without data keeps the rows already shown.
                if (myAddressBean.data != null) {
                    // The whole list is replaced rather than merged, so after a reload the rows
                    // follow the server's order.
                    addressAdapter.data = myAddressBean.data;
                    addressAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void fail(boolean flag) {

            }
        });
    }

    //添加或修改地址后刷新
    @Subscriber(tag = "EVENT_BUS_REFRESH_ADDRESS")
    private void refresh(UserBaseInfo user) {
        // The posted UserBaseInfo is ignored; the event only triggers a reload.
        getAddress();
    }

    class AddressAdapter extends BaseAdapter {
        /**
         * Starts empty, so getCount is 0 before the first reply.
         */
        List<MyAddressBean.DataEntity> data = new ArrayList<>();

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public MyAddressBean.DataEntity getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift when the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled. A new row inflates the layout and injects a Holder into it; a
            // reused row gets its Holder back from the tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(MyAddressActivity.this).inflate(R.layout.item_address_layout, null);
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            MyAddressBean.DataEntity item = data.get(position);
            holder.tv_name.setText(item.name);
            holder.tv_phone.setText(item.phone);
            // Only moren "1" shows the default badge; any other value, null included, hides it.
            holder.tv_moren.setVisibility("1".equals(item.moren) ? View.VISIBLE : View.GONE);
            // Village name and street address are joined by one space, e.g. "东门小区" and "5栋" show
            // as "东门小区 5栋".
            holder.tv_address.setText(item.village_info.name + " " + item.address);
            return convertView;
        }
    }

    class Holder {
        @ViewInject(R.id.tv_name)
        TextView tv_name;
        @ViewInject(R.id.tv_phone)
        TextView tv_phone;
        @ViewInject(R.id.tv_moren)
        TextView tv_moren; //默认
        @ViewInject(R.id.tv_address)
        TextView tv_address;
    }
}
