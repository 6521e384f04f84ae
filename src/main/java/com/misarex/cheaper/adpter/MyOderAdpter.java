/*
 * Adapts a list of orders to list rows, where Holder.setData draws each order's goods thumbnails,
 * amounts and status. Tapping a row opens OrderDetailActivity with the order passed as "bean". For
 * status "0" a pay button appears that posts the order on EventBus under "EVENT_BUS_ORDER_PAY".
 * setData replaces the backing list and setAllData appends to it.
 */
package com.misarex.cheaper.adpter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.OrderBean;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.view.mine.OrderDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;

public class MyOderAdpter extends BaseAdapter {
    private Context context;

    BitmapUtils bitmapUtils;
    private List<OrderBean.DataEntity> data = new ArrayList<>();
    private LayoutInflater mInflater;

    public MyOderAdpter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        bitmapUtils = new BitmapUtils(context);
    }

    /**
     * Keeps the caller's list object, so later setAllData calls append into that same list.
     */
    public void setData(List<OrderBean.DataEntity> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * A null or empty argument adds nothing but still triggers a refresh.
     */
    public void setAllData(List<OrderBean.DataEntity> data) {
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = mInflater.inflate(R.layout.item_order_layout, null);
            ViewUtils.inject(holder, view);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        holder.setData(data.get(i), i);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OrderDetailActivity.class);
                OrderBean.DataEntity dataEntity = data.get(i);
                intent.putExtra("bean", dataEntity);
                context.startActivity(intent);
            }
        });
        return view;
    }


    class Holder {
        @ViewInject(R.id.tv_name)
        TextView tv_name;
        @ViewInject(R.id.tv_yuanjia)
        TextView tv_yuanjia;
        @ViewInject(R.id.tv_youhui)
        TextView tv_youhui;

        @ViewInject(R.id.tv_toatal)
        TextView tv_toatal;
        @ViewInject(R.id.img_head1)
        ImageView img_head1;

        @ViewInject(R.id.img_head2)
        ImageView img_head2;

        @ViewInject(R.id.img_head3)
        ImageView img_head3;
        @ViewInject(R.id.btn_buy)
        Button btn_buy;
        @ViewInject(R.id.rl_youhui)
        RelativeLayout rl_youhui;
        @ViewInject(R.id.ly_ccontent)
        LinearLayout ly_ccontent;
        @ViewInject(R.id.tv_status)
        TextView tv_status;


        @ViewInject(R.id.tv_pay)
        TextView tv_pay;
        @ViewInject(R.id.tv_sheng)
        TextView tv_sheng;

        /**
         * Shows the paid amount, discount and goods count, then picks a layout by goods count: one
         * item gets full details, two get two thumbnails, and three or more get the first three
         * thumbnails only.
         */
        public void setData(final OrderBean.DataEntity data, int position) {
            tv_pay.setText(context.getString(R.string.shifu, data.order_amount));
            tv_sheng.setText(context.getString(R.string.shengle, data.order_discount));
            // Set to the number of goods; in the single-goods branch this text is replaced by that
            // item's own number.
            tv_toatal.setText(context.getString(R.string.order_count, data.goods.size()));
            if (data.goods.size() == 1) {
                HttpMethodUtil.showImage(img_head1, data.goods.get(0).picurl);
                img_head2.setVisibility(View.GONE);
                img_head3.setVisibility(View.GONE);
                ly_ccontent.setVisibility(View.VISIBLE);
                tv_name.setText(data.goods.get(0).name + " " + data.goods.get(0).kouwei + " " + data.goods.get(0).guige);
                // Both prices are parsed with Double.parseDouble, which throws on null or
                // non-numeric text. Example: "20" and "15" show the market price row, while "15"
                // and "15" hide it.
                double market_price = Double.parseDouble(data.goods.get(0).market_price);
                double current_price = Double.parseDouble(data.goods.get(0).current_price);
                if (market_price > current_price) {
                    tv_yuanjia.setText(context.getString(R.string.yuan, data.goods.get(0).market_price));
                    rl_youhui.setVisibility(View.VISIBLE);
                } else {
                    rl_youhui.setVisibility(View.GONE);
                }
                tv_youhui.setText(context.getString(R.string.yuan, data.goods.get(0).current_price));

                tv_toatal.setText(context.getString(R.string.xCOUNT, data.goods.get(0).number));
            } else if (data.goods.size() == 2) {
                HttpMethodUtil.showImage(img_head2, data.goods.get(1).picurl);
                HttpMethodUtil.showImage(img_head1, data.goods.get(0).picurl);
                img_head3.setVisibility(View.GONE);
                img_head1.setVisibility(View.VISIBLE);
                img_head2.setVisibility(View.VISIBLE);
                ly_ccontent.setVisibility(View.GONE);
            } else {
                HttpMethodUtil.showImage(img_head2, data.goods.get(1).picurl);
                HttpMethodUtil.showImage(img_head1, data.goods.get(0).picurl);
                HttpMethodUtil.showImage(img_head3, data.goods.get(2).picurl);
                img_head1.setVisibility(View.VISIBLE);
                img_head2.setVisibility(View.VISIBLE);
                img_head3.setVisibility(View.VISIBLE);
                ly_ccontent.setVisibility(View.GONE);
            }
            // Maps the status string to a label. "4", "-1" and "-3" all show the cancel text, "-2"
            // and "-4" the close text, and "0" is the only status that shows btn_buy. Any unlisted
            // value leaves the label and button as the recycled row had them.
            switch (data.order_status) {
                case "0"://待支付
                    tv_status.setText(context.getString(R.string.wait_zhifu));
                    btn_buy.setVisibility(View.VISIBLE);
                    btn_buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Posts this order itself, not a copy, so the receiver of
                            // "EVENT_BUS_ORDER_PAY" gets the same object the row shows.
                            EventBus.getDefault().post(data, "EVENT_BUS_ORDER_PAY");
                        }
                    });
                    break;
                case "1":
                    tv_status.setText(context.getString(R.string.wait_chuli));
                    btn_buy.setVisibility(View.GONE);
                    break;
                case "2": //打包完成
                    btn_buy.setVisibility(View.GONE);
                    // For status "2" the label depends on pickup_type: "1" shows peisong_ing and
                    // any other value shows package_ok; a null pickup_type throws here.
                    if (data.pickup_type.equals("1")) {
                        //配送， 配送中
                        tv_status.setText(context.getString(R.string.peisong_ing));
                    } else {
                        //自提 打包完成
                        tv_status.setText(context.getString(R.string.package_ok));

                    }
                    break;
                case "3": //配送完成
                    btn_buy.setVisibility(View.GONE);
                    tv_status.setText(context.getString(R.string.peisong_finish));
                    break;
                case "4":
                    btn_buy.setVisibility(View.GONE);
                    tv_status.setText(context.getString(R.string.cancel));
                    break;
                case "5": //完成
                    btn_buy.setVisibility(View.GONE);
                    tv_status.setText(context.getString(R.string.finish));
                    break;
                case "-1":
                    btn_buy.setVisibility(View.GONE);
                    tv_status.setText(context.getString(R.string.cancel));
                    break;
                case "-2"://订单关闭
                    btn_buy.setVisibility(View.GONE);
                    tv_status.setText(context.getString(R.string.close));
                    break;
                case "-3":
                    btn_buy.setVisibility(View.GONE);
                    tv_status.setText(context.getString(R.string.cancel));
                    break;
                case "-4": //订单关闭
                    tv_status.setText(context.getString(R.string.close));
                    btn_buy.setVisibility(View.GONE);
                    break;
            }
        }
    }

    public HashMap<String, String> hashMap = new HashMap<>();
}
