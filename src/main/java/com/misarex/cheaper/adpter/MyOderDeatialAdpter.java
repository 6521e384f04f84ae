/*
 * Binds the goods of one order to list rows. setData swaps in the goods list and refreshes the
 * list. getView recycles each row view together with its Holder, and Holder.setData fills the row
 * from one goods entry. The Holder reads the adapter's list size so that the last row can hide its
 * divider.
 */
package com.misarex.cheaper.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.OrderBean;
import com.misarex.cheaper.common.tools.HttpMethodUtil;

import java.util.ArrayList;
import java.util.List;

public class MyOderDeatialAdpter extends BaseAdapter {

    /**
     * Starts empty so getCount returns 0 before setData is called; setData stores the caller's
     * list itself, so a null list would make getCount throw.
     */
    private List<OrderBean.DataEntity.GoodsEntity> mdata = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    BitmapUtils bitmapUtils;


    public MyOderDeatialAdpter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        bitmapUtils = new BitmapUtils(context);
    }

    public void setData(List<OrderBean.DataEntity.GoodsEntity> data) {
        this.mdata = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public Object getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            // Inflated without a parent; xUtils then binds the annotated Holder fields to this
            // row's views, and the Holder rides on the tag so recycled rows skip both steps.
            convertView = mInflater.inflate(R.layout.item_order_detail_layout, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }


        holder.setData(mdata.get(position), position);

        return convertView;
    }

    class Holder {
        @ViewInject(R.id.img_head1)
        ImageView img_head1;
        @ViewInject(R.id.tv_name)
        TextView tv_name;
        @ViewInject(R.id.tv_toatal)
        TextView tv_toatal;
        @ViewInject(R.id.tv_youhui)
        TextView tv_youhui;
        @ViewInject(R.id.tv_yuanjia)
        TextView tv_yuanjia;
        @ViewInject(R.id.rl_youhui)
        RelativeLayout rl_youhui;
        @ViewInject(R.id.fenge_line)
        View fenge_line;


        public void setData(OrderBean.DataEntity.GoodsEntity data, int position) {

            // The divider is hidden only on the last row, and both branches are needed because a
            // recycled row may carry the other state. With 3 goods, rows 0 and 1 show it and row 2
            // hides it.
            if (position == mdata.size() - 1) {
                fenge_line.setVisibility(View.GONE);
            } else {
                fenge_line.setVisibility(View.VISIBLE);
            }
            HttpMethodUtil.showImage(img_head1, data.picurl);

            tv_name.setText(data.name + " " + data.kouwei + " " +
                    data.guige);
            tv_youhui.setText(context.getString(R.string.yuan,data.current_price));
            // Both prices arrive as strings and are parsed here, so a value that is not a number
            // throws NumberFormatException out of getView. For market "12.5" and current "9.9" the
            // discount block shows the original price; for equal prices it is hidden.
            double market_price = Double.parseDouble(data.market_price);
            double current_price = Double.parseDouble(data.current_price);
            if (market_price > current_price) {

                tv_yuanjia.setText(context.getString(R.string.yuan,data.market_price));
                rl_youhui.setVisibility(View.VISIBLE);
            } else {
                rl_youhui.setVisibility(View.GONE);
            }
            tv_toatal.setText(context.getString(R.string.xCOUNT, data.number));



        }
    }

}
