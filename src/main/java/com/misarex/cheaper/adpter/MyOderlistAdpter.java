/*
 * Lists the goods of an order being confirmed, one row per cart entry with picture, name joined
 * with kouwei and guige, price and quantity. setData swaps in the entry list and asks the list to
 * redraw. getView reuses recycled rows through a Holder whose views are filled by xUtils
 * annotation injection and kept in the row's tag.
 */
package com.misarex.cheaper.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.GouwuCarBean;
import com.misarex.cheaper.common.tools.HttpMethodUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 确认订单的商品清单：图片、名称、价格、数量
 */
public class MyOderlistAdpter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 before setData runs. setData keeps the caller's list itself
     * and must not get null, because getCount calls size on it.
     */
    private List<GouwuCarBean.DataEntity> mdata = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Kept only to format the price and count strings in getView.
     */
    private Context context;

    public MyOderlistAdpter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setData(List<GouwuCarBean.DataEntity> data) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.item_oderlist_layout, null);
            // Injection and setTag run once per new row. A recycled row gets its Holder back from
            // the tag and skips both inflation and view lookup.
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        GouwuCarBean.DataEntity data = mdata.get(position);
        HttpMethodUtil.showImage(holder.img_head, data.picurl);
        // For example name "Cola", kouwei "Cold" and guige "500ml" show as "Cola Cold 500ml". A
        // null part prints as the text "null".
        holder.tv_name.setText(data.name + " " + data.kouwei + " " + data.guige);
        // Price and count are plain strings passed as arguments to the R.string.yuan and
        // R.string.xCOUNT format resources.
        holder.tv_price.setText(context.getString(R.string.yuan, data.current_price));
        holder.tv_count.setText(context.getString(R.string.xCOUNT, data.number));
        return convertView;
    }

    class Holder {
        @ViewInject(R.id.img_head)
        ImageView img_head;
        @ViewInject(R.id.tv_name)
        TextView tv_name;
        @ViewInject(R.id.tv_price)
        TextView tv_price;
        @ViewInject(R.id.tv_count)
        TextView tv_count;
    }
}
